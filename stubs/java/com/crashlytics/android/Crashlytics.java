// Stand-in for Crashlytics (not served): a crash-reporting service; a plain stand-in that reports
// nothing and writes its messages to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

/**
 * The crash reporter kit handed to Fabric.with. Nothing is sent anywhere.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    /** Writes msg to the log. */
    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    /** Writes the throwable to the log. */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }

    /** Writes the key and value to the log. */
    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    /** Writes the key and value to the log. */
    public static void setInt(String key, int value) {
        Log.i(TAG, key + " = " + value);
    }

    public static class Builder {

        /** Accepted; there is no core to configure. */
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
