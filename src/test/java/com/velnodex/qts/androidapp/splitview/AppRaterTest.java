/*
 * Launches the app, stores two surveys with responses, and calls AppRater.showAppExperienceDialog
 * after each change to see whether a dialog appears. asks reports a new dialog and dismisses it.
 * The steps depend on their order: responses come first, then the launch count is reset and
 * raised, and last the stop flag is set in the rater's preferences.
 */
package com.velnodex.qts.androidapp.splitview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/** When the rater asks: ten responses of one survey, five launches, and not told to stop. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRaterTest {

    @Test
    public void asksOnlyWithTenResponsesOfOneSurveyFiveLaunchesAndNoRefusal() throws Exception {
        Activity main = AppHost.launch(null, 300);
        Activity started = main;
        AppHost.waitFor(main, "the launch screen", () -> started.findViewById(R.id.login_button) != null, 10000);
        DatabaseHelper db = DatabaseHelper.getInstance(main);
        Survey first = survey(db, 1);
        Survey second = survey(db, 2);

        // nine each: eighteen in all, but no survey has ten
        for (int i = 0; i < 9; i++) {
            response(db, first);
            response(db, second);
        }
        // Eighteen responses in total are not enough, because the count is per survey.
        assertFalse(asks(main));
        // The tenth response of the first survey is what makes the rater ask, with the launch
        // count left as a fresh install has it.
        response(db, first);
        assertTrue("a fresh install counts as five launches", asks(main));

        AppRater.resetLaunchCount(main);
        for (int i = 0; i < 4; i++) {
            AppRater.incrementLaunchCount(main);
        }
        // After the reset, four launches are not enough.
        assertFalse(asks(main));
        // The fifth launch reaches the threshold.
        AppRater.incrementLaunchCount(main);
        assertTrue(asks(main));

        // With the stop flag set, neither condition makes the rater ask.
        main.getSharedPreferences(AppRater.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(AppRater.DONT_SHOW_AGAIN_KEY, true).commit();
        assertFalse(asks(main));
    }

    private static boolean asks(Activity activity) {
        Dialog before = ShadowDialog.getLatestDialog();
        AppRater.showAppExperienceDialog(activity);
        Dialog after = ShadowDialog.getLatestDialog();
        // The dialogs are compared by identity with the one from before the call, so a dialog left
        // from an earlier step is not counted.
        if (after != null && after != before) {
            // Dismissed so it does not stay open into the next check.
            after.dismiss();
            return true;
        }
        return false;
    }

    private static Survey survey(DatabaseHelper db, int id) throws Exception {
        Survey survey = new Survey();
        survey.setSurveyId(id);
        survey.setName("Survey " + id);
        db.add(survey);
        return survey;
    }

    private static void response(DatabaseHelper db, Survey survey) throws Exception {
        SurveyResponse response = new SurveyResponse();
        response.setSurvey(survey);
        response.setState(1);
        db.add(response);
    }
}
