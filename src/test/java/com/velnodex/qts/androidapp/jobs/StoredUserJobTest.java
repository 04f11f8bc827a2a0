/*
 * A job test that starts the application without an activity and waits until
 * SurveyManager.INSTANCE is set. It then writes sync settings and a current user straight into the
 * database. After that it launches the app, which must open on the survey list rather than the
 * log-in screen. A sync with the stored credentials must then fill the list, and the plan is
 * checked last.
 */
package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.SyncServer;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.CurrentUser;
import com.velnodex.qts.androidapp.data.dao.SystemProperties;
import com.velnodex.qts.androidapp.managers.SurveyManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Start with the user an earlier run stored (name, password and server in the database, plan not
 * yet known): the app opens on the survey list, logs in with the stored credentials and syncs,
 * and the plan from the list reply is stored.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StoredUserJobTest {

    @Test
    public void startWithAStoredUserOpensTheListAndSyncs() throws Exception {
        String server = SyncServer.address();
        // The application starts first so that the database can be prepared before any activity
        // reads it.
        Application app = AppHost.startApplication(null);
        // The database is written only after SurveyManager.INSTANCE is set, which is what the
        // wait's label calls the app's background start.
        AppHost.waitFor(null, "the app's background start", () -> SurveyManager.INSTANCE != null, 10000);
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // Only the sync URL, user name and password are stored; the plan is never set here, so the
        // plan checked at the end must come from the sync.
        SystemProperties properties = new SystemProperties();
        properties.setSyncUrl(server);
        db.add(properties);
        CurrentUser user = new CurrentUser();
        user.setUsername("surveyor");
        user.setPassword("surveyor123");
        db.add(user);

        // The survey list pager being shown proves the app chose the list over the log-in screen.
        Activity main = OtherJobs.waitForView(AppHost.launch(null, 500), R.id.survey_list_pager);
        assertTrue("survey list", main.findViewById(R.id.survey_list_pager).isShown());
        // SyncJobs.surveys returns an empty list while the database throws, so the wait keeps
        // polling instead of failing.
        main = AppHost.waitFor(main, "four surveys", () -> SyncJobs.surveys(db).size() == 4, 20000);
        main = SyncJobs.waitForSyncEnd(main);

        List<String> texts = AppHost.visibleTexts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Phone - skip logic"));
        assertEquals(3, db.getCurrentUser().getPlan());
    }
}
