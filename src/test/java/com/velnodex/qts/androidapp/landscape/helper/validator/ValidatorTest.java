/*
 * Calls the landscape answer validators directly and compares the InputErrorCode that validate
 * returns. Each validator is built with a flag that makes the answer mandatory. Each test pins one
 * rule: blank handling, email and web address shapes, allowed exact lengths, numeric limits and
 * phone digits. No activity is started, so the plain Application configuration is enough.
 */
package com.velnodex.qts.androidapp.landscape.helper.validator;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.velnodex.qts.androidapp.landscape.helper.validator.BaseValidator.InputErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The answer checks of the landscape text questions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValidatorTest {

    @Test
    public void blankAnswerFailsOnlyWhenMandatory() {
        assertEquals(InputErrorCode.REQUIRE, new BaseValidator(true).validate(""));
        // Text of only spaces counts as blank, the same as the empty string.
        assertEquals(InputErrorCode.REQUIRE, new BaseValidator(true).validate("   "));
        // A null answer is also taken as blank and gives REQUIRE, not an exception or a format
        // error.
        assertEquals(InputErrorCode.REQUIRE, new EmailValidator(true).validate(null));
        assertEquals(InputErrorCode.PASS, new BaseValidator(false).validate(""));
        // Without the mandatory flag a blank answer passes, so the phone validator's digit rule is
        // not applied to empty text.
        assertEquals(InputErrorCode.PASS, new PhoneValidator(false).validate(""));
        assertEquals(InputErrorCode.PASS, new BaseValidator(true).validate("any text"));
    }

    @Test
    public void emailMustBeAnAddress() {
        EmailValidator validator = new EmailValidator(false);
        assertEquals(InputErrorCode.PASS, validator.validate("jo.smith@mail.example.com"));
        // An address with nothing after the @ fails, as does one whose domain has no dot.
        assertEquals(InputErrorCode.INVALID_FORMAT, validator.validate("jo.smith@"));
        assertEquals(InputErrorCode.INVALID_FORMAT, validator.validate("jo@example"));
        assertEquals(InputErrorCode.INVALID_FORMAT, validator.validate("jo smith"));
    }

    @Test
    public void websiteMustBeAWebAddress() {
        WebURLValidator validator = new WebURLValidator(false);
        // A scheme is optional: a bare www host passes, and so does an https address with a path.
        assertEquals(InputErrorCode.PASS, validator.validate("www.example.com"));
        assertEquals(InputErrorCode.PASS, validator.validate("https://example.com/page"));
        assertEquals(InputErrorCode.INVALID_FORMAT, validator.validate("not a web address"));
    }

    @Test
    public void lengthMustBeOneOfTheAllowed() {
        LengthValidator postal = new LengthValidator(false);
        // setLength takes the allowed exact lengths. "A1A 1A1" is seven characters counting the
        // space, so the space is counted, not stripped.
        postal.setLength(new int[]{7});
        assertEquals(InputErrorCode.PASS, postal.validate("A1A 1A1"));
        // Six characters, which is not in the allowed list.
        assertEquals(InputErrorCode.INVALID_LENGTH, postal.validate("A1A 1A"));

        LengthValidator zip = new LengthValidator(false);
        zip.setLength(new int[]{5, 10});
        assertEquals(InputErrorCode.PASS, zip.validate("12345"));
        assertEquals(InputErrorCode.PASS, zip.validate("12345-6789"));
        // Six characters are neither 5 nor 10, so the text fails even though its length lies
        // between them.
        assertEquals(InputErrorCode.INVALID_LENGTH, zip.validate("123456"));

        // With no lengths set, any length passes.
        assertEquals(InputErrorCode.PASS, new LengthValidator(false).validate("any"));
    }

    @Test
    public void numberMustBeWithinTheLimits() {
        RangeValidator validator = new RangeValidator(false);
        // Both limits are inclusive, so 10 and 100 pass.
        validator.setMinMax(10, 100);
        assertEquals(InputErrorCode.PASS, validator.validate("10"));
        assertEquals(InputErrorCode.PASS, validator.validate("100"));
        // Decimals are parsed, so 9.99 falls just below the minimum and 100.5 just above the
        // maximum.
        assertEquals(InputErrorCode.OUT_OF_RANGE, validator.validate("9.99"));
        assertEquals(InputErrorCode.OUT_OF_RANGE, validator.validate("100.5"));
        // Text that is not a number gives INVALID_FORMAT rather than OUT_OF_RANGE.
        assertEquals(InputErrorCode.INVALID_FORMAT, validator.validate("ten"));
    }

    @Test
    public void zeroLimitsMeanNoLimit() {
        RangeValidator validator = new RangeValidator(false);
        // With no limits set, negatives and large decimals pass.
        assertEquals(InputErrorCode.PASS, validator.validate("-5"));
        assertEquals(InputErrorCode.PASS, validator.validate("123456789.25"));
        validator.setMinMax(0, 50);
        // A minimum of 0 is read as no minimum, so -5 still passes while the maximum of 50
        // applies.
        assertEquals(InputErrorCode.PASS, validator.validate("-5"));
        assertEquals(InputErrorCode.OUT_OF_RANGE, validator.validate("51"));
    }

    @Test
    public void phoneNeedsTenDigits() {
        PhoneValidator validator = new PhoneValidator(false);
        assertEquals(InputErrorCode.PASS, validator.validate("5551234567"));
        // Brackets, spaces and dashes are ignored; the ten digits are what count.
        assertEquals(InputErrorCode.PASS, validator.validate("(555) 123-4567"));
        // Digits after a comma are accepted as long as ten digits come before it.
        assertEquals(InputErrorCode.PASS, validator.validate("(555) 123-4567,89"));
        assertEquals(InputErrorCode.INVALID_LENGTH, validator.validate("555123"));
        // This text has only three digits, yet it gives INVALID_FORMAT, not INVALID_LENGTH, so
        // letters are rejected before digits are counted.
        assertEquals(InputErrorCode.INVALID_FORMAT, validator.validate("555-CALL-NOW"));
    }
}
