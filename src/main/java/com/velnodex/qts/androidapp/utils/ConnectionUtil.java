package com.velnodex.qts.androidapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Network state checks.
 */
public final class ConnectionUtil {

    private static final String TAG = "ConnectionUtil";

    private ConnectionUtil() {
    }

    /**
     * Returns true when the active network is connected. Needs ACCESS_NETWORK_STATE; a missing
     * context or permission reports no connectivity.
     */
    public static boolean hasConnectivity(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            Log.e(TAG, "Cannot read the network state: " + e.getMessage(), e);
            return false;
        }
    }
}
