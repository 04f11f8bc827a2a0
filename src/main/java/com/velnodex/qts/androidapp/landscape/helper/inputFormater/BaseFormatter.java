/*
 * Turns one key code from a custom keyboard into an edit of an Editable and returns the resulting
 * text. Code 0 only reads the text, the delete key drops the last character, and a full buffer is
 * left alone. Any other code becomes an upper-cased character that is passed to formatInput.
 * Subclasses override formatInput or processInput to add their own rules, while sharing maxLen,
 * isMax and delete.
 */
package com.velnodex.qts.androidapp.landscape.helper.inputFormater;

import android.inputmethodservice.Keyboard;
import android.support.annotation.NonNull;
import android.text.Editable;

public class BaseFormatter {

    /**
     * Zero means no length limit, and isMax checks for it first.
     */
    protected long maxLen = 0;

    public String processInput(@NonNull Editable editText, @NonNull int code) {
        if (code == 0) return editText.toString();
        if (isDelete(code)) return delete(editText).toString();
        if (isMax(editText)) return editText.toString();
        return formatInput(editText, formatKeyCode(code));
    }

    public String processInput(Editable editText) {
        return editText.toString();
    }

    public void setMaxLen(long len) {
        maxLen = len;
    }

    protected boolean isMax(Editable editable) {
        if (maxLen == 0) return false;
        if (editable == null) return false;
        return editable.length() >= maxLen;
    }

    protected Editable delete(Editable editable) {
        if (editable == null) return editable;
        if (editable.length() == 0) return editable;
        int length = editable.length();
        return editable.delete(length - 1, length);
    }

    protected boolean isDelete(int code) {
        return code == Keyboard.KEYCODE_DELETE;
    }

    protected String formatInput(Editable editable, String input) {
        if (!input.isEmpty()) editable.append(input);
        return editable.toString();
    }

    protected final String formatKeyCode(int keyCode) {
        return String.valueOf((char) keyCode).toUpperCase();
    }
}
