/*
 * A job test that logs in and syncs, then opens the summary of the first survey from its row. It
 * checks which filter fields are shown, types two values with XML-special characters and leaves
 * with the up action. It then saves a completed response through Responses and waits for it to be
 * sent. The stored upload must carry both values as escaped metadatum elements, the first field
 * under id 1 and the second under id 2.
 */
package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.SyncServer;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.Responses;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The summary of a published survey: its response filters, typed and saved on leaving, are sent
 * as metadata with the next response.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SummaryJobTest {

    @Test
    public void responseFiltersTypedInTheSummaryGoIntoTheNextUpload() throws Exception {
        Activity main = SyncJobs.logInAndSync(SyncServer.address());
        // rowOnScreen matches the exact title and throws an AssertionError that lists the rows
        // when none matches.
        SyncJobs.rowOnScreen(main, "Phone - all question types").findViewById(R.id.survey_summary_button).performClick();
        main = OtherJobs.waitForView(main, R.id.filter1);

        // The texts come from the root view of the filters' window; the one right after the
        // Downloaded by label must be the user who synced.
        List<String> summary = AppHost.visibleTexts(main.findViewById(R.id.summary_response_filters).getRootView());
        assertEquals("surveyor", summary.get(summary.indexOf("Downloaded by") + 1));
        MaterialEditText location = main.findViewById(R.id.filter1);
        MaterialEditText event = main.findViewById(R.id.filter2);
        assertEquals("Location", location.getFloatingLabelText().toString());
        assertEquals("Event", event.getFloatingLabelText().toString());
        assertTrue(location.isShown());
        // The third filter field exists in the layout but is not shown.
        assertFalse(main.findViewById(R.id.filter3).isShown());
        // Both values contain characters that XML escapes, so the upload check also covers
        // escaping in metadata.
        location.setText("Hall & <B>");
        event.setText("Day \"one\"");
        // The values are saved when the summary is left, so the response below is saved only after
        // returning to the list.
        shadowOf(main).clickMenuItem(android.R.id.home);
        main = AppHost.settle(main, 300);
        assertTrue("back on the list", main.findViewById(R.id.filter1) == null);

        DatabaseHelper db = DatabaseHelper.getInstance(main);
        Responses responses = new Responses(main, db.getSurvey(101));
        responses.setResponse(2, "Summary job");
        responses.addSeenElementPos(2);
        responses.saveResponsesToDB(SurveyResponse.SurveyCompletionStatus.COMPLETE);
        // No send is triggered from the menu; the wait alone covers the upload that follows the
        // save while online.
        main = AppHost.waitFor(main, "the upload", () -> SyncJobs.survey(db, 101).getSent() == 1, 20000);

        String upload = SyncJobs.uploadContaining("Summary job");
        assertTrue(upload, upload.contains("<metadatum id=\"1\">Hall &amp; &lt;B&gt;</metadatum>"));
        assertTrue(upload, upload.contains("<metadatum id=\"2\">Day &quot;one&quot;</metadatum>"));
    }
}
