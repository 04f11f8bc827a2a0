package com.velnodex.qts.androidapp.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.DatabaseHelper;

import java.util.function.Predicate;

import org.robolectric.shadows.ShadowDialog;

/** Steps that the sign-up, demo, settings, help, feedback, rater and upgrade job tests share. */
final class OtherJobs {

    private OtherJobs() {
    }

    /** Starts the app as the launcher does and waits for the launch screen. */
    static Activity launch() {
        Activity main = AppHost.launch(null, 300);
        return AppHost.waitFor(main, "the launch screen", () -> main.findViewById(R.id.login_button) != null, 10000);
    }

    /**
     * From the launch screen: opens the log-in screen, reveals the server field with five taps on
     * the password field, types the server and the credentials and taps log in.
     */
    static Activity typeLogIn(Activity main, String server, String username, String password) {
        main.findViewById(R.id.login_button).performClick();
        main = waitForView(main, R.id.password);
        EditText passwordField = main.findViewById(R.id.password);
        for (int i = 0; i < 5; i++) {
            passwordField.performClick();
        }
        ((EditText) main.findViewById(R.id.login_fragment_server)).setText(server);
        ((EditText) main.findViewById(R.id.username)).setText(username);
        passwordField.setText(password);
        shadowOf(main).clickMenuItem(R.id.menu_login);
        return main;
    }

    /**
     * Stores the server as a user without an account would: only a log-in attempt keeps what the
     * server field holds, so this tries one with the given credentials, closes the failure dialog
     * and goes back to the launch screen.
     */
    static Activity storeServer(Activity main, String server, String username, String password) {
        main = typeLogIn(main, server, username, password);
        waitForDialog(main, null, 10000).dismiss();
        shadowOf(main).clickMenuItem(android.R.id.home);
        return AppHost.settle(main, 300);
    }

    /** Presses and releases the back key, as the device does. */
    static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Logs in from the launch screen and waits until the list holds the user's surveys. */
    static Activity logIn(Activity main, String server, String username, String password, int surveys)
            throws Exception {
        main = typeLogIn(main, server, username, password);
        DatabaseHelper db = DatabaseHelper.getInstance(main);
        main = AppHost.waitFor(main, surveys + " surveys", () -> surveyCount(db) == surveys, 20000);
        return AppHost.settle(main, 500);
    }

    /** Waits for a shown dialog, not a progress one, other than the given one (null: any). */
    static Dialog waitForDialog(Activity front, Dialog previous, long millis) {
        AppHost.waitFor(front, "a dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != previous && d.isShowing() && !(d instanceof ProgressDialog);
        }, millis);
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the looper until the activity in front (which may change meanwhile) meets the condition; returns it. */
    static Activity waitForFront(Activity front, String what, Predicate<Activity> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.test(front)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what + " in " + front);
            }
            front = AppHost.settle(front, 100);
        }
        return front;
    }

    /** Waits until the activity in front shows the view with the id; returns that activity. */
    static Activity waitForView(Activity front, int id) {
        return waitForFront(front, front.getResources().getResourceEntryName(id),
                a -> a.findViewById(id) != null && a.findViewById(id).isShown());
    }

    /** Waits until the activity in front shows the text; returns that activity. */
    static Activity waitForText(Activity front, String text) {
        return waitForFront(front, "\"" + text + "\"",
                a -> AppHost.visibleTexts(a.getWindow().getDecorView()).contains(text));
    }

    static int surveyCount(DatabaseHelper db) {
        try {
            return db.getSurveyList().size();
        } catch (Exception e) {
            return -1;
        }
    }
}
