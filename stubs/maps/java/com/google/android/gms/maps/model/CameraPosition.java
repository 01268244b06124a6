// Stand-in for Google Maps, which needs Google Play services on a device and whose served
// versions lack members this app calls: GoogleMap.setOnCameraChangeListener and
// GoogleMap.OnCameraChangeListener.
package com.google.android.gms.maps.model;

/** Where the camera looks: a target point and a zoom level. */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        // Null target accepted; Google Maps throws.
        this.target = target;
        this.zoom = zoom;
    }
}
