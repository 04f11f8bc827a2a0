/*
 * Parses a fixed six-element survey with SurveyDetailResponse and stores it with
 * batchInsertSurveyList, then looks its elements up by position. One test checks
 * hasBasicSkipLogicForElement, which classifies an element as YES, SAME or NONE from its answers'
 * next element ids. The other checks getNextElementPositionWithResponseValue, which maps a
 * response to the position it leads to. store inserts only when survey 9201 is absent, so both
 * tests read one stored copy.
 */
package com.velnodex.qts.androidapp.utils;

import static com.velnodex.qts.androidapp.utils.BasicSkipLogicUtil.HasBSLStatus.NONE;
import static com.velnodex.qts.androidapp.utils.BasicSkipLogicUtil.HasBSLStatus.SAME;
import static com.velnodex.qts.androidapp.utils.BasicSkipLogicUtil.HasBSLStatus.YES;
import static com.velnodex.qts.androidapp.utils.BasicSkipLogicUtil.getNextElementPositionWithResponseValue;
import static com.velnodex.qts.androidapp.utils.BasicSkipLogicUtil.hasBasicSkipLogicForElement;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.facebook.soloader.SoLoader;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.protocol.response.SurveyDetailResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Basic skip logic: which answers branch, and where a response leads. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class BasicSkipLogicUtilTest {

    /**
     * The text of the "other" answer; a response that starts with this key matches that answer
     * even with text after it.
     */
    private static final String OTHER = "surveyelementsubtype.multichoice.other_answer_key";

    /** Six questions (next positions; 0 = end screen) stored as the sync stores a survey. */
    private static final String SURVEY = "<response><resultcode>8</resultcode>"
            + "<survey id=\"9201\" name=\"Rules\" state=\"1\" orientation=\"1\" lastmodified=\"1\" onetime=\"0\" surveylanguage=\"en\">"
            + "<element id=\"1\" type=\"1\" subtype=\"9\" position=\"1\"><description>Choice</description><answers>"
            + "<value id=\"1\" nextelementid=\"2\">A</value><value id=\"2\" nextelementid=\"4\">B</value>"
            + "<value id=\"3\" nextelementid=\"5\">" + OTHER + "</value></answers></element>"
            + "<element id=\"2\" type=\"1\" subtype=\"85\" position=\"2\"><description>Stars</description><answers>"
            + "<value id=\"1\" nextelementid=\"5\">1</value><value id=\"2\" nextelementid=\"5\">2</value></answers></element>"
            + "<element id=\"3\" type=\"1\" subtype=\"41\" position=\"3\"><description>Terms</description><answers>"
            + "<value id=\"1\" nextelementid=\"6\">Terms text</value><value id=\"2\" nextelementid=\"4\">Agree</value>"
            + "<value id=\"3\" nextelementid=\"4\">Disagree</value></answers></element>"
            + "<element id=\"4\" type=\"1\" subtype=\"86\" position=\"4\"><description>Faces</description><answers>"
            + "<value id=\"1\" nextelementid=\"5\">5</value><value id=\"2\" nextelementid=\"6\">4</value></answers></element>"
            + "<element id=\"5\" type=\"1\" subtype=\"2\" position=\"5\"><description>Text</description><answers>"
            + "<value id=\"1\" nextelementid=\"0\"/></answers></element>"
            + "<element id=\"6\" type=\"1\" subtype=\"2\" position=\"6\"><description>Last</description><answers>"
            + "<value id=\"1\" nextelementid=\"0\"/></answers></element>"
            + "<endscreen type=\"0\"><endscreentitle>Thanks</endscreentitle></endscreen>"
            + "</survey></response>";

    @Test
    public void answersThatLeadApartBranch() throws Exception {
        // Targets of the stored survey: element 1 goes to 2, 4 or 5, and element 2 always goes to
        // 5. Element 3's last two answers both go to 4, its next position. Element 4 goes to 5 or
        // 6, and elements 5 and 6 both go to 0.
        Survey survey = store();
        // Answers with different targets give YES.
        assertEquals(YES, hasBasicSkipLogicForElement(element(survey, 1)));
        // all answers skip ahead to one place
        assertEquals(SAME, hasBasicSkipLogicForElement(element(survey, 2)));
        // the terms text (first answer) does not count
        assertEquals(NONE, hasBasicSkipLogicForElement(element(survey, 3)));
        // 5 and 6 differ, so this element branches too.
        assertEquals(YES, hasBasicSkipLogicForElement(element(survey, 4)));
        // the end screen after a question that is not the last one skips the rest
        assertEquals(SAME, hasBasicSkipLogicForElement(element(survey, 5)));
        // The last element going to the end screen skips nothing, so NONE.
        assertEquals(NONE, hasBasicSkipLogicForElement(element(survey, 6)));
    }

    @Test
    public void aResponseLeadsToItsAnswersNextPosition() throws Exception {
        Survey survey = store();
        SurveyElement choice = element(survey, 1);
        // The response "2" is matched with answer id 2, which leads to position 4.
        assertEquals(4, getNextElementPositionWithResponseValue(choice, "2", YES));
        // The key followed by more text still matches the other answer, which leads to 5.
        assertEquals(5, getNextElementPositionWithResponseValue(choice, OTHER + "Radio", YES));
        // An empty response or an id with no answer gives -1.
        assertEquals(-1, getNextElementPositionWithResponseValue(choice, "", YES));
        assertEquals(-1, getNextElementPositionWithResponseValue(choice, "9", YES));
        // satisfaction answers are matched by their value, not their id
        assertEquals(6, getNextElementPositionWithResponseValue(element(survey, 4), "4", YES));
        // one target for all: the response does not matter
        assertEquals(5, getNextElementPositionWithResponseValue(element(survey, 2), "", SAME));
        // Element 5's single answer leads to 0, which is returned as the end-screen target.
        assertEquals(0, getNextElementPositionWithResponseValue(element(survey, 5), "", SAME));
    }

    /** Stores the survey as the sync does (once: the database outlives each test's application). */
    private static Survey store() throws Exception {
        SoLoader.setInTestMode();
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // Looked up by the id written in SURVEY.
        if (db.getSurvey(9201) == null) {
            SurveyDetailResponse detail = new SurveyDetailResponse(app, "tester");
            detail.parseXmlData(new ByteArrayInputStream(SURVEY.getBytes(StandardCharsets.UTF_8)));
            // blockingAwait waits for the insert to finish, so the read below sees it.
            db.batchInsertSurveyList(Collections.singletonList(detail), Collections.<Survey>emptyList()).blockingAwait();
        }
        // Read back from the database, not from the parsed reply, so the tests see what was
        // stored.
        return db.getSurvey(9201);
    }

    private static SurveyElement element(Survey survey, int position) {
        // Searches by the element's position field, not by list index.
        for (SurveyElement element : survey.getSurveyElementList()) {
            if (element.getPosition() == position) {
                return element;
            }
        }
        // An absent position fails the test with the position in the message.
        throw new AssertionError("no element at " + position);
    }
}
