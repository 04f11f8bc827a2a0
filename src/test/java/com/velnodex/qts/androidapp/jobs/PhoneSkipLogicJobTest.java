package com.velnodex.qts.androidapp.jobs;

import static com.velnodex.qts.androidapp.jobs.PhoneJobs.answerScreen;
import static com.velnodex.qts.androidapp.jobs.PhoneJobs.clickText;
import static com.velnodex.qts.androidapp.jobs.PhoneJobs.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.container.phone.PhoneSurveyContainerFragment;
import com.velnodex.qts.androidapp.elements.phone.PhoneBaseElementFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Take survey 102, whose questions follow basic (per answer) and complex (expression) skip logic:
 * the form shows only the questions the answers lead to, and only those are uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneSkipLogicJobTest {

    @Test
    public void answersChooseTheQuestionsShownAndUploaded() throws Exception {
        Activity main = PhoneJobs.logIn();
        int before = PhoneJobs.uploads(102).size();
        Activity s = PhoneJobs.open(main, 102);
        final Activity opened = s;
        s = loaded(AppHost.waitFor(s, "question 1", () -> PhoneJobs.element(opened, 1) != null, 10000));

        // Question 1 branches, so nothing follows it until it is answered.
        assertEquals(Arrays.asList(1), shown(s));
        assertNull(PhoneJobs.endScreen(s));

        // No: on to 4, whose answer question 5's condition waits for.
        s = choose(s, 1, "No");
        assertEquals(Arrays.asList(1, 4), shown(s));

        // Web shows 5; 7 is for returning visitors only; 8 waits for the topics of 6.
        s = choose(s, 4, "Web");
        assertEquals(Arrays.asList(1, 4, 5, 6), shown(s));
        ((EditText) view(s, 5, R.id.answer_area)).setText("example.org");
        assertNull(PhoneJobs.endScreen(s));

        s = pick(s, 6, "Science");
        assertEquals(Arrays.asList(1, 4, 5, 6, 8), shown(s));
        assertNotNull(PhoneJobs.endScreen(s));

        // Yes on 1 brings in 2, 3 and 7; Friend on 4 takes 5 out again.
        s = choose(s, 1, "Yes");
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8), shown(s));
        s = choose(s, 4, "Friend");
        assertEquals(Arrays.asList(1, 2, 3, 4, 6, 7, 8), shown(s));
        assertNotNull(PhoneJobs.endScreen(s));

        clickText(PhoneJobs.element(s, 7).getView(), "YES");
        s = PhoneJobs.submit(s);
        s = AppHost.waitFor(s, "the upload", () -> count() > before, 15000);

        String upload = PhoneJobs.uploads(102).get(before);
        // Only the questions the answers led to are uploaded: 5, answered and then left, is not.
        assertEquals(Arrays.asList(1, 2, 3, 4, 6, 7, 8), uploadedIds(upload));
    }

    /** Opens the question's answer screen and taps the answer (a single choice closes it). */
    private static Activity choose(Activity s, int position, String answer) {
        view(s, position, R.id.tap_to_answer_button).performClick();
        s = PhoneJobs.waitForAnswerScreen(s, "MultiChoiceAnswerFragmentTag");
        clickText(answerScreen(s, "MultiChoiceAnswerFragmentTag").getView(), answer);
        return loaded(AppHost.settle(s, 800));
    }

    /** Opens the multi-select answer screen, toggles the answer and taps done. */
    private static Activity pick(Activity s, int position, String answer) {
        view(s, position, R.id.tap_to_answer_button).performClick();
        s = PhoneJobs.waitForAnswerScreen(s, "MultiSelectAnswerFragmentTag");
        View screen = answerScreen(s, "MultiSelectAnswerFragmentTag").getView();
        clickText(screen, answer);
        screen.findViewById(R.id.done_button).performClick();
        return loaded(AppHost.settle(s, 800));
    }

    /** Waits until the form is done loading questions: a load still running drops the next answer's. */
    private static Activity loaded(Activity s) {
        return AppHost.waitFor(s, "the questions to load", () -> {
            try {
                Field loading = PhoneSurveyContainerFragment.class.getDeclaredField("isLoadingElements");
                loading.setAccessible(true);
                return !loading.getBoolean(PhoneJobs.form(s));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }, 10000);
    }

    /** Positions of the questions shown in the form, in order. */
    private static List<Integer> shown(Activity s) {
        TreeSet<Integer> positions = new TreeSet<>();
        for (Fragment child : PhoneJobs.form(s).getChildFragmentManager().getFragments()) {
            if (child instanceof PhoneBaseElementFragment && child.getView() != null && child.getView().isShown()) {
                positions.add(((PhoneBaseElementFragment) child).getElement().getPosition());
            }
        }
        return new ArrayList<>(positions);
    }

    private static List<Integer> uploadedIds(String xml) {
        TreeSet<Integer> ids = new TreeSet<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<response [^>]*\\bid=\"(\\d+)\"").matcher(xml);
        while (m.find()) {
            ids.add(Integer.parseInt(m.group(1)));
        }
        return new ArrayList<>(ids);
    }

    private static int count() {
        try {
            return PhoneJobs.uploads(102).size();
        } catch (Exception e) {
            return -1;
        }
    }
}
