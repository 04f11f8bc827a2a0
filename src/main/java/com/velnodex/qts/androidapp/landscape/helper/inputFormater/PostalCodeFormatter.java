/*
 * Builds a letter-digit-letter, space, digit-letter-digit code of up to seven characters, adding
 * and removing the space around the third character.
 */
package com.velnodex.qts.androidapp.landscape.helper.inputFormater;

import android.text.Editable;

public class PostalCodeFormatter extends BaseFormatter {

    public PostalCodeFormatter() {
        maxLen = 7;
    }

    @Override
    public String processInput(Editable editable, int KeyCode) {
        if (KeyCode == 0) return editable.toString();
        int length = editable.length();
        if (isDelete(KeyCode) && length > 0) {
            editable.delete(length - 1, length);
            if (length == 4) editable.delete(2, 3);
            return editable.toString();
        } else if (isMax(editable)) {
            return editable.toString();
        }
        // Not counting the space, an even count asks for a letter and an odd count for a digit;
        // for "A1B ", 4 - 1 = 3, so only a digit is accepted.
        if (length > 3) length--;
        if (length % 2 != 0) {
            if (!Character.isDigit(KeyCode)) return editable.toString();
        } else if (!Character.isLetter(KeyCode)) return editable.toString();

        editable.append(formatKeyCode(KeyCode));
        if (length == 2) editable.append(" ");
        return editable.toString();
    }
}
