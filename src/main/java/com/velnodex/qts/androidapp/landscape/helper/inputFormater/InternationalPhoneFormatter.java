/*
 * Appends each key as it is, except that a plus sign is kept only as the first character of an
 * empty number.
 */
package com.velnodex.qts.androidapp.landscape.helper.inputFormater;

import android.text.Editable;

public class InternationalPhoneFormatter extends BaseFormatter {

    protected String formatInput(Editable editable, String input) {
        if (input.equalsIgnoreCase("+")) {
            if (editable.length() == 0) {
                editable.append(input);
            }
        } else {
            editable.append(input);
        }
        return editable.toString();
    }
}
