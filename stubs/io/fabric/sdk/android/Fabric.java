// Stand-in for Fabric: starts crash-reporting kits. It only remembers the kits it was given;
// nothing is sent anywhere. As with the real thing, only the first call takes effect.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Fabric {

    private static Fabric instance;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric(Collections.unmodifiableList(Arrays.asList(kits.clone())));
        }
        return instance;
    }
}
