/*
 * A job test that starts its own stub server over a temporary copy of the server data and syncs
 * once. It then edits the copied files: the user's list drops survey 103, survey 101 gets an
 * escaped new name and a newer lastmodified, and survey 102 gets a new name with its date left
 * unchanged. A pull-to-refresh syncs against the changed files, and the test checks the database
 * and the visible texts.
 */
package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.data.DatabaseHelper;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Pull-to-refresh after the server's list changed: a survey the server no longer lists is removed,
 * one with a newer lastmodified is fetched again (its new name, with XML-escaped characters, comes
 * out as meant), and one whose lastmodified did not change is not fetched again.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ServerChangesJobTest {

    @Test
    public void pullToRefreshFollowsTheServersList() throws Exception {
        // The edits below go to this copy and not to the stub's own data folder.
        File data = SyncJobs.copyOfServerData();
        Activity main = SyncJobs.logInAndSync(SyncJobs.serverOver(data));
        DatabaseHelper db = DatabaseHelper.getInstance(main);

        // The last field of the surveyor's line lists the survey ids; removing 103 takes that
        // survey off the list the server returns.
        SyncJobs.edit(new File(data, "users.txt"), "surveyor|surveyor123|3|true|101,102,103,104",
                "surveyor|surveyor123|3|true|101,102,104");
        // edit replaces text literally and changes nothing when the text is absent, so these
        // strings must match the files exactly.
        SyncJobs.edit(new File(data, "surveys/101-phone-all-types.xml"),
                "name=\"Phone - all question types\" state=\"1\" orientation=\"1\" lastmodified=\"1700000000000\"",
                "name=\"Fish &amp; Chips &lt;&quot;new&quot;&gt; &apos;menu&apos;\" state=\"1\" orientation=\"1\""
                        + " lastmodified=\"1700000100000\"");
        // Only the name changes here; lastmodified stays the same, so the new name should never
        // reach the app.
        SyncJobs.edit(new File(data, "surveys/102-phone-skip-logic.xml"), "name=\"Phone - skip logic\"",
                "name=\"Renamed without a newer date\"");

        SyncJobs.pullToRefresh(main);
        // A count of three shows that 103 has been removed; the refetch of 101 may still be
        // running, so the end of the sync is awaited as well.
        main = AppHost.waitFor(main, "three surveys", () -> SyncJobs.surveys(db).size() == 3, 20000);
        main = SyncJobs.waitForSyncEnd(main);

        assertNull(SyncJobs.survey(db, 103));
        // The entities in the file's name attribute come back decoded in the stored name.
        assertEquals("Fish & Chips <\"new\"> 'menu'", SyncJobs.survey(db, 101).getName());
        assertEquals(1700000100000L, SyncJobs.survey(db, 101).getLastModified());
        // The old name stays because 102's unchanged lastmodified keeps it from being fetched
        // again.
        assertEquals("Phone - skip logic", SyncJobs.survey(db, 102).getName());
        List<String> texts = AppHost.visibleTexts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Fish & Chips <\"new\"> 'menu'"));
    }
}
