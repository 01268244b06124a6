// Stand-in for Google Maps, which needs Google Play services on a device and whose served
// versions lack members this app calls: GoogleMap.setOnCameraChangeListener and
// GoogleMap.OnCameraChangeListener.
package com.google.android.gms.maps;

/** Receives the GoogleMap from SupportMapFragment.getMapAsync. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
