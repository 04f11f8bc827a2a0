package com.velnodex.qts.androidapp.utils;

import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

/**
 * Conversions between map point responses and coordinates.
 */
public final class LocationUtil {

    private static final String TAG = "LocationUtil";

    private LocationUtil() {
    }

    /**
     * Parses a map point response "lat,lng" (written with "%.6f,%.6f"). A value written under a
     * locale with decimal commas ("45,500000,-73,600000") is read too. Returns null for an empty
     * or unreadable value.
     */
    public static LatLng getLatLngFromResponseValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String[] parts = value.trim().split(",");
        try {
            if (parts.length == 2) {
                return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
            } else if (parts.length == 4) {
                return new LatLng(Double.parseDouble(parts[0].trim() + "." + parts[1].trim()),
                        Double.parseDouble(parts[2].trim() + "." + parts[3].trim()));
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid map point value: " + value, e);
        }
        return null;
    }
}
