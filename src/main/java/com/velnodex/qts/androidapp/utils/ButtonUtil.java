/*
 * Gives an image view touch feedback: on press its drawable gets a translucent dark tint, and on
 * release or cancel the tint is removed.
 */
package com.velnodex.qts.androidapp.utils;

import android.graphics.PorterDuff;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ButtonUtil{

    private static final String BUTTON_UTIL_DEBUG_TAG = "ButtonUtil";
    private static final int COLOR_PRESS_STATE_1 = 0x77000000;

    public static void doButtonEffect(View v, MotionEvent event){
        // Any failure, such as a view that is not an ImageView or one without a drawable, is only
        // logged, so touch handling goes on.
        try{
            ImageView imageView = (ImageView)v;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    imageView.getDrawable().setColorFilter(COLOR_PRESS_STATE_1, PorterDuff.Mode.SRC_ATOP);
                    imageView.invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    imageView.getDrawable().clearColorFilter();
                    imageView.invalidate();
                    break;
                }
            }
        }catch (Exception e){
            Log.d(BUTTON_UTIL_DEBUG_TAG, String.valueOf(e.getMessage()));
        }
    }

}
