/*
 * A job test that logs in, fixes the device id in the secure settings, opens settings from the
 * menu and walks through each part in turn. It checks the account texts, copies the device id with
 * a long press, opens the terms page and goes back, uses the guarded delete dialog, and ends with
 * log-out. Each step builds on what the one before it left. The delete empties the surveys before
 * log-out, and the delete dialog is handed to the wait for the log-out dialog.
 */
package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.SyncServer;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.CurrentUser;
import com.velnodex.qts.androidapp.launch.LoginFragment;

import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings from the survey list: user, server, device id, version, terms, delete, log out. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsJobTest {

    @Test
    public void settingsShowTheAccountDeleteResponsesAndLogOut() throws Exception {
        String server = SyncServer.address();
        Activity main = OtherJobs.launch();
        main = OtherJobs.logIn(main, server, "surveyor", "surveyor123", 4);
        // The id is written after log-in and before settings open, so the settings screen shows
        // this value.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // The test waits for the version field as the sign that the settings screen is laid out.
        main = OtherJobs.waitForView(main, R.id.versionNumber);
        assertEquals("surveyor", text(main, R.id.username));
        assertEquals(server, text(main, R.id.server));
        assertEquals("device-42", text(main, R.id.deviceId));
        // The expected version comes from the package manager, so the check follows whatever
        // version the build sets.
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertNotNull(version);
        assertEquals(version, text(main, R.id.versionNumber));

        // A long press on the device id copies it; the text is in the first item of the primary
        // clip.
        main.findViewById(R.id.deviceId).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("device-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        main.findViewById(R.id.termOfUse).performClick();
        main = OtherJobs.waitForView(main, R.id.web_view);
        WebView terms = main.findViewById(R.id.web_view);
        // The terms open in an in-app web view; its shadow records the last URL it was asked to
        // load.
        assertEquals("https://www.formvendor.example/terms-and-conditions", shadowOf(terms).getLastLoadedUrl());
        // android.R.id.home is the toolbar's up action; after it the web view must be gone from
        // the activity.
        shadowOf(main).clickMenuItem(android.R.id.home);
        main = AppHost.settle(main, 300);
        assertNull(main.findViewById(R.id.web_view));

        // delete: OK only once the box is ticked; then every survey is gone
        main.findViewById(R.id.deleteButton).performClick();
        // getLatestDialog returns the most recently created dialog, which here is the delete
        // confirmation.
        AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = delete.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        ((CheckBox) delete.findViewById(R.id.checkbox)).setChecked(true);
        assertTrue(ok.isEnabled());
        ok.performClick();
        main = AppHost.settle(main, 300);
        DatabaseHelper db = DatabaseHelper.getInstance(main);
        // The count is read from the same database helper the app uses; zero means the survey
        // table is empty.
        assertEquals(0, OtherJobs.surveyCount(db));
        assertEquals(main.getString(R.string.settings_deleted_responses), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.settings_logout_button).performClick();
        // The log-out confirmation is a support-library AlertDialog, a different class from the
        // framework one used for delete; both share the BUTTON_POSITIVE value from
        // DialogInterface.
        android.support.v7.app.AlertDialog logout = (android.support.v7.app.AlertDialog) OtherJobs.waitForDialog(main, delete, 5000);
        logout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        main = AppHost.settle(main, 500);
        // The log-in screen is looked up by the fragment tag LoginFrag and must be both a
        // LoginFragment and visible.
        Fragment login = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("LoginFrag");
        assertTrue(login instanceof LoginFragment && login.isVisible());
        // Both a missing current user and one with no name give null here, so either outcome
        // passes.
        CurrentUser user = db.getCurrentUser();
        assertNull(user == null ? null : user.getUsername());
    }

    /**
     * Casts the view to TextView, so an id of another view type throws ClassCastException and an
     * id that is not on screen throws NullPointerException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
