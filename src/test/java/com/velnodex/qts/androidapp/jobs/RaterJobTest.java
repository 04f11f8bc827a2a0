/*
 * Checks the app rater by submitting the one-time check-in survey from the survey list ten times
 * with the "free" account, then rating, then submitting once more. checkIn performs one whole
 * response and returns its confirm dialog; the test compares that dialog with the newest one to
 * show that nothing opened after it. Only after the tenth response must a newer dialog appear: the
 * experience question, whose positive button leads to the rate dialog, whose positive button
 * starts the store intent. responseCount and listShowing give the polling conditions the waits
 * need.
 */
package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.SyncServer;
import com.velnodex.qts.androidapp.container.PhoneSurveyContainerActivity;
import com.velnodex.qts.androidapp.data.DatabaseHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/** The app rater: after the tenth response of a survey it asks, and "rate" opens the store. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RaterJobTest {

    /**
     * Used both to find the list that shows this survey and to pick the row to tap.
     */
    private static final String SURVEY = "Phone - one-time check-in";

    @Test
    public void theTenthResponseBringsTheRaterWhoseRateButtonOpensTheStore() throws Exception {
        String server = SyncServer.address();
        Activity main = OtherJobs.launch();
        main = OtherJobs.logIn(main, server, "free", "free123", 1);
        DatabaseHelper db = DatabaseHelper.getInstance(main);

        // Kept after the loop so the wait below can look for a dialog that follows the tenth
        // confirm.
        Dialog confirm = null;
        for (int i = 1; i <= 10; i++) {
            confirm = checkIn(main, "Visitor " + i);
            // A final copy of i, because the lambda below cannot capture the loop variable.
            int responses = i;
            AppHost.waitFor(main, i + " responses", () -> responseCount(db) == responses, 10000);
            assertEquals(i, db.getSurveyList().get(0).getSurveyResponseList().size());
            if (i < 10) {
                // If the newest dialog is still the confirm, no rater opened after responses 1 to
                // 9.
                assertSame("no rater after " + i + " responses", confirm, ShadowDialog.getLatestDialog());
            }
        }
        // Waits for the dialog that follows confirm; the cast and the title text show it is the
        // experience question.
        AlertDialog experience = (AlertDialog) OtherJobs.waitForDialog(main, confirm, 5000);
        assertTrue(AppHost.visibleTexts(experience.getWindow().getDecorView())
                .contains(main.getString(R.string.app_experience_title)));

        experience.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog rate = (AlertDialog) OtherJobs.waitForDialog(main, experience, 5000);
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work so the store intent is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The intent is read from the application, since the activity is started from there.
        Intent store = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store Uri is built from the running package's name.
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        main = AppHost.settle(main, 200);

        // once rated it never asks again
        Dialog last = checkIn(main, "Visitor 11");
        // After rating, the eleventh confirm is still the newest dialog, so no rater followed it.
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    /**
     * Waits the second the list ignores taps for, opens the survey from the list, types a name, submits and confirms; hands the finished
     * survey's result to the list as Android would (Robolectric does not). Returns the confirm
     * dialog.
     */
    private static Dialog checkIn(Activity main, String name) {
        // the list takes a tap again a second after the last one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Taken once: listShowing walks this tree again each time the wait polls.
        View screen = main.getWindow().getDecorView();
        // Waits up to 20 seconds, since the list may still be loading after login or a finished
        // survey.
        AppHost.waitFor(main, "the row of " + SURVEY, () -> listShowing(screen) != null, 20000);
        ListView list = listShowing(screen);
        // Rows are scanned by their visible text, so the tap does not depend on where the survey
        // sits in the list.
        for (int row = 0; row < list.getChildCount(); row++) {
            if (AppHost.visibleTexts(list.getChildAt(row)).contains(SURVEY)) {
                list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
                break;
            }
        }
        // The survey runs in a new activity, waited for by its answer field.
        Activity survey = OtherJobs.waitForView(main, R.id.answer_area);
        assertTrue(name + " " + survey, survey instanceof PhoneSurveyContainerActivity);
        EditText answer = survey.findViewById(R.id.answer_area);
        answer.setText(name);
        survey.findViewById(R.id.submit_button).performClick();
        // A null dialog passed here means the first dialog to show on the survey, which is the
        // submit confirmation.
        AlertDialog confirm = (AlertDialog) OtherJobs.waitForDialog(survey, null, 5000);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The result is only ready to forward once the survey activity is finishing.
        AppHost.waitFor(survey, "the survey to finish", survey::isFinishing, 10000);
        // Passes the survey's own result code and data back to the list, using the intent the
        // survey was started with.
        shadowOf(main).receiveResult(survey.getIntent(), shadowOf(survey).getResultCode(),
                shadowOf(survey).getResultIntent());
        // Lets the list handle the result, which is where a rater can appear after the confirm.
        AppHost.settle(main, 300);
        return confirm;
    }

    /**
     * Gives -1 while the database cannot be read, so the polling wait keeps going instead of
     * failing.
     */
    private static int responseCount(DatabaseHelper db) {
        try {
            return db.getSurveyList().get(0).getSurveyResponseList().size();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Depth-first search for the first shown ListView whose visible text includes the survey
     * title; returns null when none is found, which the wait polls on.
     */
    private static ListView listShowing(View view) {
        if (view instanceof ListView && view.isShown() && AppHost.visibleTexts(view).contains(SURVEY)) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listShowing(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
