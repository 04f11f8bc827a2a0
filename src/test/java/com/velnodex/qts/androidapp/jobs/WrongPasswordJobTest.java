/*
 * Logs in to the test sync server with a bad password and waits up to 10000 for an alert. It then
 * checks three things: the alert's texts, that no current user was stored, and that the log-in
 * screen is still shown.
 */
package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.SyncServer;
import com.velnodex.qts.androidapp.data.DatabaseHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Log in with a wrong password: the server answers 0, a dialog says so and no user is stored. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WrongPasswordJobTest {

    @Test
    public void wrongPasswordShowsADialogAndStoresNoUser() throws Exception {
        Activity main = SyncJobs.logIn(SyncServer.address(), "surveyor", "wrong");
        // The condition polls alertTexts until it returns a list. The activity that waitFor
        // returns replaces main for the rest of the test.
        main = AppHost.waitFor(main, "a dialog", () -> SyncJobs.alertTexts() != null, 10000);

        List<String> texts = SyncJobs.alertTexts();
        // The whole list is the failure message, so a mismatch prints every text the dialog
        // showed.
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.result_code_description_login_fail)));
        // The database is read through the activity that waitFor returned.
        assertNull(DatabaseHelper.getInstance(main).getCurrentUser());
        assertTrue("still on the log-in screen", main.findViewById(R.id.password).isShown());
    }
}
