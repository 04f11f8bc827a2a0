package com.velnodex.qts.androidapp.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.SyncServer;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.splitview.phone.PhoneSurveyListFragment;
import com.velnodex.qts.stubserver.StubSyncServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.shadows.ShadowDialog;

/** Steps the log-in, send/receive, list and log-out job tests share. */
final class SyncJobs {

    private SyncJobs() {
    }

    /** Launches the app and logs in from the launch screen with the server field set. */
    static Activity logIn(String server, String username, String password) {
        Activity launched = AppHost.launch(null, 300);
        Activity main = AppHost.waitFor(launched, "the launch screen",
                () -> launched.findViewById(R.id.login_button) != null, 10000);
        return OtherJobs.typeLogIn(main, server, username, password);
    }

    /** Logs in as the stub's surveyor and waits until the sync has put the four surveys in the list. */
    static Activity logInAndSync(String server) throws Exception {
        Activity main = logIn(server, "surveyor", "surveyor123");
        DatabaseHelper db = DatabaseHelper.getInstance(main);
        main = AppHost.waitFor(main, "four surveys", () -> surveys(db).size() == 4, 20000);
        return waitForSyncEnd(main);
    }

    /** Runs the looper until no sync progress dialog is shown any more. */
    static Activity waitForSyncEnd(Activity main) {
        main = AppHost.settle(main, 300);
        return AppHost.waitFor(main, "the sync to end", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog == null || !dialog.isShowing() || !(dialog instanceof ProgressDialog);
        }, 20000);
    }

    /** Pulls the survey list down: what the swipe layout does once a pull is long enough. */
    static void pullToRefresh(Activity main) throws ReflectiveOperationException {
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** The rows of the survey list page on screen, each as the texts it shows. */
    static List<List<String>> rowsOnScreen(Activity main) {
        List<List<String>> rows = new ArrayList<>();
        for (View row : rowViewsOnScreen(main)) {
            rows.add(AppHost.visibleTexts(row));
        }
        return rows;
    }

    /** The row on screen whose title is the given text. */
    static View rowOnScreen(Activity main, String title) {
        for (View row : rowViewsOnScreen(main)) {
            if (((TextView) row.findViewById(R.id.survey_title)).getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("No row " + title + " in " + rowsOnScreen(main));
    }

    private static List<View> rowViewsOnScreen(Activity main) {
        ViewPager pager = main.findViewById(R.id.survey_list_pager);
        List<View> rows = new ArrayList<>();
        for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PhoneSurveyListFragment && fragment.getView() != null
                    && fragment.getArguments().getInt("surveyState") == pager.getCurrentItem() - 1) {
                ListView list = ((PhoneSurveyListFragment) fragment).getListView();
                for (int j = 0; j < list.getChildCount(); j++) {
                    rows.add(list.getChildAt(j));
                }
            }
        }
        return rows;
    }

    /** Clicks the tab of the survey list that shows the given title. */
    static void clickTab(Activity main, String title) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (((TextView) strip.getChildAt(i)).getText().toString().equalsIgnoreCase(title)) {
                strip.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the pager's scroll
                return;
            }
        }
        throw new AssertionError("No tab " + title);
    }

    /** The stored surveys, or none while the database is busy. */
    static List<Survey> surveys(DatabaseHelper db) {
        try {
            return db.getSurveyList();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    static Survey survey(DatabaseHelper db, int id) {
        try {
            return db.getSurvey(id);
        } catch (Exception e) {
            return null;
        }
    }

    /** The texts of the alert in front (not a progress dialog), or null when none is showing. */
    static List<String> alertTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog) {
            return null;
        }
        return AppHost.visibleTexts(dialog.getWindow().getDecorView());
    }

    /** Clicks a button (AlertDialog.BUTTON_*) of the alert in front. */
    static void clickAlertButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    /** A stub server of its own over a copy of the stub data, which the test may change. */
    static String serverOver(File data) throws Exception {
        SyncServer.address(); // makes the certificate the test JVM trusts
        StubSyncServer server = new StubSyncServer(0, data, SyncServer.STATE);
        server.start();
        return "127.0.0.1:" + server.getPort();
    }

    /** Copies the stub server's data folder into a new temporary folder. */
    static File copyOfServerData() throws IOException {
        Path from = new File("../stubs/server/data").toPath();
        Path to = Files.createTempDirectory("stub-data");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        return to.toFile();
    }

    /** Replaces text in a file of the copied server data. */
    static void edit(File file, String from, String to) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** Ends the user's sessions on the server, as a server restart or a session time-out would. */
    static void endSessions(String server, String username) throws IOException {
        URL url = new URL("https://" + server + "/sync/SyncServlet?rt=1&username=" + username);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.getInputStream().close();
        connection.disconnect();
    }

    /** The upload the stub server stored that contains the text, or null. */
    static String uploadContaining(String text) throws IOException {
        File[] files = new File(SyncServer.STATE, "responses").listFiles();
        if (files != null) {
            for (File file : files) {
                String body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (body.contains(text)) {
                    return body;
                }
            }
        }
        return null;
    }
}
