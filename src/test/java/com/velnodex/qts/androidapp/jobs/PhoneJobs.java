package com.velnodex.qts.androidapp.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.SyncServer;
import com.velnodex.qts.androidapp.container.PhoneSurveyContainerActivity;
import com.velnodex.qts.androidapp.container.phone.PhoneSurveyContainerFragment;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.elements.phone.PhoneBaseElementFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneEndScreenFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowInstrumentation;

import org.robolectric.shadows.ShadowDialog;

/** Steps the phone survey jobs share, done through the app's views as a user would. */
final class PhoneJobs {

    private PhoneJobs() {
    }

    /** Launches the app, logs in as "surveyor" on the stub server and waits for its four surveys. */
    static Activity logIn() throws Exception {
        Activity main = SyncJobs.logIn(SyncServer.address(), "surveyor", "surveyor123");
        DatabaseHelper db = DatabaseHelper.getInstance(main);
        main = AppHost.waitFor(main, "four surveys", () -> count(db) == 4, 20000);
        return AppHost.settle(main, 1000);
    }

    /** Taps the survey's row in the shown survey list and returns the survey activity it starts. */
    static Activity open(Activity main, int surveyId) {
        // The list takes no second tap within a second of the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = main.getWindow().getDecorView();
        AppHost.waitFor(main, "the row of survey " + surveyId, () -> shownList(screen, surveyId) != null, 20000);
        ListView list = shownList(screen, surveyId);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((Survey) adapter.getItem(i)).getSurveyId() == surveyId) {
                list.performItemClick(list.getChildAt(i), i, adapter.getItemId(i));
                break;
            }
        }
        return OtherJobs.waitForFront(main, "the survey activity for survey " + surveyId,
                a -> a instanceof PhoneSurveyContainerActivity);
    }

    /** The survey form shown in the survey activity, or null. */
    static PhoneSurveyContainerFragment form(Activity survey) {
        Fragment shown = ((FragmentActivity) survey).getSupportFragmentManager().findFragmentByTag("SurveyContainer");
        return shown instanceof PhoneSurveyContainerFragment ? (PhoneSurveyContainerFragment) shown : null;
    }

    /** Waits for the form, then scrolls it down until the end screen is in place. */
    static Activity scrollToEnd(Activity survey) {
        final Activity shown = survey;
        survey = AppHost.waitFor(survey, "the first question", () -> element(shown, 0) != null, 10000);
        ScrollView scroll = survey.findViewById(R.id.survey_element_scroll_view);
        return AppHost.waitFor(survey, "the end screen", () -> {
            if (endScreen(shown) != null) {
                return true;
            }
            scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
            return false;
        }, 20000);
    }

    /** The shown question at the 1-based position, or null. */
    static PhoneBaseElementFragment element(Activity survey, int position) {
        return element(form(survey), position);
    }

    private static PhoneBaseElementFragment element(Fragment parent, int position) {
        if (parent == null || !parent.isAdded()) {
            return null;
        }
        for (Fragment child : parent.getChildFragmentManager().getFragments()) {
            if (child instanceof PhoneBaseElementFragment && child.getView() != null
                    && (position == 0 || ((PhoneBaseElementFragment) child).getElement().getPosition() == position)) {
                return (PhoneBaseElementFragment) child;
            }
            PhoneBaseElementFragment inner = element(child, position);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The end screen of the form, or null. */
    static PhoneEndScreenFragment endScreen(Activity survey) {
        PhoneSurveyContainerFragment form = form(survey);
        if (form == null || !form.isAdded()) {
            return null;
        }
        for (Fragment child : form.getChildFragmentManager().getFragments()) {
            if (child instanceof PhoneEndScreenFragment && child.getView() != null) {
                return (PhoneEndScreenFragment) child;
            }
        }
        return null;
    }

    /** The view with the id inside the question at the position. */
    static <T extends View> T view(Activity survey, int position, int id) {
        return element(survey, position).getView().findViewById(id);
    }

    /** The answer screen a question opened on top of the form, by its tag. */
    static Fragment answerScreen(Activity survey, String tag) {
        return ((FragmentActivity) survey).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits until the answer screen with the tag shows; returns the activity in front. */
    static Activity waitForAnswerScreen(Activity survey, String tag) {
        return AppHost.waitFor(survey, tag,
                () -> answerScreen(survey, tag) != null && answerScreen(survey, tag).getView() != null, 10000);
    }

    /** A finger down and up at the given fraction of the view's width, halfway down. */
    static void touch(View view, float xFraction) {
        float x = view.getWidth() * xFraction;
        float y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** Focuses the field, waits for its on-screen keyboard and taps the keys of the text on it. */
    static Activity typeOnKeyboard(Activity survey, EditText field, int keyboardViewId, String keys) {
        field.requestFocus();
        KeyboardView keyboardView = survey.findViewById(keyboardViewId);
        survey = AppHost.waitFor(survey, "the on-screen keyboard", () -> keyboardView.isShown(), 3000);
        for (char c : keys.toCharArray()) {
            pressKey(keyboardView, c == '<' ? Keyboard.KEYCODE_DELETE : c);
        }
        return AppHost.settle(survey, 100);
    }

    private static void pressKey(KeyboardView keyboardView, int code) {
        for (Keyboard.Key key : keyboardView.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                float x = keyboardView.getPaddingLeft() + key.x + key.width / 2f;
                float y = keyboardView.getPaddingTop() + key.y + key.height / 2f;
                long now = SystemClock.uptimeMillis();
                MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
                MotionEvent up = MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0);
                keyboardView.onTouchEvent(down);
                keyboardView.onTouchEvent(up);
                down.recycle();
                up.recycle();
                return;
            }
        }
        throw new AssertionError("No key " + (char) code + " on the keyboard");
    }

    /** Clicks the first shown view under root whose text is the given one. */
    static void clickText(View root, String text) {
        View view = withText(root, text);
        if (view == null) {
            throw new AssertionError("Nothing shows \"" + text + "\"");
        }
        view.performClick();
    }

    static View withText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Touches the picture of the image answer with the index (in the order shown) under root. */
    static void tapImage(View root, int index) {
        List<View> images = new ArrayList<>();
        collectImages(root, images);
        touch(images.get(index), 0.5f);
    }

    private static void collectImages(View view, List<View> images) {
        if (view.getId() == R.id.multi_choice_image) {
            images.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectImages(((ViewGroup) view).getChildAt(i), images);
            }
        }
    }

    /** The first shown view of the type under root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (!root.isShown()) {
            return null;
        }
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the toolbar's up arrow, which leaves the screen in front. */
    static Activity up(Activity survey) {
        shadowOf(survey).clickMenuItem(android.R.id.home);
        return AppHost.settle(survey, 200);
    }

    /** A finger drawn across the view from left to right, halfway down. */
    static void drag(View view) {
        float y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() * 0.2f, y, 0);
        MotionEvent move = MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, view.getWidth() * 0.5f, y + 10, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, view.getWidth() * 0.8f, y - 10, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(move);
        view.dispatchTouchEvent(up);
        down.recycle();
        move.recycle();
        up.recycle();
    }

    /** Taps the submit button and answers Yes to the question whether to submit. */
    static Activity submit(Activity survey) {
        survey.findViewById(R.id.submit_button).performClick();
        OtherJobs.waitForDialog(survey, null, 10000);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        return AppHost.settle(survey, 300);
    }

    /** Clicks a button of the dialog shown last and lets the click be handled. */
    static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the dialog shown last shows. */
    static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The message of the dialog shown last if it is still showing, or null. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Does Android's part when the app finishes the activity: pauses, stops and destroys it. */
    static void close(Activity activity) {
        if (!activity.isFinishing()) {
            throw new AssertionError(activity + " is not finishing");
        }
        Instrumentation android = ShadowInstrumentation.getInstrumentation();
        android.callActivityOnPause(activity);
        android.callActivityOnStop(activity);
        android.callActivityOnDestroy(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The heartbeat event types the stub server logged for the survey, in order. */
    static List<String> heartbeats(int surveyId) throws Exception {
        List<String> types = new ArrayList<>();
        File log = new File(SyncServer.STATE, "heartbeats.log");
        if (!log.exists()) {
            return types;
        }
        for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
            String query = "&" + line.substring(line.indexOf(' ') + 1) + "&";
            if (query.contains("&surveyId=" + surveyId + "&")) {
                int at = query.indexOf("&eventType=") + "&eventType=".length();
                types.add(query.substring(at, query.indexOf('&', at)));
            }
        }
        return types;
    }

    /** The uploads the stub server holds for the survey, oldest first. */
    static List<String> uploads(int surveyId) throws Exception {
        List<String> found = new ArrayList<>();
        File[] files = new File(SyncServer.STATE, "responses").listFiles();
        if (files == null) {
            return found;
        }
        java.util.Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        for (File file : files) {
            String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (xml.contains("<surveyresponse id=\"" + surveyId + "\"") || xml.matches("(?s).*<surveyresponse[^>]* id=\"" + surveyId + "\".*")) {
                found.add(xml);
            }
        }
        return found;
    }

    private static ListView shownList(View view, int surveyId) {
        if (view instanceof ListView && view.isShown()) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (((Survey) adapter.getItem(i)).getSurveyId() == surveyId) {
                    return (ListView) view;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = shownList(((ViewGroup) view).getChildAt(i), surveyId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int count(DatabaseHelper db) {
        try {
            return db.getSurveyList().size();
        } catch (Exception e) {
            return -1;
        }
    }
}
