/*
 * Checks whether the app may use location by asking ContextCompat about each location runtime
 * permission; it has no state and works with any Context.
 */
package com.velnodex.qts.androidapp.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public final class PermissionsUtil {

    private PermissionsUtil() {
    }

    /**
     * True when fine or coarse location access is granted.
     */
    public static boolean locationPermissionGranted(Context context) {
        // Either grant is enough, so coarse access alone makes this true.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
