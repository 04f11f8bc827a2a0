/*
 * Sends feedback through the menu dialog while a stub server owned by this test is stopped, and
 * checks how many messages are kept locally. It then restarts a server on the same port and sends
 * one more message. That send must clear the local store, and the server must receive the kept
 * message and the new one in the same request. Each message carries System.nanoTime, so only this
 * run's requests match in the shared state folder.
 */
package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.SyncServer;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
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

/**
 * Feedback from the menu: kept while the server is down, each once, and sent with the next one
 * once it is up.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FeedbackJobTest {

    /**
     * The folder under the shared stub state where the server stores the feedback requests it got.
     * received reads each file in it as one request body.
     */
    private static final File FEEDBACK = new File(SyncServer.STATE, "feedback");

    @Test
    public void feedbackIsKeptWhileTheServerIsDownAndSentWithTheNextOne() throws Exception {
        // a server of this test's own, so that it can go down and come back on its port
        StubSyncServer stub = new StubSyncServer(0, new File("../stubs/server/data"), SyncServer.STATE);
        stub.start();
        // The port is kept so that a restarted server can take it again, since the app logs in
        // with this address.
        int port = stub.getPort();
        Activity main = OtherJobs.launch();
        main = OtherJobs.logIn(main, "127.0.0.1:" + port, "surveyor", "surveyor123", 4);
        DatabaseHelper db = DatabaseHelper.getInstance(main);

        // The server is stopped after log-in, so the app has a session but its sends fail.
        stub.stop();
        String kept = "kept " + System.nanoTime();
        main = sendFeedback(main, kept);
        // storedFeedback gives -1 when the read fails. That never equals the target, so the wait
        // simply keeps polling.
        AppHost.waitFor(main, "the feedback to be kept", () -> storedFeedback(db) == 1, 15000);
        // a second failed send keeps the new one beside the first, not the first twice
        String keptToo = "kept too " + System.nanoTime();
        main = sendFeedback(main, keptToo);
        AppHost.waitFor(main, "both to be kept", () -> storedFeedback(db) == 2, 15000);
        // The settle and recount check that no extra copy of either message turns up late.
        main = AppHost.settle(main, 500);
        assertEquals(2, storedFeedback(db));

        // The new server uses the same port and the same state folder as before.
        stub = new StubSyncServer(port, new File("../stubs/server/data"), SyncServer.STATE);
        stub.start();
        try {
            String sent = "sent " + System.nanoTime();
            main = sendFeedback(main, sent);
            main = AppHost.waitFor(main, "the stored feedback to go", () -> storedFeedback(db) == 0, 15000);
            // Exactly one stored request must hold the first kept message. That same request must
            // also hold the second kept message, and the new one followed by its feedbackSource
            // field.
            List<String> bodies = received(kept);
            assertEquals(bodies.toString(), 1, bodies.size());
            assertTrue(bodies.get(0), bodies.get(0).contains("'message'='" + keptToo + "'"));
            assertTrue(bodies.get(0), bodies.get(0).contains("'message'='" + sent + "','feedbackSource'='5'"));
        } finally {
            // The test's own server is stopped even when an assertion fails.
            stub.stop();
        }
    }

    private static Activity sendFeedback(Activity main, String message) {
        // The dialog already showing is noted, so waitForDialog can tell the new one from it.
        Dialog previous = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shadowOf(main).clickMenuItem(R.id.menu_feedback);
        AlertDialog dialog = (AlertDialog) OtherJobs.waitForDialog(main, previous, 5000);
        ((EditText) dialog.findViewById(R.id.feedback_dialog_edit_text)).setText(message);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return AppHost.settle(main, 300);
    }

    private static int storedFeedback(DatabaseHelper db) {
        try {
            return db.getAllFeedback().size();
        } catch (Exception e) {
            // A failed read reports -1, so callers polling for a count keep waiting instead of
            // throwing.
            return -1;
        }
    }

    /** The feedback requests the server stored that hold the message. */
    private static List<String> received(String message) throws Exception {
        List<String> bodies = new ArrayList<>();
        // listFiles gives null when the folder does not exist yet; this is treated as no requests.
        File[] files = FEEDBACK.listFiles();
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
