/*
 * A job test that checks the three tabs of the survey list after a log-in and sync. It reads each
 * page through SyncJobs.rowsOnScreen, which gives every visible row as the list of texts it shows.
 * Row order and the number of texts per row differ between tabs. Published rows are checked for
 * zero counts because nothing has been answered yet.
 */
package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.SyncServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The survey list's tabs: All shows every survey, Drafts the draft only (without counts),
 * Published the published ones with their completed/sent/unsent counts.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SurveyListJobTest {

    /**
     * These are the texts a published row shows at indices 2 to 4 when its survey has no
     * responses.
     */
    private static final List<String> NO_RESPONSES = Arrays.asList("0 completed", "0 sent", "0 unsent");

    @Test
    public void tabsSplitTheListByStateAndRowsShowTheCounts() throws Exception {
        Activity main = SyncJobs.logInAndSync(SyncServer.address());
        // newest first
        assertEquals(Arrays.asList("Phone - one-time check-in", "Phone - skip logic", "Phone - draft",
                "Phone - all question types"), titles(main));

        // clickTab idles the main looper for one second so that the pager's scroll finishes.
        SyncJobs.clickTab(main, "Drafts");
        // The lambda needs an effectively final activity, so the current one is copied into
        // listed.
        Activity listed = main;
        // rowsOnScreen reads only the fragment whose surveyState argument equals the pager's
        // current item minus one, so the wait ends once that tab's list has rows.
        main = AppHost.waitFor(main, "the drafts' rows", () -> !SyncJobs.rowsOnScreen(listed).isEmpty(), 10000);
        List<List<String>> drafts = SyncJobs.rowsOnScreen(main);
        assertEquals(1, drafts.size());
        assertEquals("Phone - draft", drafts.get(0).get(0));
        assertEquals(2, drafts.get(0).size()); // title and date, no counts

        SyncJobs.clickTab(main, "Published");
        main = AppHost.waitFor(main, "the published rows", () -> !SyncJobs.rowsOnScreen(listed).isEmpty(), 10000);
        // The Published tab keeps the same newest-first order as All, with the draft left out.
        assertEquals(Arrays.asList("Phone - one-time check-in", "Phone - skip logic", "Phone - all question types"),
                titles(main));
        for (List<String> row : SyncJobs.rowsOnScreen(main)) {
            // subList(2, 5) takes indices 2, 3 and 4, which follow the title at 0 and the text at
            // 1.
            assertEquals(NO_RESPONSES, row.subList(2, 5));
        }
    }

    /**
     * Collects the first text of each visible row, which is the title; only rows the ListView has
     * laid out are included.
     */
    private static List<String> titles(Activity main) {
        List<String> titles = new ArrayList<>();
        for (List<String> row : SyncJobs.rowsOnScreen(main)) {
            titles.add(row.get(0));
        }
        return titles;
    }
}
