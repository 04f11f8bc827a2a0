package com.velnodex.qts.androidapp.jobs;

import static com.velnodex.qts.androidapp.jobs.PhoneJobs.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.SurveyResponse;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Leave survey 101 half done and save the response under a name; on the next opening find it in
 * the unfinished list, rename it, resume it with its answers, and delete it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneUnfinishedResponsesJobTest {

    @Test
    public void aHalfDoneResponseIsSavedRenamedResumedAndDeleted() throws Exception {
        Activity main = PhoneJobs.logIn();
        DatabaseHelper db = DatabaseHelper.getInstance(main);

        Activity s = PhoneJobs.scrollToEnd(PhoneJobs.open(main, 101));
        ((EditText) view(s, 2, R.id.answer_area)).setText("Carol");
        PhoneJobs.clickText(PhoneJobs.element(s, 15).getView(), "YES");
        // a Likert item whose answer ids (4..6) are not its button positions
        PhoneJobs.element(s, 30).getView().findViewWithTag(5).performClick();
        s = AppHost.settle(s, 300);

        // Leaving asks what to do with the answers: save them, under a name.
        s = PhoneJobs.up(s);
        assertEquals(s.getString(R.string.dialog_exit_survey_message), PhoneJobs.dialogMessage());
        PhoneJobs.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        PhoneJobs.find(PhoneJobs.dialogView(), EditText.class).setText("Lobby Carol");
        PhoneJobs.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        s = AppHost.settle(s, 300);
        assertTrue(s.isFinishing());
        PhoneJobs.close(s);
        AppHost.waitFor(main, "the saved response", () -> savedNames(db).equals("[Lobby Carol]"), 5000);

        // The next opening lists it; rename it there.
        s = OtherJobs.waitForView(PhoneJobs.open(main, 101), R.id.unfinished_list);
        ListView list = s.findViewById(R.id.unfinished_list);
        assertTrue(AppHost.visibleTexts(list).contains("Lobby Carol"));
        s = menuOnRow(s, list, R.id.rename);
        PhoneJobs.find(PhoneJobs.dialogView(), EditText.class).setText("Lobby C.");
        PhoneJobs.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        s = AppHost.waitFor(s, "the new name", () -> savedNames(db).equals("[Lobby C.]"), 5000);
        assertTrue(AppHost.visibleTexts(list).contains("Lobby C."));

        // Resume it: the answers are back; leaving a resumed response asks nothing.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        s = PhoneJobs.scrollToEnd(s);
        assertEquals("Carol", ((EditText) view(s, 2, R.id.answer_area)).getText().toString());
        assertEquals("1", PhoneJobs.element(s, 15).getElement().getResponseValue());
        assertTrue(PhoneJobs.element(s, 30).getView().findViewWithTag(5).isActivated());
        s = PhoneJobs.up(s);
        assertTrue(s.isFinishing());
        PhoneJobs.close(s);
        assertEquals("[Lobby C.]", savedNames(db));

        // Delete it from the list.
        s = OtherJobs.waitForView(PhoneJobs.open(main, 101), R.id.unfinished_list);
        list = s.findViewById(R.id.unfinished_list);
        s = menuOnRow(s, list, R.id.delete);
        PhoneJobs.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        s = AppHost.waitFor(s, "no saved response", () -> savedNames(db).equals("[]"), 5000);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, db.getSurvey(101).getUnfinish());

        // Two saved responses; in select mode the first is ticked, then its row is rebound to the
        // second, as a scrolled list does: the first stays selected and is the one deleted.
        saveHalfDone(PhoneJobs.open(main, 101), "Hall A");
        s = OtherJobs.waitForView(PhoneJobs.open(main, 101), R.id.unfinished_list);
        s.findViewById(R.id.start_new_response).performClick();
        saveHalfDone(s, "Hall B");
        s = OtherJobs.waitForView(PhoneJobs.open(main, 101), R.id.unfinished_list);
        list = s.findViewById(R.id.unfinished_list);
        shadowOf(s).clickMenuItem(R.id.unfinished_select_option);
        s = AppHost.settle(s, 200);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        String kept = ((SurveyResponse) list.getAdapter().getItem(1)).getSavedName();
        list.getAdapter().getView(1, list.getChildAt(0), list);
        s.findViewById(R.id.trash_bin_all_selected).performClick();
        AppHost.waitFor(s, "only " + kept + " left", () -> savedNames(db).equals("[" + kept + "]"), 5000);
    }

    /** Answers the first question of the shown form, leaves it and saves the response as name. */
    private static void saveHalfDone(Activity s, String name) {
        s = PhoneJobs.scrollToEnd(s);
        ((EditText) view(s, 2, R.id.answer_area)).setText(name);
        s = PhoneJobs.up(AppHost.settle(s, 300));
        PhoneJobs.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        PhoneJobs.find(PhoneJobs.dialogView(), EditText.class).setText(name);
        PhoneJobs.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        PhoneJobs.close(AppHost.settle(s, 300));
    }

    /** Opens the options of the list's first row and picks the menu item. */
    private static Activity menuOnRow(Activity s, ListView list, int item) {
        list.getChildAt(0).findViewById(R.id.item_options).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        return AppHost.settle(s, 200);
    }

    /** The names of the survey's saved (unfinished) responses. */
    private static String savedNames(DatabaseHelper db) {
        try {
            List<SurveyResponse> saved = db.getUnfinishedSurveyResponseBySurveyID(101);
            StringBuilder names = new StringBuilder("[");
            for (SurveyResponse response : saved) {
                names.append(names.length() > 1 ? ", " : "").append(response.getSavedName());
            }
            return names.append("]").toString();
        } catch (Exception e) {
            return e.toString();
        }
    }
}
