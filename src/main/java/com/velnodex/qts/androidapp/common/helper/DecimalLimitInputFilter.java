package com.velnodex.qts.androidapp.common.helper;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a currency field a plain decimal number: digits, at most one decimal point and at most
 * two digits after it. An edit that would break this is dropped whole.
 */
public class DecimalLimitInputFilter implements InputFilter {

    private static final String DECIMAL_PATTERN = "\\d*(\\.\\d{0,2})?";

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // null keeps the edit, "" drops it
        return result.matches(DECIMAL_PATTERN) ? null : "";
    }
}
