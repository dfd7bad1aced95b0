// Stand-in for Google Play services' CameraUpdate: a camera move to hand to GoogleMap.moveCamera.
// Every move the app makes names an absolute position, so it just carries that position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
