// Stand-in for Google Maps (served only as an AndroidX build): the map of a SupportMapFragment.
// Nothing is drawn; the map keeps the markers, camera position and listeners it is given, and
// a tap reaches the click listener only through performClick.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without a picture: markers, camera position and tap listeners.
 */
public final class GoogleMap {

    /** Told the point of a tap on the map. */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    /** Told the point of a long press on the map. */
    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    private final Context context;
    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraPosition cameraPosition;
    private OnMapClickListener clickListener;
    private OnMapLongClickListener longClickListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    /**
     * Turns the my-location layer on or off (nothing is shown). Turning it on throws
     * SecurityException unless fine or coarse location permission is granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    /** Keeps a marker at options' position. */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    /** Where the camera was last moved to, or null if it never was. */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Stand-in only: a tap at point, as a user would make it. */
    public void performClick(LatLng point) {
        if (clickListener != null) {
            clickListener.onMapClick(point);
        }
    }
}
