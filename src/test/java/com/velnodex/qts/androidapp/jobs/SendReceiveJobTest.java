/*
 * A Robolectric job test that logs in and syncs against the stub server, then cuts the network
 * through the ConnectivityManager shadow. With no network it saves a completed response straight
 * through Responses. It then restores the network and triggers send/receive from the menu. The
 * upload is checked twice: once as the raw text the stub stored and once as a parsed XML document.
 * The database state and the list row's counts are checked after that. The steps depend on each
 * other's order: the response must be unsent before the sessions end, and the network must return
 * before the menu click.
 */
package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertEquals;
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
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.w3c.dom.Document;

/**
 * Send/receive from the menu: a response completed while offline is uploaded (after the server
 * ended the session, so the app logs in again), the server gets the answer escaped as XML and the
 * row moves from state 1 to 2. The first sync has put the survey images in the user's folder.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SendReceiveJobTest {

    @Test
    public void menuSendReceiveUploadsAResponseMadeOffline() throws Exception {
        // logInAndSync returns only once four surveys are stored and no sync progress dialog is
        // showing, so the database below is already filled.
        Activity main = SyncJobs.logInAndSync(SyncServer.address());
        DatabaseHelper db = DatabaseHelper.getInstance(main);
        File images = new File(main.getFilesDir(), "surveyor/f101/images");
        // The test polls for up to 10 seconds until yellow.png exists before it lists the folder;
        // waitFor hands back the activity to keep using, so main is reassigned here as everywhere.
        main = AppHost.waitFor(main, "the images", () -> new File(images, "yellow.png").isFile(), 10000);
        // File.list() gives no defined order, so the names are sorted before comparing; the seven
        // names must match exactly, so an extra or missing image fails.
        assertEquals(Arrays.asList("blue.png", "display.png", "green.png", "red.png", "reveal-lose.png",
                "reveal-win.png", "yellow.png"), sorted(images.list()));

        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so the same object can be put back after the response
        // is saved.
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With a null active network the app sees no connection, and the test expects the response
        // saved next to stay unsent.
        shadowOf(network).setActiveNetworkInfo(null);
        // The answer holds all five characters XML escapes (&, ", <, >, '), so the upload check
        // covers every entity.
        String answer = "Tom & \"Jerry\" <x> 'y'";
        Responses responses = new Responses(main, db.getSurvey(101));
        // Position 2 gets the answer and is marked as seen before the responses are saved with
        // COMPLETE.
        responses.setResponse(2, answer);
        responses.addSeenElementPos(2);
        responses.saveResponsesToDB(SurveyResponse.SurveyCompletionStatus.COMPLETE);
        // The wait polls the survey's unsent count; state 1 on the stored response is the unsent
        // state this test starts from.
        main = AppHost.waitFor(main, "an unsent response", () -> SyncJobs.survey(db, 101).getUnsent() == 1, 10000);
        assertEquals(1, db.getSurveyResponseList(101).get(0).getState());

        // The sessions end while the app is still offline, so the coming send/receive has to log
        // in again before it can upload.
        SyncJobs.endSessions(SyncServer.address(), "surveyor");
        shadowOf(network).setActiveNetworkInfo(connected);
        // the toolbar's action shows its word
        assertTrue(AppHost.visibleTexts(main.getWindow().getDecorView()).contains(main.getString(R.string.menu_send_receive)));
        // Clicking the menu item through the activity shadow runs the same handler as a tap on the
        // toolbar.
        shadowOf(main).clickMenuItem(R.id.menu_send_receive);
        // The upload gets 20 seconds because it includes a new log-in; waitForSyncEnd then lets
        // the list refresh finish before the rows are read.
        main = AppHost.waitFor(main, "the upload", () -> SyncJobs.survey(db, 101).getSent() == 1, 20000);
        main = SyncJobs.waitForSyncEnd(main);

        // The word Jerry has no character that escaping changes, so it appears as-is in the
        // stored, escaped text.
        String upload = SyncJobs.uploadContaining("Jerry");
        assertTrue(upload, upload.contains(">Tom &amp; &quot;Jerry&quot; &lt;x&gt; &apos;y&apos;</response>"));
        // Parsing the upload and reading the first response element's text undoes the escaping,
        // which must give back the exact answer string.
        Document received = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(upload.getBytes(StandardCharsets.UTF_8)));
        assertEquals(answer, received.getElementsByTagName("response").item(0).getTextContent());
        assertEquals(2, db.getSurveyResponseList(101).get(0).getState());
        // Index 1 of the row is skipped; indices 0, 2, 3 and 4 are the title and the three counts.
        List<String> row = AppHost.visibleTexts(SyncJobs.rowOnScreen(main, "Phone - all question types"));
        assertEquals(Arrays.asList("Phone - all question types", "1 completed", "1 sent", "0 unsent"),
                Arrays.asList(row.get(0), row.get(2), row.get(3), row.get(4)));
    }

    /**
     * Sorts the given array in place and returns a fixed-size list backed by it.
     */
    private static List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
