package com.velnodex.qts.androidapp.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.SyncServer;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.Feedback;
import com.velnodex.qts.androidapp.data.dao.SystemProperties;
import com.velnodex.qts.androidapp.enums.FeedbackSource;
import com.velnodex.qts.androidapp.splitview.AppRater;
import com.velnodex.qts.androidapp.splitview.phone.MenuActions;
import com.velnodex.qts.stubserver.StubSyncServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/** Feedback that cannot be sent waits in the database, once each, until a send gets through. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FeedbackQueueTest {

    private static final File DATA = new File("../stubs/server/data");
    private static final File RECEIVED = new File(SyncServer.STATE, "feedback");

    @Test
    public void failedFeedbackIsKeptOnceEachAndGoesWithTheNextSend() throws Exception {
        StubSyncServer stub = new StubSyncServer(0, DATA, SyncServer.STATE);
        stub.start();
        int port = stub.getPort();
        stub.stop();
        Activity main = start();
        DatabaseHelper db = DatabaseHelper.getInstance(main);
        SystemProperties server = new SystemProperties();
        server.setSyncUrl("127.0.0.1:" + port);
        db.add(server);

        String first = "first " + System.nanoTime();
        String second = "second " + System.nanoTime();
        SurveyManager.INSTANCE.sendFeedback(feedback(first));
        AppHost.waitFor(main, "one kept", () -> db.getAllFeedback().size() == 1, 15000);
        SurveyManager.INSTANCE.sendFeedback(feedback(second));
        AppHost.waitFor(main, "two kept", () -> db.getAllFeedback().size() == 2, 15000);
        AppHost.settle(main, 500);
        assertEquals(2, db.getAllFeedback().size());

        stub = new StubSyncServer(port, DATA, SyncServer.STATE);
        stub.start();
        try {
            SurveyManager.INSTANCE.sendFeedback(null);
            AppHost.waitFor(main, "the kept ones sent", () -> db.getAllFeedback().isEmpty(), 15000);
            List<String> bodies = received(first);
            assertEquals(bodies.toString(), 1, bodies.size());
            assertTrue(bodies.get(0), bodies.get(0).contains("'message'='" + second + "'"));
        } finally {
            stub.stop();
        }
    }

    @Test
    public void feedbackFromTheRaterStopsItAndCancellingStartsItsCountAgain() throws Exception {
        Activity main = start();
        SharedPreferences rater = main.getSharedPreferences(AppRater.PREFERENCES_NAME, 0);
        int phoneRating = FeedbackSource.ANDROID_PHONE_APP_RATING.getValue();

        AppRater.initLaunchCount(main);
        MenuActions.showFeedback(main, phoneRating);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.settle(main, 100);
        assertEquals(0, rater.getInt(AppRater.LAUNCH_COUNT_KEY, -1));
        assertFalse(rater.getBoolean(AppRater.DONT_SHOW_AGAIN_KEY, false));

        MenuActions.showFeedback(main, phoneRating);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.feedback_dialog_edit_text)).setText("Too many questions");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(main, 100);
        assertTrue(rater.getBoolean(AppRater.DONT_SHOW_AGAIN_KEY, false));
    }

    private static Activity start() {
        Activity main = AppHost.launch(null, 300);
        return AppHost.waitFor(main, "the launch screen", () -> main.findViewById(R.id.login_button) != null, 10000);
    }

    private static Feedback feedback(String message) {
        Feedback feedback = new Feedback();
        feedback.setMessage(message);
        feedback.setFeedbackSource(FeedbackSource.ANDROID_PHONE_APP_MENU.getValue());
        return feedback;
    }

    /** The feedback requests the server stored that hold the message. */
    private static List<String> received(String message) throws Exception {
        List<String> bodies = new ArrayList<>();
        File[] files = RECEIVED.listFiles();
        if (files != null) {
            for (File file : files) {
                String body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (body.contains("'message'='" + message + "'")) {
                    bodies.add(body);
                }
            }
        }
        return bodies;
    }
}
