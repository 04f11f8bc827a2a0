// Stand-in for Google Maps (served only as an AndroidX build): told when the map can be used.
package com.google.android.gms.maps;

/**
 * Gets the map of a SupportMapFragment once it is ready.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
