// Stand-in for Google Play services' LocationRequest: what kind of location updates the app
// wants. Only the priority is used: SettingsApi reads it to decide which providers must be on.
package com.google.android.gms.location;

public final class LocationRequest {

    // Needs GPS.
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority = PRIORITY_HIGH_ACCURACY;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Any int is accepted here; the real setPriority throws IllegalArgumentException for a value
     * that is not one of its priority constants.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    // Update intervals only matter for delivering updates, which the stand-in does not do.
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
