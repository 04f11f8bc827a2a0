/*
 * A job test of sign-up against the stub server. It first stores the server through a failed
 * log-in, opens the sign-up activity and fills the name, password and consent box. It then tries
 * three e-mails in turn: the first is rejected on the phone at once, the second by the server
 * after a wait, and the third succeeds. Robolectric does not route the finished activity's result,
 * so the test hands it to the launch activity itself before checking that the new user's surveys
 * load.
 */
package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.SyncServer;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.launch.signup.NewSignUpActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** New sign-up from the launch screen: an invalid field, a taken e-mail, then a valid one. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignUpJobTest {

    @Test
    public void signUpFromTheLaunchScreenEndsInTheSurveyList() throws Exception {
        String server = SyncServer.address();
        // The current time in milliseconds makes the address differ on every run, so a run does
        // not reuse an address the stub may already hold.
        String email = "new" + System.currentTimeMillis() + "@survey.example";
        Activity main = OtherJobs.launch();

        // No account yet: the log-in with the stub's address fails, which stores the server.
        main = OtherJobs.storeServer(main, server, email, "Secret123");

        main.findViewById(R.id.sign_up_button).performClick();
        // waitForView returns the activity that shows the name field; it must be the sign-up
        // activity, not the launch one.
        Activity signUp = OtherJobs.waitForView(main, R.id.etName);
        assertTrue(signUp instanceof NewSignUpActivity);
        ((EditText) signUp.findViewById(R.id.etName)).setText("New Surveyor");
        ((EditText) signUp.findViewById(R.id.etPassword)).setText("Secret123");
        ((CheckBox) signUp.findViewById(R.id.cbCheckBox)).setChecked(true);
        TextInputLayout emailLayout = signUp.findViewById(R.id.email_input_layout);

        // an invalid e-mail is refused on the phone
        ((EditText) signUp.findViewById(R.id.etEmail)).setText("not-an-email");
        // The error is checked right after the click with no wait, so the test expects it to be
        // set during the click itself.
        signUp.findViewById(R.id.btnNext).performClick();
        // String.valueOf turns a missing error into the text null, so the equality fails instead
        // of throwing.
        assertEquals(signUp.getString(R.string.email_invalid_error), String.valueOf(emailLayout.getError()));

        // a taken e-mail is refused by the server
        ((EditText) signUp.findViewById(R.id.etEmail)).setText("surveyor@survey.example");
        // This address belongs to an existing stub user; the server's refusal arrives later, so
        // the error is polled for up to 10 seconds.
        signUp.findViewById(R.id.btnNext).performClick();
        String taken = signUp.getString(R.string.email_unique_error);
        AppHost.waitFor(signUp, "the taken e-mail error", () -> taken.equals(String.valueOf(emailLayout.getError())), 10000);

        ((EditText) signUp.findViewById(R.id.etEmail)).setText(email);
        signUp.findViewById(R.id.btnNext).performClick();
        // The sign-up activity finishing is the sign that the sign-up succeeded; the wait allows
        // up to 15 seconds.
        AppHost.waitFor(signUp, "sign-up to finish", signUp::isFinishing, 15000);

        // Robolectric does not hand the result back: deliver it as Android would.
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // The sign-up's own intent is passed as the request, together with its result code and
        // data, so main receives what a real finish would have delivered.
        shadowOf(main).receiveResult(signUp.getIntent(), shadowOf(signUp).getResultCode(),
                shadowOf(signUp).getResultIntent());

        DatabaseHelper db = DatabaseHelper.getInstance(main);
        // The new user's surveys have to be fetched after the result, so the test allows up to 20
        // seconds before it reads the list.
        main = AppHost.waitFor(main, "the new user's surveys", () -> OtherJobs.surveyCount(db) > 0, 20000);
        main = OtherJobs.waitForText(main, "Phone - all question types");
        List<String> texts = AppHost.visibleTexts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Phone - all question types"));
        // The stored current user's name must be the e-mail used to sign up.
        assertEquals(email, db.getCurrentUser().getUsername());
    }
}
