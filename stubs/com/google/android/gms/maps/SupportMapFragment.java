// Stand-in for Google Play services' SupportMapFragment: shows a plain coloured view in place of
// map tiles and turns a tap on it into a map click at the point under the finger.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class SupportMapFragment extends Fragment {

    // Light blue, roughly the colour of sea on a map.
    private static final int PLACEHOLDER_COLOR = 0xFFAAD3DF;

    private final GoogleMap map = new GoogleMap();

    /**
     * Always returns the same map here; in Play services getMap could return null until the map
     * was ready.
     */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(PLACEHOLDER_COLOR);
        // Drags and pinches never move the camera here, unlike Play services; every touch is
        // consumed and only a lift becomes a click.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    map.click(pointAt(map.getCameraPosition(),
                            event.getX() - v.getWidth() / 2f, event.getY() - v.getHeight() / 2f));
                }
                return true;
            }
        });
        return view;
    }

    /**
     * The point dx, dy pixels from the view centre, with the camera target at the centre. Uses Web
     * Mercator: the world is 256 * 2^zoom pixels square, so 360 / (256 * 2^zoom) degrees of
     * longitude per pixel. Example: at zoom 0, 64 px right of the centre is 90 degrees east.
     */
    static LatLng pointAt(CameraPosition camera, float dx, float dy) {
        double worldSize = 256 * Math.pow(2, camera.zoom);
        double x = (camera.target.longitude + 180) / 360 * worldSize + dx;
        double sinLat = Math.sin(Math.toRadians(camera.target.latitude));
        double y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize + dy;
        // Above the top or below the bottom edge of the world stops at the edge (about 85 degrees).
        y = Math.max(0, Math.min(worldSize, y));
        double lng = x / worldSize * 360 - 180;
        lng = ((lng + 180) % 360 + 360) % 360 - 180;  // wraps around the date line
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(lat, lng);
    }
}
