/*
 * Walks the launch screen's demo flow against the shared stub server, taking each row of
 * CATEGORIES in turn. For each row it opens the demo, picks the category, and waits until the app
 * has logged in as that row's user and synced the expected number of surveys. It then opens the
 * surveys and presses back. After back it expects the launch screen, no current user name and no
 * stored surveys, so the next row starts from a logged-out state.
 */
package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.SyncServer;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.CurrentUser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Each demo category logs in as its demo user, shows its surveys, and back leaves the demo. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DemoJobTest {

    /** Category button, its demo user (stubs/server/data/users.txt), a survey of it, its count. */
    private static final Object[][] CATEGORIES = {
            {R.id.btnLead, "demo.lead@survey.example", "Phone - one-time check-in", 2},
            {R.id.btnFeadBack, "demo.feedback@survey.example", "Phone - skip logic", 2},
            {R.id.btnResearch, "demo.research@survey.example", "Phone - all question types", 2},
            {R.id.btnAuditAndInspection, "demo.audit@survey.example", "Phone - all question types", 2},
            {R.id.btnAssessment, "demo.assessment@survey.example", "Phone - skip logic", 2},
            {R.id.btnOther, "demo.other@survey.example", "Phone - draft", 6},
    };

    @Test
    public void everyDemoCategoryShowsItsSurveysUntilBackLeavesTheDemo() throws Exception {
        // The server runs before launch, and storeServer puts its address on the launch screen
        // before any demo button is used.
        String server = SyncServer.address();
        Activity main = OtherJobs.launch();
        // Each helper returns the activity in front afterwards, which may be a new one, so main is
        // reassigned every time.
        main = OtherJobs.storeServer(main, server, "visitor", "visitor1");
        DatabaseHelper db = DatabaseHelper.getInstance(main);

        for (Object[] category : CATEGORIES) {
            main.findViewById(R.id.view_demo_button).performClick();
            // Views are looked up on the activity that waitForView returns.
            main = OtherJobs.waitForView(main, (Integer) category[0]);
            main.findViewById((Integer) category[0]).performClick();
            main = OtherJobs.waitForView(main, R.id.btnLaunchSampleSurveys);
            Button launch = main.findViewById(R.id.btnLaunchSampleSurveys);
            String go = main.getString(R.string.go_to_my_sample_surveys_button_title);
            int count = (Integer) category[3];
            // The launch button shows its go-to-surveys title, and the survey count matches the
            // row, only once the demo log-in and sync have finished. The wait allows 20 seconds
            // for this.
            main = AppHost.waitFor(main, category[1] + "'s surveys",
                    () -> go.contentEquals(launch.getText()) && OtherJobs.surveyCount(db) == count, 20000);
            // The current user differs per row, so each category logs in afresh.
            assertEquals(category[1], db.getCurrentUser().getUsername());

            launch.performClick();
            main = AppHost.settle(main, 500);
            main = OtherJobs.waitForText(main, (String) category[2]);
            // The demo page container is hidden once the survey list shows.
            assertEquals(View.GONE, main.findViewById(R.id.demoPageContainer).getVisibility());
            List<String> texts = AppHost.visibleTexts(main.getWindow().getDecorView());
            assertTrue(texts.toString(), texts.contains(category[2]));

            OtherJobs.pressBack(main);
            // This is a final copy of main for the lambda, since main is reassigned.
            Activity front = main;
            main = AppHost.waitFor(main, "the launch screen",
                    () -> front.findViewById(R.id.view_demo_button) != null
                            && front.findViewById(R.id.view_demo_button).isShown(), 10000);
            CurrentUser user = db.getCurrentUser();
            // Having no current user, or a user with no name, both count as logged out.
            assertNull(user == null ? null : user.getUsername());
            assertEquals(0, OtherJobs.surveyCount(db));
        }
    }
}
