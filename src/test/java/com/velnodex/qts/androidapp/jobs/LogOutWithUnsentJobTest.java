/*
 * Logs in and syncs, then saves a completed response to survey 102 while the shadow reports no
 * active network. The test waits until the database counts one unsent response. It then taps
 * log-out in the settings, reads the alert texts, presses the positive button, and checks that the
 * user, the response and the surveys all remain.
 */
package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.SyncServer;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.Responses;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Log out from the settings while a response is unsent: only a warning, and nothing is cleared. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LogOutWithUnsentJobTest {

    @Test
    public void logOutWithAnUnsentResponseOnlyWarns() throws Exception {
        Activity main = SyncJobs.logInAndSync(SyncServer.address());
        DatabaseHelper db = DatabaseHelper.getInstance(main);
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info keeps the saved response from being uploaded, so the
        // survey's unsent count can reach 1 and stay there.
        shadowOf(network).setActiveNetworkInfo(null);
        Responses responses = new Responses(main, db.getSurvey(102));
        // Element 1 is answered and marked seen before the responses are saved with status
        // COMPLETE.
        responses.setResponse(1, "Yes");
        responses.addSeenElementPos(1);
        responses.saveResponsesToDB(SurveyResponse.SurveyCompletionStatus.COMPLETE);
        main = AppHost.waitFor(main, "an unsent response", () -> SyncJobs.survey(db, 102).getUnsent() == 1, 10000);

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        main = OtherJobs.waitForView(main, R.id.settings_logout_button);
        main.findViewById(R.id.settings_logout_button).performClick();
        // previous is null, so any shown dialog that isn't a progress dialog ends the wait.
        OtherJobs.waitForDialog(main, null, 10000);
        List<String> texts = SyncJobs.alertTexts();
        assertTrue(String.valueOf(texts), texts.contains(main.getString(R.string.dialog_message_unsent_responses)));
        // Even after the positive button, the asserts below expect nothing cleared: the user is
        // still "surveyor", survey 102 has one response and four surveys remain.
        SyncJobs.clickAlertButton(AlertDialog.BUTTON_POSITIVE);
        main = AppHost.settle(main, 500);

        assertEquals("surveyor", db.getCurrentUser().getUsername());
        assertEquals(1, db.getSurveyResponseList(102).size());
        assertEquals(4, SyncJobs.surveys(db).size());
    }
}
