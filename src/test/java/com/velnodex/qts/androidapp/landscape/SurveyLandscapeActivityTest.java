package com.velnodex.qts.androidapp.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.soloader.SoLoader;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyElement;
import com.velnodex.qts.androidapp.data.dao.SurveyElementAnswer;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;
import com.velnodex.qts.androidapp.managers.SurveyManager;
import com.velnodex.qts.androidapp.protocol.response.SurveyDetailResponse;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Job 12: a landscape survey answered to its end saves a state-1 response and starts over. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
@LazyApplication(LazyLoad.ON)
public class SurveyLandscapeActivityTest {

    private static final int SURVEY_ID = 9101;
    private static final int YES_NO_ID = 101;
    private static final int TEXT_ID = 102;

    @Test
    public void answeringToTheEndSavesTheResponseAndStartsOver() throws Exception {
        SoLoader.setInTestMode();
        Application app = RuntimeEnvironment.getApplication();
        // The application sets SurveyManager up on a background thread; Responses needs it now.
        SurveyManager.init(app);
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        storeSurvey(db);

        Intent intent = new Intent(app, SurveyLandscapeActivity.class)
                .putExtra("com.velnodex.qts.androidapp.survey_id", SURVEY_ID)
                .putExtra("com.velnodex.qts.androidapp.survey_type", 2);
        SurveyLandscapeActivity activity =
                Robolectric.buildActivity(SurveyLandscapeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.setResponseForId(YES_NO_ID, "1");
        activity.goNextQuestion();
        shadowOf(Looper.getMainLooper()).idle();
        activity.setResponseForId(TEXT_ID, "Friendly staff");
        activity.goNextQuestion();
        shadowOf(Looper.getMainLooper()).idle();

        SurveyResponse saved = waitForResponse(db);
        assertEquals(1, saved.getState());
        assertEquals(SurveyResponse.SurveyCompletionStatus.COMPLETE.getValue(), saved.getCompletionStatus());
        // onetime 0: the answers were cleared and the survey goes on
        assertFalse(activity.isFinishing());
        assertFalse(activity.getResponses().hasResponse());
    }

    /** Stores the survey the way the sync does: a parsed detail through batchInsertSurveyList. */
    private static void storeSurvey(DatabaseHelper db) {
        Survey survey = new Survey();
        survey.setSurveyId(SURVEY_ID);
        survey.setUsername("tester");
        survey.setName("Visitor feedback");
        survey.setState(1);
        survey.setOrientation(0);
        survey.setOnetime(false);
        survey.setSurveyLanguage("en");
        survey.setTextColour("#000000");
        survey.setBtnBgColour("#1565C0");
        survey.setBtnTextColour("#FFFFFF");

        SurveyDetailResponse detail = new SurveyDetailResponse(RuntimeEnvironment.getApplication(), "tester");
        detail.survey = survey;
        SurveyElement yesNo = element(survey, YES_NO_ID, 5, 1, "Did you enjoy your visit?");
        SurveyElement text = element(survey, TEXT_ID, 2, 2, "What did you like most?");
        detail.surveyElementList.add(yesNo);
        detail.surveyElementList.add(text);
        // next element positions: both yes/no answers lead to the text question, which ends the survey
        detail.surveyElementAnswerList.add(answer(survey, yesNo, 1, "Yes", 2));
        detail.surveyElementAnswerList.add(answer(survey, yesNo, 2, "No", 2));
        detail.surveyElementAnswerList.add(answer(survey, text, 1, "", 0));

        db.batchInsertSurveyList(Collections.singletonList(detail), Collections.<Survey>emptyList())
                .blockingAwait();
    }

    private static SurveyElement element(Survey survey, int id, int subType, int position, String description) {
        SurveyElement element = new SurveyElement(survey);
        element.setSurveyElementId(id);
        element.setType(1);
        element.setSubType(subType);
        element.setPosition(position);
        element.setDescription(description);
        return element;
    }

    private static SurveyElementAnswer answer(Survey survey, SurveyElement element, int id, String value,
                                              int nextPosition) {
        SurveyElementAnswer answer = new SurveyElementAnswer(survey, element);
        answer.setSurveyElementAnswerId(id);
        answer.setSurveyElementId(element.getSurveyElementId());
        answer.setValue(value);
        answer.setMaxChars(100);
        answer.setNextSurveyElementId(nextPosition);
        return answer;
    }

    /** The response is written on an io thread. */
    private static SurveyResponse waitForResponse(DatabaseHelper db) throws Exception {
        for (int i = 0; i < 100; i++) {
            List<SurveyResponse> rows = db.getSurveyResponseList(SURVEY_ID);
            if (!rows.isEmpty()) {
                assertEquals(1, rows.size());
                return rows.get(0);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no response was saved");
    }
}
