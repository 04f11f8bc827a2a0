/*
 * Appends a key to an amount, allowing one decimal point and at most maxFractionDigit digits after
 * it.
 */
package com.velnodex.qts.androidapp.landscape.helper.inputFormater;

import android.text.Editable;

public class CurrencyFormatter extends BaseFormatter {

    private int maxFractionDigit = 2;

    @Override
    protected String formatInput(Editable editable, String input) {

        int length = editable.length();
        int decimalPointIndex = editable.toString().indexOf(".");
        if (decimalPointIndex == -1) {
            editable.append(input);
        } else if (!input.equalsIgnoreCase(".") && ((length - decimalPointIndex - 1) < maxFractionDigit)) {
            editable.append(input);
        }
        return editable.toString();
    }

    public void setMaxFraction(int max) {
        maxFractionDigit = max;
    }
}
