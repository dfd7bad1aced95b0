// Stand-in for Google Play services' Api: names a service that a GoogleApiClient is built with,
// such as LocationServices.API.
package com.google.android.gms.common.api;

public final class Api {

    // Type bound used by the places stand-ins' result builders; it has no members.
    public interface zzb {
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
