/*
 * Trims an amount back to two decimal places after each change and shows it, clearing the display
 * when the text is empty.
 */
package com.velnodex.qts.androidapp.landscape.helper.keyboardHelper;

import android.text.Editable;

/**
 * onInputChanged removes the last character if the input exceeds two decimal places
 */

public class CurrencyKeyboardHelper extends BaseKeyboardHelper {

    public CurrencyKeyboardHelper() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onInputChanged(Editable editable) {
        if (editable == null || editable.length() == 0) {
            if (showText != null) showText.setText("");
            return;
        }
        int decimalPointIndex = editable.toString().indexOf(".");
        // For "1.234", 5 - 1 = 4 exceeds 3, so the final 4 is dropped; only one character is
        // removed per call.
        if (decimalPointIndex > -1 && editable.length() - decimalPointIndex > 3) {
            editable.delete(editable.length() - 1, editable.length());
        }
        displayText(editable);
    }
}
