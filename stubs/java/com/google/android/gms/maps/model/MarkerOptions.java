// Stand-in for Google Maps (served only as an AndroidX build): describes a marker to add.
package com.google.android.gms.maps.model;

/**
 * A marker's position.
 */
public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
