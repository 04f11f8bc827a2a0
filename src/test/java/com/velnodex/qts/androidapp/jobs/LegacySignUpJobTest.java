/*
 * Logs in as a free user, follows the first help article's sign-up link into the legacy sign-up
 * form, and creates an account with a timestamped name. Closing the verification screen and
 * logging in again brings that screen back while the account is unverified. The test then flips
 * the account's flag in the stub server's users.txt, as following the mailed link would. After
 * that, the verify button logs the new user in and their surveys sync.
 */
package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.TextInputLayout;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.SyncServer;
import com.velnodex.qts.androidapp.data.DatabaseHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowWebView;

/** The help article's sign-up link, the legacy sign-up and the e-mail verification screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LegacySignUpJobTest {

    @Test
    public void helpSignUpLinkCreatesAnAccountThatLogsInOnceVerified() throws Exception {
        String server = SyncServer.address();
        // The timestamped name makes the account new in the shared state file on every run.
        String username = "legacy" + System.currentTimeMillis();
        String email = username + "@survey.example";
        Activity main = OtherJobs.launch();
        main = OtherJobs.logIn(main, server, "free", "free123", 1);

        shadowOf(main).clickMenuItem(R.id.menu_help);
        main = OtherJobs.waitForText(main, "Getting started");
        ListView topics = main.findViewById(android.R.id.list);
        // Position 0 is the first topic, whose article holds the sign-up link.
        topics.performItemClick(topics.getChildAt(0), 0, 0);
        main = OtherJobs.waitForView(main, R.id.help_content_webview);

        // The WebView asks its client about the tapped link, as Android does on a tap.
        WebView article = main.findViewById(R.id.help_content_webview);
        ShadowWebView webView = shadowOf(article);
        assertTrue(webView.getLastLoadDataWithBaseURL().data.contains("href=\"signup\""));
        // true means the app handles the signup link itself, by opening the form that is waited
        // for next.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(article, "signup"));
        main = OtherJobs.waitForView(main, R.id.name_input_layout);

        type(main, R.id.name_input_layout, "Legacy Surveyor");
        type(main, R.id.username_input_layout, username);
        type(main, R.id.email_input_layout, email);
        type(main, R.id.password_input_layout, "Secret123");
        // The sign-up is sent from a menu item, not from a button.
        shadowOf(main).clickMenuItem(R.id.menu_signup);
        // front, closing and loggingIn are final copies of main for the lambdas, since main keeps
        // being reassigned.
        Activity front = main;
        main = AppHost.waitFor(main, "the verification screen",
                () -> front.findViewById(R.id.sign_up_success_verify_button) != null, 10000);
        assertEquals(email, ((TextView) main.findViewById(R.id.sign_up_success_user_email)).getText().toString());

        // not verified yet: the screen says so and stays
        main.findViewById(R.id.sign_up_success_verify_button).performClick();
        Dialog unverified = OtherJobs.waitForDialog(main, null, 10000);
        assertTrue(AppHost.visibleTexts(unverified.getWindow().getDecorView())
                .contains(main.getString(R.string.button_verify_button_message)));
        // The dialog is dismissed so it does not stay over the screen for the next click.
        unverified.dismiss();

        // closing the screen leads to the launch screen, whose log-in brings the screen back
        main.findViewById(R.id.sign_up_success_close_button).performClick();
        Activity closing = main;
        main = AppHost.waitFor(main, "the launch screen", () -> closing.findViewById(R.id.login_button) != null, 10000);
        // Logging in with the new, unverified account leads back to the verification screen, not
        // to the surveys.
        main = OtherJobs.typeLogIn(main, server, username, "Secret123");
        Activity loggingIn = main;
        main = AppHost.waitFor(main, "the verification screen again",
                () -> loggingIn.findViewById(R.id.sign_up_success_verify_button) != null, 10000);

        // the user follows the e-mail's link: the server marks the account verified
        File users = new File(SyncServer.STATE, "users.txt");
        String all = new String(Files.readAllBytes(users.toPath()), StandardCharsets.UTF_8);
        // Only the record holding this username and password has its false after the "1" turned to
        // true; the rest of the file is written back unchanged.
        Files.write(users.toPath(), all.replace(username + "|Secret123|1|false|", username + "|Secret123|1|true|")
                .getBytes(StandardCharsets.UTF_8));

        main.findViewById(R.id.sign_up_success_verify_button).performClick();
        DatabaseHelper db = DatabaseHelper.getInstance(main);
        // The wait asks for more than one stored survey and gives the sync 20 seconds.
        main = AppHost.waitFor(main, "the new user's surveys", () -> OtherJobs.surveyCount(db) > 1, 20000);
        main = OtherJobs.waitForText(main, "Phone - all question types");
        List<String> texts = AppHost.visibleTexts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Phone - all question types"));
        // The new account is now the current user.
        assertEquals(username, db.getCurrentUser().getUsername());
    }

    /**
     * Sets the text on the EditText inside the TextInputLayout directly, without sending key
     * events.
     */
    private static void type(Activity activity, int layout, String text) {
        ((TextInputLayout) activity.findViewById(layout)).getEditText().setText(text);
    }
}
