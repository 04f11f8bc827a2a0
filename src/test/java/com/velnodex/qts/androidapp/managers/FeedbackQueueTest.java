/*
 * Starts the app on the launch screen, then opens the feedback dialog twice with the phone
 * app-rating source: first it cancels, then it sends text. After each click it lets the main
 * activity settle and reads the rater's shared preferences for the launch count and the stop flag.
 * The second half relies on the first having left the stop flag unset.
 */
package com.velnodex.qts.androidapp.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.enums.FeedbackSource;
import com.velnodex.qts.androidapp.splitview.AppRater;
import com.velnodex.qts.androidapp.splitview.phone.MenuActions;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/** Feedback given from the app rater stops the rater; cancelling it starts the launch count again. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FeedbackQueueTest {

    @Test
    public void feedbackFromTheRaterStopsItAndCancellingStartsItsCountAgain() throws Exception {
        Activity main = start();
        SharedPreferences rater = main.getSharedPreferences(AppRater.PREFERENCES_NAME, 0);
        int phoneRating = FeedbackSource.ANDROID_PHONE_APP_RATING.getValue();

        // The launch count is initialised first. The read after cancelling defaults to -1, so 0
        // can only come from a stored value.
        AppRater.initLaunchCount(main);
        MenuActions.showFeedback(main, phoneRating);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels the feedback.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.settle(main, 100);
        assertEquals(0, rater.getInt(AppRater.LAUNCH_COUNT_KEY, -1));
        // Cancelling leaves the rater allowed to ask again.
        assertFalse(rater.getBoolean(AppRater.DONT_SHOW_AGAIN_KEY, false));

        MenuActions.showFeedback(main, phoneRating);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.feedback_dialog_edit_text)).setText("Too many questions");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(main, 100);
        // Sending feedback from the rating source sets the flag that stops the rater.
        assertTrue(rater.getBoolean(AppRater.DONT_SHOW_AGAIN_KEY, false));
    }

    private static Activity start() {
        Activity main = AppHost.launch(null, 300);
        // The log-in button existing is the sign that the launch screen is up; the wait is limited
        // to 10000.
        return AppHost.waitFor(main, "the launch screen", () -> main.findViewById(R.id.login_button) != null, 10000);
    }
}
