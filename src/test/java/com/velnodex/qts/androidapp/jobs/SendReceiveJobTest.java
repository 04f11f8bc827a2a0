package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.SyncServer;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.Responses;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;

import java.io.File;
import java.util.List;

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
public class SendReceiveJobTest {

    @Test
    public void menuSendReceiveUploadsAResponseMadeOffline() throws Exception {
        ShadowLog.stream = System.out;
        Activity main = SyncJobs.logInAndSync(SyncServer.address());
        DatabaseHelper db = DatabaseHelper.getInstance(main);
        System.out.println("PLAN " + db.getCurrentUser().getPlan());
        File images = new File(main.getFilesDir(), "surveyor/f101/images");
        main = AppHost.waitFor(main, "images", () -> new File(images, "red.png").isFile(), 10000);
        System.out.println("IMAGES " + java.util.Arrays.toString(images.list()));

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Responses responses = new Responses(main, db.getSurvey(101));
        String answer = "Tom & \"Jerry\" <x> 'y'";
        responses.setResponse(2, answer);
        responses.addSeenElementPos(2);
        responses.saveResponsesToDB(SurveyResponse.SurveyCompletionStatus.COMPLETE);
        main = AppHost.waitFor(main, "an unsent response", () -> SyncJobs.survey(db, 101).getUnsent() == 1, 10000);

        SyncJobs.endSessions(SyncServer.address(), "surveyor");
        shadowOf(cm).setActiveNetworkInfo(network);
        shadowOf(main).clickMenuItem(R.id.menu_send_receive);
        main = AppHost.waitFor(main, "the upload", () -> SyncJobs.survey(db, 101).getSent() == 1, 20000);
        main = SyncJobs.waitForSyncEnd(main);
        System.out.println("UPLOAD " + SyncJobs.uploadContaining("Jerry"));
        List<SurveyResponse> rs = db.getSurveyResponseList(101);
        System.out.println("STATE " + rs.get(0).getState());
        System.out.println("TEXTS " + AppHost.visibleTexts(main.getWindow().getDecorView()));
    }
}
