// Stand-in for Google Play services' LocationSettingsStatusCodes: the status codes of a
// location settings check.
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {

    // The settings allow every request.
    public static final int SUCCESS = 0;
    // A provider a request needs is off; Status.startResolutionForResult lets the user turn it on.
    public static final int RESOLUTION_REQUIRED = 6;

    private LocationSettingsStatusCodes() {
    }
}
