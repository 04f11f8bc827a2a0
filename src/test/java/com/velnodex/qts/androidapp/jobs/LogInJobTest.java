package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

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

/** Log in from the launch screen, with the server field set to the stub, and sync. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LogInJobTest {

    @Test
    public void logInDownloadsTheUsersSurveysIntoTheList() throws Exception {
        String server = SyncServer.address();
        Activity main = AppHost.launch(null, 1000);
        main.findViewById(R.id.login_button).performClick();
        main = AppHost.settle(main, 300);

        EditText password = main.findViewById(R.id.password);
        for (int i = 0; i < 5; i++) {
            password.performClick();
        }
        ((EditText) main.findViewById(R.id.login_fragment_server)).setText(server);
        ((EditText) main.findViewById(R.id.username)).setText("surveyor");
        password.setText("surveyor123");
        shadowOf(main).clickMenuItem(R.id.menu_login);

        DatabaseHelper db = DatabaseHelper.getInstance(main);
        main = AppHost.waitFor(main, "four surveys", () -> count(db) == 4, 20000);
        main = AppHost.settle(main, 1000);
        List<String> texts = AppHost.visibleTexts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Phone - all question types"));
        assertEquals("surveyor", db.getCurrentUser().getUsername());
        assertEquals(server, db.getSystemProperties().getSyncUrl());
    }

    private static int count(DatabaseHelper db) {
        try {
            return db.getSurveyList().size();
        } catch (Exception e) {
            return -1;
        }
    }
}
