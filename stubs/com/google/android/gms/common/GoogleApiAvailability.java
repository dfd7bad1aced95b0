// Stand-in for Google Play services' GoogleApiAvailability: tells whether the Play services
// package is installed on the phone, asking the PackageManager.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    // SUCCESS when the package is installed, otherwise SERVICE_MISSING.
    public int isGooglePlayServicesAvailable(Context context) {
        // Only presence is checked here; the real method can also answer codes such as
        // SERVICE_VERSION_UPDATE_REQUIRED or SERVICE_DISABLED.
        return isInstalled(context) ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    // Licence text shown on the About screen; null when Play services are not installed.
    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        if (!isInstalled(context)) {
            return null;
        }
        return "This build uses a stand-in for Google Play services, written for this project. "
                + "It includes no Google code and has no licences of its own to show.";
    }

    private static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
