/*
 * Checks two helpers on their own, without an activity: the escaping of a choice's "other" text,
 * and the TelephoneEditText mask with its validity checks. The Robolectric application serves as
 * the context.
 */
package com.velnodex.qts.androidapp.elements.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velnodex.qts.androidapp.common.view.TelephoneEditText;
import com.velnodex.qts.androidapp.utils.TextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Answer values the phone questions build: the "other" text of a choice, a telephone number. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnswerValuesTest {

    @Test
    public void otherTextKeepsItsCommasAndPercentSigns() {
        // commas separate the chosen answers, so the other text escapes them (and '%')
        assertEquals("Paper%2C local", TextUtil.escapeOther("Paper, local"));
        // '%' is escaped as well, as %25. A typed "%2C" then survives the round trip below instead
        // of being read back as a comma.
        assertEquals("5%25%2C6", TextUtil.escapeOther("5%,6"));
        for (String text : new String[] {"Paper, local", "5%,6", "code %2C typed", "100%"}) {
            assertEquals(text, TextUtil.unEscapeOther(TextUtil.escapeOther(text)));
        }
    }

    @Test
    public void telephoneNumbersAreMaskedAndTenDigitsLong() {
        // The view is built on the application context; no activity is needed.
        TelephoneEditText field = new TelephoneEditText(RuntimeEnvironment.getApplication());
        field.setText("41655");
        // Five digits are too few for a valid number.
        assertFalse(field.isValidTelephoneNumber());
        field.getText().append("50123");
        // Ten digits are shown in the (xxx) xxx-xxxx mask, and the number is then valid.
        assertEquals("(416) 555-0123", field.getText().toString());
        assertTrue(field.isValidTelephoneNumber());
        // an eleventh digit is refused
        field.getText().append("9");
        assertEquals("(416) 555-0123", field.getText().toString());
        // Clearing the field leaves a number that counts as empty.
        field.setText("");
        assertTrue(field.isEmptyTelephoneNumber());
    }
}
