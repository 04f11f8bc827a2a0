/*
 * Logs in, records how many uploads and heartbeats the stub server already holds for survey 103,
 * and then takes the survey. Every later check looks only past those baselines. The survey is
 * answered, submitted and closed by hand. Then the test waits until one new upload and exactly the
 * heartbeats "1" then "2" appear, and checks the uploaded answers.
 */
package com.velnodex.qts.androidapp.jobs;

import static com.velnodex.qts.androidapp.jobs.PhoneJobs.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Take the one-time survey 103, which has heartbeats on: opening it tells the server the surveyor
 * is in the survey (type 1), the submit uploads the response and closes the survey instead of
 * starting it again, and closing tells the server the surveyor left it (type 2).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneOneTimeSurveyJobTest {

    @Test
    public void oneResponseThenTheSurveyClosesWithHeartbeats() throws Exception {
        Activity main = PhoneJobs.logIn();
        // The stub server may already hold entries from earlier runs. For example, with 2 old
        // uploads, get(2) at the end is the new one.
        int uploads = PhoneJobs.uploads(103).size();
        int beats = PhoneJobs.heartbeats(103).size();

        Activity s = PhoneJobs.scrollToEnd(PhoneJobs.open(main, 103));
        // beats(beats) returns only the new entries, so equality with ["1"] means exactly one new
        // heartbeat, of type 1.
        s = AppHost.waitFor(s, "the heartbeat on opening", () -> beats(beats).equals(Arrays.asList("1")), 10000);
        List<String> texts = AppHost.visibleTexts(s.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Checked in"));

        ((EditText) view(s, 1, R.id.answer_area)).setText("Bob");
        PhoneJobs.clickText(PhoneJobs.element(s, 3).getView(), "YES");
        s = PhoneJobs.submit(s);
        assertTrue("a one-time survey closes after its response", s.isFinishing());
        // The survey activity is already finishing, so close does Android's part: pause, stop and
        // destroy. The heartbeat of type 2 is expected after this.
        PhoneJobs.close(s);

        AppHost.waitFor(main, "the upload and the heartbeat on closing",
                () -> count() > uploads && beats(beats).equals(Arrays.asList("1", "2")), 15000);
        String upload = PhoneJobs.uploads(103).get(uploads);
        // The upload must hold the typed name and the value 1 at position 3 for the YES answer.
        assertTrue(upload, upload.contains(">Bob</response>") && upload.contains("position=\"3\">1</response>"));
    }

    /**
     * The entries after from come from a sublist. If reading fails, or from exceeds the size, the
     * catch returns null, which never equals an expected list, so the wait keeps polling.
     */
    private static List<String> beats(int from) {
        try {
            List<String> all = PhoneJobs.heartbeats(103);
            return all.subList(from, all.size());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * -1 on failure can never exceed the non-negative baseline, so a failed read never ends the
     * wait.
     */
    private static int count() {
        try {
            return PhoneJobs.uploads(103).size();
        } catch (Exception e) {
            return -1;
        }
    }
}
