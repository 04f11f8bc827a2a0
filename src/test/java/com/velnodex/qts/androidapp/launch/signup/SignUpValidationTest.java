/*
 * Opens the new sign-up activity, types into the first page's name, email and password fields, and
 * reads back each TextInputLayout error. check runs the page's client-side validation and compares
 * all three errors at once. The second test clicks Next with the terms unchecked. open must run
 * first, because type, check and error use the signUp and page fields it sets.
 */
package com.velnodex.qts.androidapp.launch.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.CheckBox;

import com.facebook.soloader.SoLoader;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.launch.signup.pages.fragments.StepOneFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/** The new sign-up's checks on the phone before anything is sent. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignUpValidationTest {

    private Activity signUp;
    private StepOneFragment page;

    @Test
    public void nameEmailAndPasswordAreCheckedFieldByField() {
        open();
        String nameEmpty = signUp.getString(R.string.name_empty_error);
        String nameInvalid = signUp.getString(R.string.name_invalid_error);
        String emailEmpty = signUp.getString(R.string.email_empty_error);
        String emailInvalid = signUp.getString(R.string.email_invalid_error);
        String weak = signUp.getString(R.string.password_complexity_error);

        // A name of spaces counts as empty. An empty password gives the complexity error, not an
        // empty-field error.
        assertFalse(check("   ", "", "", nameEmpty, emailEmpty, weak));
        // Markup in the name is rejected, a domain with no dot is invalid, and a password with no
        // capital letter is weak.
        assertFalse(check("Ann <b>", "ann@survey", "abcdefg1", nameInvalid, emailInvalid, weak));
        // Quotes in the name are rejected and two dots in a row are invalid. "Abcdef1" has a
        // capital, a lower-case letter and a digit, so its seven characters are what make it weak.
        assertFalse(check("Ann \"A\"", "ann..a@survey.example", "Abcdef1", nameInvalid, emailInvalid, weak));
        // A leading dot in the email fails, and a '<' makes an otherwise strong password weak. The
        // plain name passes, so its error is null.
        assertFalse(check("Ann", ".ann@survey.example", "Abcdefg1<", null, emailInvalid, weak));
        // A domain that starts with a hyphen fails, and a password with no lower-case letter is
        // weak.
        assertFalse(check("Ann", "ann@-survey.example", "ABCDEFG1", null, emailInvalid, weak));
        // Apostrophes, spaces, plus signs and inner hyphens are all accepted. The errors left by
        // the previous call are cleared on success, so all three are null.
        assertTrue(check("Ann O'Neil", "ann.o+qts@survey-mail.example", "Abcdefg1", null, null, null));
    }

    @Test
    public void nextWithoutTheTermsAcceptedAsksForThemAndSendsNothing() {
        open();
        type(R.id.name_input_layout, "Ann");
        type(R.id.email_input_layout, "ann@survey.example");
        type(R.id.password_input_layout, "Abcdefg1");
        View terms = signUp.findViewById(R.id.tvTcp);
        // The terms prompt starts hidden, not gone, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, terms.getVisibility());

        signUp.findViewById(R.id.btnNext).performClick();
        assertEquals(View.VISIBLE, terms.getVisibility());
        // Nothing was sent: no dialog appeared and Next stays enabled for another try.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(signUp.findViewById(R.id.btnNext).isEnabled());

        ((CheckBox) signUp.findViewById(R.id.cbCheckBox)).setChecked(true);
        // Checking the box hides the prompt again without another click on Next.
        assertEquals(View.INVISIBLE, terms.getVisibility());
    }

    private void open() {
        SoLoader.setInTestMode();
        signUp = Robolectric.buildActivity(NewSignUpActivity.class).setup().get();
        // The first fragment of the support fragment manager is taken as the first page; the cast
        // throws if another fragment comes first.
        page = (StepOneFragment) ((NewSignUpActivity) signUp).getSupportFragmentManager().getFragments().get(0);
    }

    /** Types the three fields, runs the page's check and compares each field's error. */
    private boolean check(String name, String email, String password,
                          String nameError, String emailError, String passwordError) {
        type(R.id.name_input_layout, name);
        type(R.id.email_input_layout, email);
        type(R.id.password_input_layout, password);
        boolean valid = page.validateFormClientSide();
        // Each assertion is labelled with the typed text, so a failure names the input that gave
        // the wrong error.
        assertEquals(name, nameError, error(R.id.name_input_layout));
        assertEquals(email, emailError, error(R.id.email_input_layout));
        assertEquals(password, passwordError, error(R.id.password_input_layout));
        return valid;
    }

    private void type(int layout, String text) {
        ((TextInputLayout) signUp.findViewById(layout)).getEditText().setText(text);
    }

    private String error(int layout) {
        CharSequence error = ((TextInputLayout) signUp.findViewById(layout)).getError();
        // Null and empty errors both become null, so callers compare with null to mean no error.
        return error == null || error.length() == 0 ? null : error.toString();
    }
}
