/*
 * Logs an outdated account in on a phone-sized screen, and the server answers with the
 * unsupported-version result. A dialog naming that result must then appear. Its positive button
 * must start a view intent for the app's store page, while the dialog and the log-in form both
 * stay on screen.
 */
package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.SyncServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** A log-in that the server answers with 14 (version unsupported) prompts for the store update. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UpgradeJobTest {

    @Test
    public void anUnsupportedVersionPromptsAnUpdateFromTheStore() throws Exception {
        String server = SyncServer.address();
        Activity main = OtherJobs.launch();
        main = OtherJobs.typeLogIn(main, server, "outdated", "outdated123");

        // Waits up to ten seconds for a dialog and takes it as the upgrade prompt.
        AlertDialog upgrade = (AlertDialog) OtherJobs.waitForDialog(main, null, 10000);
        List<String> texts = AppHost.visibleTexts(upgrade.getWindow().getDecorView());
        // The message is compared with the app's own string resource, so a change of wording in
        // the resources does not break the test.
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.result_code_description_unsupported_version)));

        upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The store is not opened here; the application shadow only records the intent, so its
        // action and data can be checked.
        Intent store = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.velnodex.qts.androidapp", store.getDataString());
        // the prompt stays until the app is updated
        assertTrue(upgrade.isShowing());
        // The log-in form's server field is still on screen behind the dialog.
        assertTrue(main.findViewById(R.id.login_fragment_server).isShown());
    }
}
