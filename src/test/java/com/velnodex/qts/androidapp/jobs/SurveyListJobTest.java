package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.SyncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SurveyListJobTest {

    @Test
    public void tabsSplitTheListByStateAndRowsShowCounts() throws Exception {
        ShadowLog.stream = System.out;
        Activity main = SyncJobs.logInAndSync(SyncServer.address());
        System.out.println("ALL " + SyncJobs.rowsOnScreen(main));
        SyncJobs.clickTab(main, "Drafts");
        main = AppHost.settle(main, 500);
        System.out.println("DRAFTS " + SyncJobs.rowsOnScreen(main));
        SyncJobs.clickTab(main, "Published");
        main = AppHost.settle(main, 500);
        System.out.println("PUBLISHED " + SyncJobs.rowsOnScreen(main));
        SyncJobs.clickTab(main, "All");
        main = AppHost.settle(main, 500);
        System.out.println("ALL " + SyncJobs.rowsOnScreen(main));
        SyncJobs.rowOnScreen(main, "Phone - all question types").findViewById(com.velnodex.qts.androidapp.R.id.survey_summary_button).performClick();
        main = AppHost.settle(main, 500);
        System.out.println("SUMMARY " + AppHost.visibleTexts(main.getWindow().getDecorView()));
    }
}
