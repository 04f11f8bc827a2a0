/*
 * Collects up to ten digits in the Editable and returns them laid into the "(   )    -" mask. Only
 * the returned string carries the parentheses, space and dash, and keys other than digits are not
 * appended.
 */
package com.velnodex.qts.androidapp.landscape.helper.inputFormater;

import android.text.Editable;
import android.text.TextUtils;

public class PhoneNumberFormatter extends BaseFormatter {

    private String defaultText = "(   )    -";

    public PhoneNumberFormatter() {
        maxLen = 10;
    }

    @Override
    public String processInput(Editable editable, int KeyCode) {
        // Every branch, including an ignored key and a full buffer, returns the masked form rather
        // than the raw text.
        if (KeyCode == 0) return formatPhone(editable.toString());
        if (isDelete(KeyCode)) return formatPhone(delete(editable).toString());
        if (isMax(editable)) return formatPhone(editable.toString());
        if (Character.isDigit(KeyCode)) {
            editable.append(formatKeyCode(KeyCode));
            return formatPhone(editable.toString());
        }
        return formatPhone(editable.toString());
    }

    protected String formatPhone(String editable) {
        if (TextUtils.isEmpty(editable)) return defaultText;
        int length = editable.length();
        // For example, "41" pads to "41 " and gives "(41 )    -", "4165" gives "(416) 5  -", and
        // "4165551234" gives "(416) 555-1234".
        if (length < 4) {
            while (editable.length() < 3) editable += " ";
            return "(" + editable + ")    -";
        } else if (length < 7) {
            String areaCode = editable.substring(0, 3);
            String phone1 = editable.substring(3, editable.length());
            while ((phone1.length()) < 3) phone1 += " ";
            return "(" + areaCode + ") " + phone1 + "-";
        }
        return "(" + editable.substring(0, 3) + ") " +
                editable.substring(3, 6) + "-" +
                editable.substring(6, editable.length());
    }
}
