package com.velnodex.qts.androidapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import java.util.UUID;

/**
 * Device facts: tablet or phone, screen size and a per-install id.
 */
public final class DeviceUtil {

    private static final String PREFERENCES_NAME = "device_util";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final int TABLET_MIN_SMALLEST_WIDTH_DP = 600;

    private DeviceUtil() {
    }

    /**
     * True when the smallest screen width is at least 600dp or the screen size class is large or
     * xlarge.
     */
    public static boolean isTablet(Context context) {
        Configuration config = context.getResources().getConfiguration();
        int sizeClass = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return config.smallestScreenWidthDp >= TABLET_MIN_SMALLEST_WIDTH_DP
                || sizeClass >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns the display size in pixels: x is the width and y the height in the current
     * orientation.
     */
    public static Point getScreenInformation(Context context) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getSize(size);
        } else {
            size.set(context.getResources().getDisplayMetrics().widthPixels,
                    context.getResources().getDisplayMetrics().heightPixels);
        }
        return size;
    }

    /**
     * Returns Settings.Secure.ANDROID_ID, or, where there is none, a random UUID made once and
     * kept in the app preferences.
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
