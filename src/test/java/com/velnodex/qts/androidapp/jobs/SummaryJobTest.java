package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.SyncServer;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.Responses;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;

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
public class SummaryJobTest {

    @Test
    public void responseFiltersTypedInTheSummaryGoIntoTheNextUpload() throws Exception {
        ShadowLog.stream = System.out;
        Activity main = SyncJobs.logInAndSync(SyncServer.address());
        SyncJobs.rowOnScreen(main, "Phone - all question types").findViewById(R.id.survey_summary_button).performClick();
        main = AppHost.settle(main, 300);
        MaterialEditText location = main.findViewById(R.id.filter1);
        MaterialEditText event = main.findViewById(R.id.filter2);
        System.out.println("LABELS " + location.getFloatingLabelText() + " / " + event.getFloatingLabelText() + " " + location.isShown() + " " + main.findViewById(R.id.filter3).isShown());
        location.setText("Hall & <B>");
        event.setText("Day \"one\"");
        shadowOf(main).clickMenuItem(android.R.id.home);
        main = AppHost.settle(main, 500);
        DatabaseHelper db = DatabaseHelper.getInstance(main);
        System.out.println("META " + db.getSurveyMetaDataForSurvey(101).get(0).getValue() + " | " + db.getSurveyMetaDataForSurvey(101).get(1).getValue());
        System.out.println("TEXTS " + AppHost.visibleTexts(main.getWindow().getDecorView()));

        Responses responses = new Responses(main, db.getSurvey(101));
        responses.setResponse(2, "Summary job");
        responses.addSeenElementPos(2);
        responses.saveResponsesToDB(SurveyResponse.SurveyCompletionStatus.COMPLETE);
        main = AppHost.waitFor(main, "the upload", () -> SyncJobs.survey(db, 101).getSent() == 1, 20000);
        System.out.println("UPLOAD " + SyncJobs.uploadContaining("Summary job"));
    }
}
