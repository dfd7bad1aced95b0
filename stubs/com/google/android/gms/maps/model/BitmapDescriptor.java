// Stand-in for Google Play services' BitmapDescriptor: names the drawable resource a marker uses
// as its icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Not in Play services' BitmapDescriptor.
     */
    public int getResourceId() {
        return resourceId;
    }
}
