// Stand-in for Fabric (not served): starts the crash-reporting kits; a plain stand-in that starts
// nothing.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Entry point of the kits; here it only logs that it was called.
 */
public final class Fabric {

    private static final String TAG = "Fabric";

    private Fabric() {
    }

    /** Accepts the kits; nothing is started and nothing is reported. */
    public static void with(Context context, Object... kits) {
        Log.d(TAG, "Crash reporting not available; " + kits.length + " kit(s) ignored");
    }
}
