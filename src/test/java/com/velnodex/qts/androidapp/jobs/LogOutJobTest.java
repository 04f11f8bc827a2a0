/*
 * Logs in and syncs, then waits until the user's image files are on disk. It then logs out through
 * the menu and checks the database, the user's folder, the kept server and the log-in screen.
 * Last, it logs in again from that same screen and checks that a fresh sync refills the list.
 */
package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.SyncServer;
import com.velnodex.qts.androidapp.data.DatabaseHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Log out from the survey list's menu: the user, the surveys and the user's files are gone at
 * once, the server setting stays, and the log-in screen is shown.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LogOutJobTest {

    @Test
    public void logOutClearsTheUserAndShowsTheLogInScreen() throws Exception {
        String server = SyncServer.address();
        Activity main = SyncJobs.logInAndSync(server);
        DatabaseHelper db = DatabaseHelper.getInstance(main);
        File userFiles = new File(main.getFilesDir(), "surveyor");
        File images = new File(userFiles, "f101/images");
        // Waiting for all seven images first means the folder exists before log-out. The later
        // exists() check then shows that log-out removed it. list() is null while the folder is
        // missing.
        main = AppHost.waitFor(main, "the images", () -> images.list() != null && images.list().length == 7, 10000);

        shadowOf(main).clickMenuItem(R.id.menu_login);
        // The screen is settled first, then the wait runs until the password field is shown.
        main = OtherJobs.waitForView(AppHost.settle(main, 500), R.id.password);

        assertNull(db.getCurrentUser());
        assertEquals(0, SyncJobs.surveys(db).size());
        assertFalse(userFiles.exists());
        assertEquals(server, db.getSystemProperties().getSyncUrl());
        EditText password = main.findViewById(R.id.password);
        assertTrue("log-in screen", password.isShown());

        ((EditText) main.findViewById(R.id.username)).setText("surveyor");
        password.setText("surveyor123");
        // This is the same menu item that logged out above; on the log-in screen it submits the
        // credentials.
        shadowOf(main).clickMenuItem(R.id.menu_login);
        AppHost.waitFor(main, "four surveys again", () -> SyncJobs.surveys(db).size() == 4, 20000);
    }
}
