package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.DatabaseHelper;

import java.io.File;
import java.time.Duration;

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
public class ServerChangesJobTest {

    @Test
    public void pullToRefreshFollowsTheServersList() throws Exception {
        ShadowLog.stream = System.out;
        File data = SyncJobs.copyOfServerData();
        Activity main = SyncJobs.logInAndSync(SyncJobs.serverOver(data));
        DatabaseHelper db = DatabaseHelper.getInstance(main);

        SyncJobs.edit(new File(data, "users.txt"), "surveyor|surveyor123|3|true|101,102,103,104",
                "surveyor|surveyor123|3|true|101,102,104");
        SyncJobs.edit(new File(data, "surveys/101-phone-all-types.xml"),
                "name=\"Phone - all question types\" state=\"1\" orientation=\"1\" lastmodified=\"1700000000000\"",
                "name=\"Fish &amp; Chips &lt;&quot;new&quot;&gt; &apos;menu&apos;\" state=\"1\" orientation=\"1\" lastmodified=\"1700000100000\"");
        SyncJobs.edit(new File(data, "surveys/102-phone-skip-logic.xml"), "name=\"Phone - skip logic\"",
                "name=\"Renamed without a newer date\"");

        SyncJobs.pullToRefresh(main);
        main = AppHost.waitFor(main, "three surveys", () -> SyncJobs.surveys(db).size() == 3, 20000);
        main = SyncJobs.waitForSyncEnd(main);
        System.out.println("S101 " + SyncJobs.survey(db, 101).getName() + " " + SyncJobs.survey(db, 101).getLastModified());
        System.out.println("S102 " + SyncJobs.survey(db, 102).getName());
        System.out.println("S103 " + SyncJobs.survey(db, 103));
        System.out.println("TEXTS " + AppHost.visibleTexts(main.getWindow().getDecorView()));
    }
}
