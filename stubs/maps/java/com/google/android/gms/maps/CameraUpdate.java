// Stand-in for Google Maps, which needs Google Play services on a device and whose served
// versions lack members this app calls: GoogleMap.setOnCameraChangeListener and
// GoogleMap.OnCameraChangeListener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A camera change made by CameraUpdateFactory: a new target or a new zoom. */
public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** The camera after this update, keeping whatever this update does not set. */
    CameraPosition applyTo(CameraPosition camera) {
        return new CameraPosition(
                target != null ? target : camera.target,
                zoom != null ? zoom : camera.zoom);
    }
}
