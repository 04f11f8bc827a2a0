/*
 * Runs typed text through two input filters and checks what a field ends up holding after a
 * keystroke or a paste. The decimal filter lets in digits and a single point, with two decimals at
 * most. The extension filter lets in digits only, five at most.
 */
package com.velnodex.qts.androidapp.common.helper;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The input filters of the currency and telephone extension fields. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InputFilterTest {

    /** Appends typed text to a field holding current, through the filter. */
    private static String type(InputFilter filter, String current, String typed) {
        SpannableStringBuilder text = new SpannableStringBuilder(current);
        // The filter is set before the append and after the constructor. The starting text is
        // therefore taken as it is, and only the typed text passes through the filter, with the
        // current text as its destination.
        text.setFilters(new InputFilter[]{filter});
        text.append(typed);
        return text.toString();
    }

    @Test
    public void decimalKeepsTwoDecimalsAtMost() {
        DecimalLimitInputFilter filter = new DecimalLimitInputFilter();
        assertEquals("12.34", type(filter, "12.3", "4"));
        assertEquals("12.34", type(filter, "12.34", "5"));
        // A pasted value is judged as a whole. "1.234" would have three decimals, so none of it
        // gets in, not even "1.23".
        assertEquals("", type(filter, "", "1.234"));
    }

    @Test
    public void decimalTakesDigitsAndOnePoint() {
        DecimalLimitInputFilter filter = new DecimalLimitInputFilter();
        assertEquals("12.", type(filter, "12", "."));
        // A second point is dropped, so the text stays "12.3".
        assertEquals("12.3", type(filter, "12.3", "."));
        assertEquals("12", type(filter, "12", "a"));
        assertEquals("", type(filter, "", "-"));
    }

    @Test
    public void extensionKeepsOnlyDigits() {
        PhoneLimitInputFilter filter = new PhoneLimitInputFilter();
        assertEquals("123", type(filter, "", "12a3"));
        // '+' is not a digit, so nothing is added.
        assertEquals("1", type(filter, "1", "+"));
    }

    @Test
    public void extensionHasAtMostFiveDigits() {
        PhoneLimitInputFilter filter = new PhoneLimitInputFilter();
        // From "567", only the "5" fits under the five-digit limit. The rest is cut and the filter
        // does not refuse the whole paste.
        assertEquals("12345", type(filter, "1234", "567"));
        assertEquals("12345", type(filter, "12345", "6"));
    }
}
