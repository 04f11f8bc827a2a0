/*
 * Converts the display's current rotation into an ActivityInfo screen orientation constant, taking
 * into account whether the device's natural orientation is portrait or landscape.
 */
package com.velnodex.qts.androidapp.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

public class OrientationUtil 
{
	/**
     * Returns the device current orientation
     * @param a the activity instance
     * @return the device orientation
     */
    @SuppressWarnings("deprecation")
	public static int getScreenOrientation(Activity a)
    {
        int orientation;

        // Rotation is relative to the device's natural orientation, so on its own it does not tell
        // portrait from landscape.
        int rotation = a.getWindowManager().getDefaultDisplay().getRotation();

        DisplayMetrics dm = new DisplayMetrics();
        // Current pixel dimensions, compared with the rotation to work out which way the device is
        // naturally held.
        a.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // True when the screen is taller than wide at 0 or 180 degrees, or wider than tall at 90
        // or 270 degrees, which means the natural orientation is portrait. Example: a phone at
        // ROTATION_90 showing 1920x1080 gives LANDSCAPE.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && (height > width)) 
            || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && (width > height)))
        {
            switch (rotation)
            {
                case Surface.ROTATION_0:
                	orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                	orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                	orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
            	case Surface.ROTATION_270:
            		orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            		break;
                // An unknown rotation value falls back to portrait, the natural orientation in
                // this branch, and is logged.
                default:
                	orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                	Log.e("OrientationUtil", "Unknown screen orientation. Defaulting to portrait.");
                    break;              
            }
        }
        else
        {
            // The natural orientation is landscape here, and square screens also land here, so
            // each rotation maps a quarter turn over. Example: a tablet at ROTATION_90 showing
            // 800x1280 gives PORTRAIT.
            switch (rotation)
            {
                case Surface.ROTATION_0:
                	orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                	orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                	orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                	orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                	orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                	Log.e("OrientationUtil", "Unknown screen orientation. Defaulting to landscape.");
                    break;              
            }
        }

        return orientation;
    }
}
