/*
 * Logs in against the stub server, then checks what that leaves behind: the surveys in the
 * database, the survey list on screen, and the stored user and sync URL. The waits come first so
 * that every assertion reads the state after the download has finished.
 */
package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.SyncServer;
import com.velnodex.qts.androidapp.data.DatabaseHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Log in from the launch screen, with the server field set to the stub, and sync. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LogInJobTest {

    @Test
    public void logInDownloadsTheUsersSurveysIntoTheList() throws Exception {
        String server = SyncServer.address();
        Activity main = SyncJobs.logIn(server, "surveyor", "surveyor123");

        DatabaseHelper db = DatabaseHelper.getInstance(main);
        // count gives -1 while the survey list can't be read, so the wait keeps polling instead of
        // failing. The returned activity is kept because later steps use it.
        main = AppHost.waitFor(main, "four surveys", () -> count(db) == 4, 20000);
        main = OtherJobs.waitForText(main, "Phone - all question types");
        List<String> texts = AppHost.visibleTexts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Phone - all question types"));
        assertEquals("surveyor", db.getCurrentUser().getUsername());
        // The stored sync URL must equal the address passed to the log-in.
        assertEquals(server, db.getSystemProperties().getSyncUrl());
    }

    /**
     * A read that throws returns -1, which never equals an expected count.
     */
    private static int count(DatabaseHelper db) {
        try {
            return db.getSurveyList().size();
        } catch (Exception e) {
            return -1;
        }
    }
}
