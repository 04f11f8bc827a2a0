/*
 * Builds a code of five characters plus an optional four-character part, up to ten characters in
 * all. It adds a dash before the sixth character and removes the dash again when that part is
 * deleted.
 */
package com.velnodex.qts.androidapp.landscape.helper.inputFormater;

import android.inputmethodservice.Keyboard;
import android.text.Editable;

public class ZipCodeFormatter extends BaseFormatter {

    public ZipCodeFormatter() {
        maxLen = 10;
    }

    @Override
    public String processInput(Editable editable, int KeyCode) {
        if (KeyCode == 0) return editable.toString();
        int length = editable.length();
        if (KeyCode == Keyboard.KEYCODE_DELETE) {
            if (length == 0) return "";
            editable.delete(length - 1, length);
            // At "12345-6", deleting the 6 leaves "12345-", so the dash is removed as well.
            if (length == 7) editable.delete(5, 6);
            return editable.toString();
        } else if (isMax(editable)) {
            return editable.toString();
        }
        if (length == 5) editable.append("-");
        editable.append(formatKeyCode(KeyCode));
        return editable.toString();
    }
}
