/*
 * Drives the app on a landscape tablet as a user would. It logs in, waits for six surveys to sync,
 * then opens survey 201 and kiosk survey 202 from the survey list. Each ViewPager page is answered
 * with taps, key presses and swipes sent to the window's root view. New upload files in the server
 * state folder are parsed into maps of response id to answer and compared with what was entered.
 * The field survey holds the current survey activity and is replaced inside run() whenever
 * AppHost.settle returns another one, so helpers read it afresh. Time passes only through run(),
 * which idles the main looper in 50 ms steps and draws the window at each step.
 */
package com.velnodex.qts.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.SyncServer;
import com.velnodex.qts.androidapp.components.KioskService;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;
import com.velnodex.qts.androidapp.landscape.SurveyLandscapeActivity;
import com.velnodex.qts.androidapp.landscape.helper.SurveyLandscapeViewAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/**
 * On a tablet, a landscape survey and a kiosk survey opened from the survey list: every page
 * answered through its own views (buttons, the custom keyboards, grids, slider, list, date,
 * Likert, ranking, stopwatch, swipe), the response saved and uploaded, the survey started over;
 * the kiosk's start screen, skip logic, exit PIN and heartbeats.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TabletSurveyJobTest {

    /**
     * Resource qualifiers of a 1280 by 800 landscape tablet, the same pixel size as the bitmap
     * behind screen.
     */
    private static final String TABLET = "w1280dp-h800dp-xlarge-land-mdpi";
    /**
     * Captures the id attribute and the text of each response element in an upload. For example,
     * an element with id 4 and the text 42 yields the pair 4 and 42. An answer that holds a nested
     * element or a left angle bracket does not match.
     */
    private static final Pattern RESPONSE = Pattern.compile("<response [^>]*?id=\"(\\d+)\"[^>]*>([^<]*)</response>");

    /**
     * Reassigned by openSurvey and by every run() step, so no helper keeps a reference to it
     * across a run() call.
     */
    private Activity survey;
    /** The screen: Android draws the window every frame, which runs the views' draw-driven effects. */
    private final Canvas screen = new Canvas(Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888));

    @Test
    public void landscapeAndKioskSurveysArePagedSavedUploadedAndStartedOver() throws Exception {
        String server = SyncServer.address();
        Activity launched = OtherJobs.waitForView(AppHost.launch(TABLET, 1000), R.id.login_button);
        Activity main = OtherJobs.typeLogIn(launched, server, "tablet", "tablet123");
        DatabaseHelper db = DatabaseHelper.getInstance(main);
        // count gives -1 while the database cannot be read, so the wait keeps polling until
        // exactly six surveys are stored.
        main = AppHost.waitFor(main, "six surveys", () -> count(db) == 6, 20000);
        main = AppHost.settle(main, 1000);
        File uploads = new File(SyncServer.STATE, "responses");
        uploads.mkdirs();
        // Names already in the uploads folder are noted so that waitForUpload reads only responses
        // uploaded during this test.
        Set<String> before = new HashSet<>(Arrays.asList(uploads.list()));

        // Landscape survey 201: start screen, then one page per element
        survey = openSurvey(main, 201);
        // The start screen's button opens page 0. Page index n carries the question uploaded as
        // response n+1, so the text typed on page 1 comes back as response 2.
        tap(R.id.landscape_endscreen_button);
        page(0);
        next();
        page(1);
        type("Alice");
        next();
        page(2);
        type("Nice visit");
        next();
        page(3);
        // The trailing line break presses the survey keyboard's Done key, which ends the numeric
        // entry before Next is checked.
        keys("42\n");
        next();
        page(4);
        keys("1.75\n");
        next();
        page(5);
        keys("12.50\n");
        next();
        page(6);
        type("alice@example.com");
        next();
        page(7);
        type("copy");
        // The shortcut's text is appended to the typed word, and response 8 is uploaded as the
        // joined address.
        tap(shortcut("@gmail.com"));
        next();
        page(8);
        keys("AB12\n");
        next();
        page(9);
        // These digits are uploaded formatted, with brackets, a space, a dash and a comma before
        // the last two digits.
        keys("416555012312\n");
        next();
        page(10);
        keys("+441234567\n");
        next();
        page(11);
        keys("90210\n");
        next();
        page(12);
        // The postal code is typed without its space and uploaded with a space after the third
        // character.
        keys("M5V2T6\n");
        next();
        page(13);
        type("www.example.com");
        next();
        page(14);
        // The yes/no pages move on by themselves after a tap, so no next() follows. Yes uploads as
        // 1 and no as 2.
        tap(R.id.v8_landscape_button_type_yes);
        page(15);
        tap(R.id.v8_landscape_button_type_no);
        page(16);
        tap(R.id.v8_landscape_button_type_yes);
        page(17);
        // Answer 4 opens a dialog for free text. Its OK button stores that text after a fixed key
        // prefix as response 18 and moves the pager to page 18.
        tapAnswer(4);
        Dialog other = ShadowDialog.getLatestDialog();
        ((EditText) other.findViewById(R.id.otherTextInput)).setText("Newspaper");
        tap(other.findViewById(R.id.okButton));
        page(18);
        // Page 18 moves on by itself after the second tap and uploads both ids joined by a comma.
        tapAnswer(1);
        tapAnswer(3);
        page(19);
        tapAnswer(3);
        page(20);
        tapAnswer(1);
        tapAnswer(4);
        next();
        page(21);
        SeekBar slider = current().findViewById(R.id.landscape_scale_seekBar);
        // A touch at two thirds of the slider's width uploads as 3.
        tapAt(slider, slider.getWidth() * 2 / 3f, slider.getHeight() / 2f);
        run(200);
        next();
        page(22);
        // Picking the second row advances the page without Next; run(300) covers the page scroll.
        tap(((RecyclerView) current().findViewById(R.id.landscape_list_view)).getChildAt(1));
        run(300);
        page(23);
        // the next question's skip logic reads the date: Next waits for one
        assertFalse(survey.findViewById(R.id.landscape_next_button).isEnabled());
        tap(R.id.landscape_date_picker_mask);
        ((DatePicker) current().findViewById(R.id.landscape_date_picker)).updateDate(2024, 10, 15);
        next();
        page(24);
        tapAnswer(4);
        page(25);
        tap(R.id.landscape_smiley_btn_2);
        page(26);
        tapAnswer(10);
        page(27);
        // Each linker button id appears once per linked question. The first shown hit4 and the
        // second shown hit5 answer the questions uploaded as responses 29 and 30, and Next then
        // goes from page 27 straight to page 30.
        tap(shown(current(), R.id.landscape_linker_item_button_hit4).get(0));
        tap(shown(current(), R.id.landscape_linker_item_button_hit5).get(1));
        next();
        page(30);
        // The order of the three taps is what is uploaded, as 2,1,3.
        tapAnswer(2);
        tapAnswer(1);
        tapAnswer(3);
        next();
        page(31);
        tapAnswer(2);
        // map, photo, signature and QR pages open and are passed
        for (int index = 32; index <= 35; index++) {
            // These pages take no input and upload empty answers as responses 33 to 36.
            page(index);
            next();
        }
        page(36);
        // The stopwatch runs for about one second of looper time between the two taps. Response 37
        // is only matched against a pattern of single-digit seconds and tenths.
        tap(R.id.landscape_timer_action_button);
        run(1000);
        tap(R.id.landscape_timer_action_button);
        next();
        page(37);
        // One left-to-right swipe across the area reveals the prize, which is uploaded as response
        // 38.
        swipe(current().findViewById(R.id.landscape_scratch_swipe_area));
        next();
        // image, video, web page, PDF and summary
        for (int index = 38; index <= 42; index++) {
            page(index);
            if (index == 42) {
                // The summary page is the last one before the end screen on page 43.
                assertEquals("Continue", ((TextView) current().findViewById(R.id.landscape_summary_text_btn1)).getText().toString());
            }
            next();
        }
        page(43);

        // Waits for a new upload of survey 201 with status 0, complete, and parses it into a map
        // keyed by response id.
        Map<String, String> answers = answers(waitForUpload(uploads, before, 201, "0"));
        Map<String, String> expected = new HashMap<>();
        String[] pairs = {"2", "Alice", "3", "Nice visit", "4", "42", "5", "1.75", "6", "12.50",
            "7", "alice@example.com", "8", "copy@gmail.com", "9", "AB12", "10", "(416) 555-0123,12",
            "11", "+441234567", "12", "90210", "13", "M5V 2T6", "14", "www.example.com", "15", "1",
            "16", "2", "17", "1", "18", "surveyelementsubtype.multichoice.other_answer_keyNewspaper",
            "19", "1,3", "20", "3", "21", "1,4", "22", "3", "23", "2", "24", "2024-11-15", "25", "4",
            "26", "2", "27", "10", "29", "4", "30", "5", "31", "2,1,3", "32", "2", "33", "", "34", "",
            "35", "", "36", ""};
        for (int i = 0; i < pairs.length; i += 2) {
            expected.put(pairs[i], pairs[i + 1]);
        }
        // Responses 37 and 38 change from run to run. They are matched by pattern and removed
        // before the maps are compared, and the failure message shows the value found.
        assertTrue(answers.get("37"), answers.remove("37").matches("00:0[1-9]\\.\\d"));
        // the prize shown is drawn at random
        assertTrue(answers.get("38"), answers.remove("38").matches("[12]"));
        assertEquals(expected, answers);
        // onetime 0: after the end screen the survey starts over
        waitUntil("the start screen again", () -> shown(R.id.landscape_start_screen_container), 15000);
        // Starting over also puts the pager back on its first page.
        assertEquals(0, ((ViewPager) survey.findViewById(R.id.landscape_view_pager)).getCurrentItem());
        waitUntil("the response marked sent", () -> state(db, 201) == 2, 10000);
        // leaving a survey without PIN asks for a confirmation
        survey.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(200);
        // Confirming the dialog finishes the activity; destroy then runs its pause, stop and
        // destroy callbacks.
        assertTrue(survey.isFinishing());
        destroy(survey);

        // Kiosk survey 202: image start screen, skip logic, exit PIN, heartbeats
        File heartbeats = new File(SyncServer.STATE, "heartbeats.log");
        // Counts the heartbeat lines logged before this point so that heartbeatTypes can skip
        // them.
        int heartbeatsBefore = heartbeats.exists() ? Files.readAllLines(heartbeats.toPath()).size() : 0;
        survey = openSurvey(main, 202);
        // Survey 202's start screen shows an image rather than only a button.
        assertTrue(shown(R.id.landscape_start_screen_container));
        assertTrue(shown(R.id.landscape_endscreen_image));
        Intent kioskService = shadowOf(survey.getApplication()).getNextStartedService();
        assertEquals(KioskService.class.getName(), kioskService.getComponent().getClassName());
        // The survey's start of the kiosk service is only recorded. The service is therefore built
        // from that intent here and sent one start command with start id 1.
        ServiceController<KioskService> service = Robolectric.buildService(KioskService.class, kioskService).create();
        service.startCommand(0, 1);
        tap(R.id.landscape_endscreen_button);
        page(0);
        // the least satisfied face (value 1) leads past question 2 to question 3
        tap(R.id.landscape_smiley_btn_5);
        page(2);
        type("Long queue");
        next();
        page(3);
        type("bob@example.com");
        next();
        page(4);
        // Response 2 is absent from the expected map because the skip logic passed that question.
        Map<String, String> kiosk = answers(waitForUpload(uploads, before, 202, "0"));
        Map<String, String> kioskExpected = new HashMap<>();
        kioskExpected.put("1", "1");
        kioskExpected.put("3", "Long queue");
        kioskExpected.put("4", "bob@example.com");
        assertEquals(kioskExpected, kiosk);
        waitUntil("the kiosk start screen again", () -> shown(R.id.landscape_start_screen_container), 15000);

        // a run left by back and the PIN keeps the text typed on its page
        Set<String> kioskBefore = new HashSet<>(Arrays.asList(uploads.list()));
        // The start screen is tapped only once the restart effect is hidden.
        waitUntil("the restart effect to end", () -> !shown(R.id.landscape_repeat_effect), 15000);
        // the end page has a button of the same id
        tap(survey.findViewById(R.id.landscape_start_screen_container).findViewById(R.id.landscape_endscreen_button));
        page(0);
        tap(R.id.landscape_smiley_btn_5);
        page(2);
        type("Left by PIN");
        // back asks for the PIN; a wrong one is refused
        survey.onBackPressed();
        // A wrong PIN keeps the survey open and shows an error dialog, which is dismissed before
        // the next try.
        enterPin("0000");
        assertTrue(AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Incorrect PIN."));
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(survey.isFinishing());
        survey.onBackPressed();
        // The accepted PIN finishes the survey. Destroying it must stop the kiosk service, which
        // the shadow records as the next stopped service.
        enterPin("1234");
        assertTrue(survey.isFinishing());
        destroy(survey);
        assertEquals(KioskService.class.getName(),
                shadowOf(survey.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // The run left early is uploaded with status 1, incomplete, and keeps the text typed on
        // page 2 as response 3.
        assertEquals("Left by PIN", answers(waitForUpload(uploads, kioskBefore, 202, "1")).get("3"));
        // in survey (1), app in front (4), app in background (3), survey left (2)
        waitUntil("heartbeats", () -> heartbeatTypes(heartbeats, heartbeatsBefore)
                .containsAll(Arrays.asList("1", "2", "3", "4")), 10000);
    }

    /**
     * Runs 600 ms so that a page scroll and its animations finish, then fails at the first page
     * whose index is not the one expected.
     */
    private void page(int index) {
        run(600);
        assertEquals(index, ((ViewPager) survey.findViewById(R.id.landscape_view_pager)).getCurrentItem());
    }

    /**
     * The adapter gives the view of the page on show. Ids repeat across pages, so lookups through
     * it find the current page's copy.
     */
    private View current() {
        ViewPager pager = survey.findViewById(R.id.landscape_view_pager);
        return ((SurveyLandscapeViewAdapter) pager.getAdapter()).getView(pager.getCurrentItem());
    }

    /**
     * isShown is true only when the view and all its ancestors are visible and attached to a
     * window.
     */
    private boolean shown(int id) {
        return survey.findViewById(id).isShown();
    }

    /**
     * A page that still blocks Next fails here with a message instead of silently staying put.
     */
    private void next() {
        View next = survey.findViewById(R.id.landscape_next_button);
        assertTrue("next shown", next.isShown());
        assertTrue("next enabled", next.isEnabled());
        tap(next);
    }

    /** Text through the system keyboard. */
    private void type(String text) {
        ((EditText) current().findViewById(R.id.landscape_cust_input_text)).setText(text);
        // setText runs the field's text watchers directly; run(100) lets the page react.
        run(100);
    }

    /** Keys of the survey's own keyboard; a line break is its Done key. */
    private void keys(String text) {
        // The survey keyboard belongs to the activity, not to a page, so it is looked up there.
        KeyboardView keyboard = survey.findViewById(R.id.landscape_keyboard);
        assertTrue("keyboard shown", keyboard.isShown());
        for (char c : text.toCharArray()) {
            // A line break is looked up as the key whose first code is KEYCODE_SHIFT, and letters
            // by their lower-case code.
            int code = c == '\n' ? Keyboard.KEYCODE_SHIFT : Character.toLowerCase(c);
            Keyboard.Key key = null;
            // There is no break, so when several keys match, the last one in the list is used.
            for (Keyboard.Key k : keyboard.getKeyboard().getKeys()) {
                if (k.codes[0] == code || k.codes[0] == c) {
                    key = k;
                }
            }
            assertTrue("key " + c, key != null);
            // Key positions are measured inside the keyboard's padding, so the padding is added to
            // reach the key's centre.
            tapAt(keyboard, keyboard.getPaddingLeft() + key.x + key.width / 2f,
                    keyboard.getPaddingTop() + key.y + key.height / 2f);
            run(50);
        }
    }

    /** The shortcut with the text in the row above the navigation bar. */
    private View shortcut(String text) {
        ViewGroup row = survey.findViewById(R.id.landscape_suggestion_wrapper);
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains the string, ignoring case. The first match must be
        // shown.
        row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue("shortcut " + text, !found.isEmpty() && found.get(0).isShown());
        return found.get(0);
    }

    private void tap(int id) {
        // Looks in the current page first, because a page and the activity can hold views with the
        // same id. Buttons outside the pager are then found in the activity.
        View view = current() != null ? current().findViewById(id) : null;
        tap(view != null ? view : survey.findViewById(id));
    }

    /** Taps the grid cell of the answer id. */
    private void tapAnswer(int answerId) {
        // The int is boxed, so the cell's tag must be an Integer equal to the answer id.
        View cell = current().findViewWithTag(answerId);
        assertTrue("cell of answer " + answerId, cell != null && cell.isShown());
        tap(cell);
    }

    private void tap(View view) {
        // Taps the centre, then lets 200 ms pass for the click and any page change.
        tapAt(view, view.getWidth() / 2f, view.getHeight() / 2f);
        run(200);
    }

    /** A touch at a point of the view, given to its window as the screen does. */
    private static void tapAt(View view, float x, float y) {
        // The view's window position turns the local point into window coordinates, because the
        // events go to the root view as the window would deliver them.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        // A down and an up 50 ms apart at the same point make a short press, which views treat as
        // a click.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
    }

    private void swipe(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Three events at 20, 50 and 80 percent of the width along the middle line, 50 ms
            // apart, make a left-to-right swipe.
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i],
                    at[0] + view.getWidth() * (0.2f + 0.3f * i), y, 0));
        }
        run(200);
    }

    private void enterPin(String pin) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(200);
    }

    /** What Android does with a finished activity. */
    private void destroy(Activity activity) {
        // finish() alone does not run these callbacks here, so pause, stop and destroy are called
        // in that order. The kiosk service stop checked later depends on them.
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
        run(200);
    }

    /**
     * Depth-first search that collects every shown view with the id, in tree order with the root
     * first, so index 0 is the topmost copy.
     */
    private static List<View> shown(View root, int id) {
        List<View> found = new ArrayList<>();
        if (root.getId() == id && root.isShown()) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(shown(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }

    /**
     * Lets the time pass both on the main looper's clock (animations, page scrolls, delayed posts)
     * and in real time (background work), drawing the window as the screen does.
     */
    private void run(long millis) {
        // Works in 50 ms steps, so run(120) makes three steps of 150 ms in all, and run(0) does
        // nothing.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // settle may return a different activity, which then replaces survey.
            survey = AppHost.settle(survey, 0);
            // Drawing at each step runs the effects that views start from onDraw.
            survey.getWindow().getDecorView().draw(screen);
        }
    }

    private void waitUntil(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before any time passes, so one that already holds returns at
        // once. Otherwise run(100) passes between checks until the wall-clock deadline, then the
        // wait fails.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            run(100);
        }
    }

    /**
     * The body of the response for the survey that the stub server received since the start,
     * with the given completion status (0 complete, 1 incomplete).
     */
    private String waitForUpload(File dir, Set<String> before, int surveyId, String status) {
        // A one-element array lets the lambda hand back the body it matched.
        String[] found = new String[1];
        waitUntil("the upload of survey " + surveyId, () -> {
            for (File file : dir.listFiles()) {
                // Files noted before the test read as empty, so they never match.
                String body = before.contains(file.getName()) ? "" : read(file);
                if (body.contains(" id=\"" + surveyId + "\"")) {
                    found[0] = body;
                    return true;
                }
            }
            return false;
        }, 15000);
        // The status is checked only after a body is found, so a response with the wrong status
        // fails here rather than being waited past. The message shows the whole body.
        assertTrue(found[0], found[0].contains("completionstatus=\"" + status + "\""));
        return found[0];
    }

    private static Map<String, String> answers(String upload) {
        Map<String, String> answers = new HashMap<>();
        Matcher m = RESPONSE.matcher(upload);
        // When an id repeats, the last answer found is kept.
        while (m.find()) {
            answers.put(m.group(1), m.group(2));
        }
        return answers;
    }

    private static Set<String> heartbeatTypes(File log, int skip) {
        Set<String> types = new HashSet<>();
        for (String line : read(log).split("\n")) {
            // skip is decremented before the test, so with skip 2 the first two lines are ignored
            // and reading starts at the third.
            if (--skip < 0) {
                // Only survey 202's lines count, and the single digit after eventType is the
                // heartbeat type.
                Matcher m = Pattern.compile("surveyId=202&.*eventType=(\\d)").matcher(line);
                if (m.find()) {
                    types.add(m.group(1));
                }
            }
        }
        return types;
    }

    private static String read(File file) {
        try {
            // A missing or unreadable file reads as an empty string, which callers treat as no
            // content yet.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static Activity openSurvey(Activity main, int surveyId) {
        View screen = main.getWindow().getDecorView();
        // surveyList gives null while no survey list is on screen. position then returns -1, and
        // the wait goes on.
        AppHost.waitFor(main, "the row of survey " + surveyId, () -> position(surveyList(screen), surveyId) >= 0, 20000);
        ListView list = surveyList(screen);
        int i = position(list, surveyId);
        // The adapter's item id is passed as the click id so the list's listener receives the same
        // values as for a real tap.
        list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
        // Lets the main activity settle for a second, then waits until a SurveyLandscapeActivity
        // is in front.
        return OtherJobs.waitForFront(AppHost.settle(main, 1000), "survey " + surveyId,
                a -> a instanceof SurveyLandscapeActivity);
    }

    /** The position of the survey's row in the list, or -1. */
    private static int position(ListView list, int surveyId) {
        // A null list gives -1 at once.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (((Survey) list.getAdapter().getItem(i)).getSurveyId() == surveyId) {
                return i;
            }
        }
        return -1;
    }

    private static ListView surveyList(View view) {
        // The survey list is the first shown, non-empty ListView whose first item is a Survey,
        // found depth-first.
        if (view instanceof ListView && view.isShown() && ((ListView) view).getCount() > 0
                && ((ListView) view).getAdapter().getItem(0) instanceof Survey) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = surveyList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static int state(DatabaseHelper db, int surveyId) {
        try {
            List<SurveyResponse> rows = db.getSurveyResponseList(surveyId);
            // Returns the state only when exactly one response row exists for the survey. No rows,
            // several rows or a failing read all give -1.
            return rows.size() == 1 ? rows.get(0).getState() : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    private static int count(DatabaseHelper db) {
        try {
            // A failing read gives -1, which keeps callers polling.
            return db.getSurveyList().size();
        } catch (Exception e) {
            return -1;
        }
    }
}
