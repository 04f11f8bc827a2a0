package com.velnodex.qts.androidapp.common.helper;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Limits a telephone extension field to digits, at most {@link #MAX_DIGITS} of them. Other
 * characters are dropped and digits beyond the limit are cut off.
 */
public class PhoneLimitInputFilter implements InputFilter {

    public static final int MAX_DIGITS = 5;

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder digits = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        int room = MAX_DIGITS - (dest.length() - (dend - dstart));
        if (room <= 0) {
            return "";
        }
        if (digits.length() > room) {
            digits.setLength(room);
        }
        // null keeps the edit as typed when nothing was removed
        return digits.length() == end - start ? null : digits.toString();
    }
}
