/*
 * Edit text that notifies a registered listener when Back or Enter reaches it before the input
 * method handles the key, so a screen can react to the keyboard being dismissed.
 */
package com.velnodex.qts.androidapp.elements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.rengwuxian.materialedittext.MaterialEditText;

public class CustomEditText extends MaterialEditText {


    private BackKeyboardDismissEvent keyboardDismissCallback;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setKeyboardDismissCallback(
            BackKeyboardDismissEvent keyboardDismissCallback) {
        this.keyboardDismissCallback = keyboardDismissCallback;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Action is not checked, so both the down and up events of either key fire the callback.
        // The key still goes to the superclass, so normal handling continues.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK ||
                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (keyboardDismissCallback != null) {
                keyboardDismissCallback.onKeyboardDismiss();
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Single no-argument callback. Leaving it unset is allowed, and the key is then only passed
     * on.
     */
    public interface BackKeyboardDismissEvent {
        void onKeyboardDismiss();
    }
}
