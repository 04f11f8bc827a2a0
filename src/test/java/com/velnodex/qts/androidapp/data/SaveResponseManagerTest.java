/*
 * Drives a SaveResponseManager against the app's database, using a survey parsed from the stub
 * server's XML. After each step it checks the stored rows and the survey's counters. Answers are
 * saved, changed and cleared, the response is named, and then it is submitted with the list of
 * questions seen. A later answer opens a second response, and deleteAllResponse removes that one
 * while the submitted one stays. Saves finish in the background, so their effects are polled
 * through waitFor, while the Completable and Observable calls are blocked on directly.
 */
package com.velnodex.qts.androidapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.Looper;

import com.facebook.soloader.SoLoader;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyElementResponse;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;
import com.velnodex.qts.androidapp.protocol.response.SurveyDetailResponse;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * A response's states while it is taken: auto-saved answers make a saved (state 4, incomplete)
 * response; a submit makes it state 1, complete, with only the questions seen; discarding deletes
 * it. The survey's counters follow.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SaveResponseManagerTest {

    /**
     * Every lookup and query below uses this id for the survey loaded from the XML file.
     */
    private static final int SURVEY_ID = 102;

    @Test
    public void savedThenSubmittedOrDiscarded() throws Exception {
        SoLoader.setInTestMode();
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        SurveyDetailResponse detail = new SurveyDetailResponse(app, "surveyor");
        try (InputStream xml = new FileInputStream("../stubs/server/data/surveys/102-phone-skip-logic.xml")) {
            detail.parseXmlData(xml);
        }
        // blockingAwait holds until the survey is stored, so the getSurvey on the next line finds
        // it. The second list passed in is empty.
        db.batchInsertSurveyList(Collections.singletonList(detail), Collections.<Survey>emptyList()).blockingAwait();
        Survey survey = db.getSurvey(SURVEY_ID);

        // Answers as they are given: the first creates the saved response.
        SaveResponseManager manager = new SaveResponseManager(app, survey);
        Location here = new Location("gps");
        here.setLatitude(43.65322612);
        here.setLongitude(-79.38318437);
        manager.saveResponse(1, "2", 1700000500000L, here);
        manager.saveResponse(4, "2", 1700000500000L, here);
        manager.saveResponse(5, "example.org", 1700000500000L, here);
        // A second save of element 5 replaces its value rather than adding a row, as the expected
        // map shows.
        manager.saveResponse(5, "example.net", 1700000500000L, here);
        // values sorts by element id in a TreeMap, so the string comparison does not depend on the
        // order of the rows.
        waitFor("the saved answers", () -> values(db).equals("{1=2, 4=2, 5=example.net}"));
        // A cleared answer keeps its row, empty.
        manager.removeResponse(4);
        // removeResponse keeps element 4's row with an empty value rather than deleting it, hence
        // "4=".
        waitFor("the cleared answer", () -> values(db).equals("{1=2, 4=, 5=example.net}"));
        SurveyResponse saved = only(db);
        assertEquals(4, saved.getState());
        assertEquals(SurveyResponse.SurveyCompletionStatus.INCOMPLETE.getValue(), saved.getCompletionStatus());
        assertEquals(1700000500000L, saved.getDateStarted());
        // The coordinates come back to six decimals, so 43.65322612 is read as 43.653226, and the
        // assertion allows no tolerance.
        assertEquals(43.653226, saved.getLatitude(), 0);
        assertEquals(-79.383184, saved.getLongitude(), 0);
        // The single saved response shows on the survey as one unfinished.
        assertEquals(1, db.getSurvey(SURVEY_ID).getUnfinish());

        manager.updateResponseName("Lobby").blockingAwait();
        assertEquals("Lobby", only(db).getSavedName());

        // Submit having seen 1, 4 and 6: 5 goes, 6 gets a blank answer.
        int id = manager.completeSavedResponse(new ArrayList<>(Arrays.asList(1, 4, 6)), here).blockingFirst();
        SurveyResponse submitted = only(db);
        // The submit turns the saved row into the complete one. The id stays the same, and only
        // still finds exactly one row.
        assertEquals(saved.getId(), id);
        assertEquals(1, submitted.getState());
        assertEquals(SurveyResponse.SurveyCompletionStatus.COMPLETE.getValue(), submitted.getCompletionStatus());
        // Element 5 was answered but is not in the seen list, so its row goes. Element 6 was seen
        // but never answered, so it gets an empty one.
        assertEquals("{1=2, 4=, 6=}", values(db));
        Survey counted = db.getSurvey(SURVEY_ID);
        // The response moves from unfinished to completed and is counted as unsent.
        assertEquals(0, counted.getUnfinish());
        assertEquals(1, counted.getCompleted());
        assertEquals(1, counted.getUnsent());

        // The next respondent's answer starts a new saved response; discarding deletes it.
        manager.saveResponse(1, "1", 1700000900000L, null);
        // After a submit, the next saveResponse starts a new response rather than reopening the
        // submitted one.
        waitFor("a second response", () -> db.getSurveyResponseList(SURVEY_ID).size() == 2);
        assertEquals(1, db.getSurvey(SURVEY_ID).getUnfinish());
        manager.deleteAllResponse().blockingAwait();
        // Only the unfinished response is deleted; the submitted one stays.
        assertEquals(1, db.getSurveyResponseList(SURVEY_ID).size());
        assertTrue(db.getUnfinishedSurveyResponseBySurveyID(SURVEY_ID).isEmpty());
        assertEquals(0, db.getSurvey(SURVEY_ID).getUnfinish());
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    /** The answers are written one at a time in the background; the main looper hears of each. */
    private static void waitFor(String what, Check check) throws Exception {
        // Up to 200 rounds of idling, each followed by a 25 ms sleep, before the wait fails.
        for (int i = 0; i < 200; i++) {
            // Idling the main looper runs the callbacks that the background writes posted, so the
            // check sees their effect.
            shadowOf(Looper.getMainLooper()).idle();
            if (check.holds()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    private static SurveyResponse only(DatabaseHelper db) throws Exception {
        List<SurveyResponse> rows = db.getSurveyResponseList(SURVEY_ID);
        // Fails unless the survey has exactly one response.
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    /** Element id = value of the answers of the survey's first response. */
    private static String values(DatabaseHelper db) throws Exception {
        Map<Integer, String> values = new TreeMap<>();
        List<SurveyResponse> rows = db.getSurveyResponseList(SURVEY_ID);
        // With no response yet, an empty string is returned, so a waitFor check keeps polling
        // instead of throwing.
        if (rows.isEmpty()) {
            return "";
        }
        // Only the first row is read. Callers use this while a single response exists.
        for (SurveyElementResponse answer : rows.get(0).getSurveyElementResponseList()) {
            values.put(answer.getQuestionForResponse().getSurveyElementId(), answer.getValue());
        }
        return values.toString();
    }
}
