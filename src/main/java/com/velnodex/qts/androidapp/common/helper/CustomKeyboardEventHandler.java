package com.velnodex.qts.androidapp.common.helper;

/**
 * Told by an on-screen {@code CustomKeyboard} when it is about to be shown or hidden.
 */
public interface CustomKeyboardEventHandler {

    /**
     * Called just before the keyboard becomes visible.
     */
    void keyboardWillAppear();

    /**
     * Called just before the keyboard is hidden.
     */
    void keyboardWillDisappear();
}
