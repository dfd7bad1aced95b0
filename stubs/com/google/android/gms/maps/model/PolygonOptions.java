// Stand-in for Google Play services' PolygonOptions: the outline points and style of a polygon
// to draw on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

    /**
     * No getter for the points here, unlike Play services' getPoints.
     */
    private final List<LatLng> points = new ArrayList<LatLng>();
    private int fillColor;
    private float strokeWidth = 10;

    public PolygonOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
