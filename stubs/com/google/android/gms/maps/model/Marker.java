// Stand-in for Google Play services' Marker: a marker placed on the map, fixed from the
// MarkerOptions it was added with.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;

    /**
     * Fixed after creation, unlike Play services markers, which can be moved.
     */
    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
    }

    // The info window shows the title; this stand-in draws nothing, so there is nothing to open.
    public void showInfoWindow() {
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
