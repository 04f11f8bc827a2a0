/*
 * Capitalises the first character of the text and every character that follows whitespace, then
 * writes the result back into the same Editable.
 */
package com.velnodex.qts.androidapp.landscape.helper.inputFormater;

import android.support.annotation.NonNull;
import android.text.Editable;

public class TextSingleFormatter extends BaseFormatter {
    private boolean isFormatting = false;

    public String processInput(@NonNull Editable editable) {
        // The flag makes any call that arrives while replace is still running return an empty
        // string instead of formatting again.
        if (isFormatting) return "";
        isFormatting = true;
        String newString = "";
        boolean cap = true;
        for (int i = 0; i < editable.length(); i++) {
            char c = editable.charAt(i);
            newString += (cap ? Character.toUpperCase(c) : c);
            cap = Character.isWhitespace(c);
        }
        editable.replace(0, newString.length(), newString);
        isFormatting = false;
        return newString;
    }
}
