/*
 * Drives survey 101 end to end under Robolectric through the PhoneJobs and AppHost helpers: one
 * test logs in, sets a GPS fix and permissions, answers each question by its position (wrong
 * values first where the type checks input, then right ones), and submits. Each step hands on the
 * Activity the helpers return as s, and later steps keep using that one. The upload is found by
 * its index in the server's list for survey 101, counted before any answer, and responses() turns
 * its XML into a map from response id to raw text for the checks. takePhoto and MediaStoreStandIn
 * act as the camera app and the media store for question 34.
 */
package com.velnodex.qts.androidapp.jobs;

import static com.velnodex.qts.androidapp.jobs.PhoneJobs.answerScreen;
import static com.velnodex.qts.androidapp.jobs.PhoneJobs.clickText;
import static com.velnodex.qts.androidapp.jobs.PhoneJobs.element;
import static com.velnodex.qts.androidapp.jobs.PhoneJobs.touch;
import static com.velnodex.qts.androidapp.jobs.PhoneJobs.typeOnKeyboard;
import static com.velnodex.qts.androidapp.jobs.PhoneJobs.up;
import static com.velnodex.qts.androidapp.jobs.PhoneJobs.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;
import com.velnodex.qts.androidapp.common.view.SignatureAreaView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Take survey 101 on a phone: answer every question type through its own views, with a rejected
 * answer first where the type checks input and the mandatory question left out once, submit, see
 * the end screen, and find one value per answer type in the upload the server stored.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneSurveyAllTypesJobTest {

    /**
     * Order matters: the rejected answers must be typed and refused before the valid ones, and
     * question 2 stays empty until the mandatory check has been seen to stop the first complete
     * submit.
     */
    @Test
    public void everyQuestionTypeIsAnsweredAndUploaded() throws Exception {
        Activity main = PhoneJobs.logIn();
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so taking the photo, writing its file and reading the location raise no
        // permission prompt that would block the steps below.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Where the phone is: the device's last GPS fix.
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The upload keeps six decimals, so this fix is expected back as latitude 45.501689 and
        // longitude -73.567256 (see the check after the submit).
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5016894);
        here.setLongitude(-73.5672561);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The server list only grows, so the new upload is the element at index before.
        int before = PhoneJobs.uploads(101).size();

        // This text is checked on the form before any answer, once it has been scrolled to its
        // end.
        Activity s = PhoneJobs.scrollToEnd(PhoneJobs.open(main, 101));
        List<String> texts = AppHost.visibleTexts(s.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Your answers were saved."));

        // Rejected answers where the type checks its input; submit refuses them.
        s = typeOnKeyboard(s, view(s, 4, R.id.answer_area), R.id.number_keyboard_view, "150");
        // Like "150" on question 4, "5.5" is refused here while "1.75" is taken later, so the
        // check is on the value and not on the keys.
        s = typeOnKeyboard(s, view(s, 5, R.id.answer_area), R.id.number_keyboard_view, "5.5");
        ((EditText) view(s, 7, R.id.answer_area)).setText("alice@");
        // This text is not cleared: the valid digits typed later are appended to it, so "41655"
        // followed by "50123" uploads as "(416) 555-0123".
        s = typeOnKeyboard(s, view(s, 10, R.id.phone_main_text), R.id.phone_number_keyboard_view, "41655");
        // Three digits are refused; the later "45" is appended, making "12345", which is accepted.
        s = typeOnKeyboard(s, view(s, 12, R.id.answer_area), R.id.number_keyboard_view, "123");
        // The second half "0B1" is typed after this one, and the upload joins them as "K1A 0B1".
        s = typeOnKeyboard(s, view(s, 13, R.id.answer_area), R.id.postal_code_keyboard_view, "K1A");
        ((EditText) view(s, 14, R.id.answer_area)).setText("not a site");
        // Submit must refuse every wrong answer at once, which the next check and the loop over
        // the seven positions confirm.
        s = PhoneJobs.submit(s);
        // dialogMessage reads the dialog now showing, so the check has to run before the dialog is
        // closed.
        assertEquals(s.getString(R.string.dialog_message_invalid_data), PhoneJobs.dialogMessage());
        for (int position : new int[] {4, 5, 7, 10, 12, 13, 14}) {
            assertFalse("question " + position + " takes a wrong answer", element(s, position).isValid());
        }
        // Closing the dialog is needed before the form takes input again.
        PhoneJobs.clickDialogButton(android.app.AlertDialog.BUTTON_POSITIVE);

        // Valid answers, each through the question's own views.
        s = typeOnKeyboard(s, view(s, 4, R.id.answer_area), R.id.number_keyboard_view, "<<<42");
        // Each value starts with "<<<", one per character of the refused value typed earlier
        // ("150", "5.5"); the upload expects only 42 and 1.75, so those keys must remove the old
        // text.
        s = typeOnKeyboard(s, view(s, 5, R.id.answer_area), R.id.number_keyboard_view, "<<<1.75");
        s = typeOnKeyboard(s, view(s, 6, R.id.answer_area), R.id.number_keyboard_view, "12.50");
        ((EditText) view(s, 3, R.id.answer_area)).setText("Nice & quiet");
        ((EditText) view(s, 7, R.id.answer_area)).setText("alice@example.com");
        ((EditText) view(s, 8, R.id.answer_area)).setText("copy@example.com");
        s = typeOnKeyboard(s, view(s, 9, R.id.answer_area), R.id.alphanumeric_keyboard_view, "AB12");
        // Appended to "41655" already in the field: ten digits in all, uploaded as "(416)
        // 555-0123".
        s = typeOnKeyboard(s, view(s, 10, R.id.phone_main_text), R.id.phone_number_keyboard_view, "50123");
        // The extension goes in its own field and is uploaded after the number, separated by a
        // comma: "...,42".
        s = typeOnKeyboard(s, view(s, 10, R.id.phone_extension_text), R.id.phone_number_keyboard_view, "42");
        // The international field takes the digits, spaces and plus sign as typed, and the upload
        // checks the same text.
        s = typeOnKeyboard(s, view(s, 11, R.id.answer_area), R.id.phone_intl_number_keyboard_view, "+44 20 7946");
        s = typeOnKeyboard(s, view(s, 12, R.id.answer_area), R.id.number_keyboard_view, "45");
        // Appended after "K1A"; the upload puts a space between the halves.
        s = typeOnKeyboard(s, view(s, 13, R.id.answer_area), R.id.postal_code_keyboard_view, "0B1");
        ((EditText) view(s, 14, R.id.answer_area)).setText("www.example.com");
        // Choice buttons are found by their label; the upload carries a number instead of the
        // label ("2" for NO, "1" for TRUE, "2" for FEMALE).
        clickText(element(s, 15).getView(), "NO");
        clickText(element(s, 16).getView(), "TRUE");
        clickText(element(s, 17).getView(), "FEMALE");

        // Tapping the question opens a separate answer screen, which must be waited for by its
        // fragment tag before its views exist.
        view(s, 18, R.id.tap_to_answer_button).performClick();
        s = PhoneJobs.waitForAnswerScreen(s, "MultiChoiceAnswerFragmentTag");
        View choices = answerScreen(s, "MultiChoiceAnswerFragmentTag").getView();
        // The Other label comes from the app's string resource, so the tap does not depend on the
        // literal text.
        clickText(choices, s.getString(R.string.element_multi_choice_other_answer));
        // The settle lets the Other text field appear before find looks it up on the next line.
        s = AppHost.settle(s, 200);
        // The upload stores this text after the Other key, with its comma percent-encoded:
        // "Paper%2C local".
        PhoneJobs.find(choices, EditText.class).setText("Paper, local");
        // Choosing Other does not close the screen, so up returns to the form.
        s = up(s);

        view(s, 19, R.id.tap_to_answer_button).performClick();
        s = PhoneJobs.waitForAnswerScreen(s, "MultiSelectAnswerFragmentTag");
        View multiSelect = answerScreen(s, "MultiSelectAnswerFragmentTag").getView();
        // two answers at most: the third is disabled until Reset
        clickText(multiSelect, "Garden");
        // With two answers chosen the limit is reached, which disables the remaining option.
        clickText(multiSelect, "Shop");
        assertFalse(PhoneJobs.withText(multiSelect, "Cafe").isEnabled());
        // Reset clears the choices and enables every option again, as the next check shows.
        multiSelect.findViewById(R.id.reset_button).performClick();
        assertTrue(PhoneJobs.withText(multiSelect, "Cafe").isEnabled());
        clickText(multiSelect, "Garden");
        clickText(multiSelect, "Shop");
        clickText(multiSelect, "Cafe");
        // Done is what saves the multi-select answer and closes its screen; the upload expects
        // "1,3" for this question.
        multiSelect.findViewById(R.id.done_button).performClick();
        s = AppHost.settle(s, 200);

        // tapImage takes a zero-based index, and the upload counts from one: index 1 gives "2",
        // indices 0 and 3 give "1,4".
        PhoneJobs.tapImage(element(s, 20).getView(), 1);
        PhoneJobs.tapImage(element(s, 21).getView(), 0);
        PhoneJobs.tapImage(element(s, 21).getView(), 3);
        // A touch at 99% of the slider's width is uploaded as "4".
        touch(view(s, 22, R.id.slider), 0.99f);

        view(s, 23, R.id.tap_to_answer_button).performClick();
        s = PhoneJobs.waitForAnswerScreen(s, "ListPickerAnswerFragmentTag");
        ListView rows = answerScreen(s, "ListPickerAnswerFragmentTag").getView().findViewById(R.id.list_view);
        // Row 2 is passed as both position and id, and the upload gives "3".
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        s = AppHost.settle(s, 200);

        view(s, 24, R.id.tap_to_answer_button).performClick();
        s = AppHost.settle(s, 200);
        // The tap opens a date dialog, so the newest dialog is taken as the picker.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument counts from zero, so month 4 is uploaded as 05.
        date.updateDate(2024, 4, 17);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        s = AppHost.settle(s, 200);

        // A touch at 70% of the small rating bar's width is uploaded as "4".
        touch(view(s, 25, R.id.rating_bar_small), 0.7f);
        GridView faces = view(s, 26, R.id.satisfaction_grid_view);
        // Grid position 3 is uploaded as "4".
        faces.performItemClick(faces.getChildAt(3), 3, 3);
        // Tapping the label "9" is uploaded as "10".
        clickText(element(s, 27).getView(), "9");
        // Likert buttons are found by their answer id used as the view tag, not by their place in
        // the row.
        clickLikert(element(s, 29).getView(), 3);
        clickLikert(element(s, 30).getView(), 4);
        // tapping the chosen answer again clears it, and the group keeps no trace of it
        clickLikert(element(s, 30).getView(), 4);
        // Element 28 is read after the clearing tap and must be empty.
        assertEquals("", element(s, 28).getElement().getResponseValue());
        // A third tap picks 4 again, which is what the upload expects for question 30.
        clickLikert(element(s, 30).getView(), 4);

        // Tapping in the order Service, Price, Quality is uploaded as "3,1,2".
        view(s, 31, R.id.tap_to_answer_button).performClick();
        s = PhoneJobs.waitForAnswerScreen(s, "RankingAnswerFragmentTag");
        View ranking = answerScreen(s, "RankingAnswerFragmentTag").getView();
        clickText(ranking, "Service");
        clickText(ranking, "Price");
        clickText(ranking, "Quality");
        ranking.findViewById(R.id.done_button).performClick();
        s = AppHost.settle(s, 200);

        clickText(element(s, 32).getView(), "I agree");

        view(s, 33, R.id.tap_to_answer_button).performClick();
        s = PhoneJobs.waitForAnswerScreen(s, "MapPointAnswerFragmentTag");
        // The map click is made through the map fragment's getMapAsync callback, and done then
        // stores the point; the upload expects "43.653226,-79.383184".
        Fragment map = answerScreen(s, "MapPointAnswerFragmentTag");
        ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> googleMap.performClick(new LatLng(43.653226, -79.383184)));
        map.getView().findViewById(R.id.done_button).performClick();
        s = AppHost.settle(s, 200);

        // Question 34 is answered through the camera intent and its result, not through a view of
        // the form.
        s = takePhoto(s);

        view(s, 35, R.id.tap_to_answer_button).performClick();
        s = PhoneJobs.waitForAnswerScreen(s, "SignatureCaptureAnswerFragmentTag");
        View signature = answerScreen(s, "SignatureCaptureAnswerFragmentTag").getView();
        // drag draws on the signature area; the upload holds the image as PNG data text.
        PhoneJobs.drag((SignatureAreaView) signature.findViewById(R.id.signature_area));
        signature.findViewById(R.id.done_button).performClick();
        s = AppHost.settle(s, 200);

        view(s, 36, R.id.tap_to_answer_button).performClick();
        s = PhoneJobs.waitForAnswerScreen(s, "QRCodeAnswerFragmentTag");
        // Only the scanner's opening is checked; leaving it gives this question an empty value in
        // the upload.
        assertNotNull("the code scanner opens", answerScreen(s, "QRCodeAnswerFragmentTag"));
        s = up(s);

        view(s, 37, R.id.tap_to_answer_button).performClick();
        s = PhoneJobs.waitForAnswerScreen(s, "StopWatchAnswerFragmentTag");
        View watch = answerScreen(s, "StopWatchAnswerFragmentTag").getView();
        watch.findViewById(R.id.start_stop_button).performClick();
        // Advances the main looper's clock 2.5 seconds between start and stop; the upload is
        // checked only for the time's format.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        watch.findViewById(R.id.start_stop_button).performClick();
        watch.findViewById(R.id.done_button).performClick();
        s = AppHost.settle(s, 200);

        view(s, 38, R.id.tap_to_answer_button).performClick();
        s = PhoneJobs.waitForAnswerScreen(s, "SwipeToRevealAnswerFragmentTag");
        View swipe = answerScreen(s, "SwipeToRevealAnswerFragmentTag").getView();
        // The swipe area has to be dragged before done; the upload takes "1" or "2" for this
        // question.
        PhoneJobs.drag(swipe.findViewById(R.id.landscape_scratch_swipe_area));
        swipe.findViewById(R.id.done_button).performClick();
        s = AppHost.settle(s, 200);

        // The mandatory question left empty stops the submit.
        s = PhoneJobs.submit(s);
        // Every other answer is valid now, so only the empty mandatory question 2 can cause this
        // message.
        assertEquals(s.getString(R.string.dialog_message_mandatory_check_fail), PhoneJobs.dialogMessage());
        PhoneJobs.clickDialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
        // The refused submit must send nothing: the server list still has before entries.
        assertEquals(before, PhoneJobs.uploads(101).size());

        ((EditText) view(s, 2, R.id.answer_area)).setText("Alice");
        s = PhoneJobs.submit(s);
        // Polls the server every step until a new upload arrives, for up to 15 seconds.
        s = AppHost.waitFor(s, "the upload", () -> uploadCount() > before, 15000);

        String upload = PhoneJobs.uploads(101).get(before);
        // Attributes are matched with a leading space and quotes so that another attribute ending
        // in the same name cannot match.
        assertTrue(upload, upload.contains(" latitude=\"45.501689\"") && upload.contains(" longitude=\"-73.567256\""));
        assertTrue(upload, upload.contains(" completionstatus=\"0\""));
        Map<Integer, String> values = responses(upload);
        assertEquals("Alice", values.get(2));
        // responses() returns the raw XML text without unescaping, so the ampersand typed on
        // question 3 is seen as &amp;.
        assertEquals("Nice &amp; quiet", values.get(3));
        assertEquals("42", values.get(4));
        assertEquals("1.75", values.get(5));
        assertEquals("12.50", values.get(6));
        assertEquals("alice@example.com", values.get(7));
        assertEquals("copy@example.com", values.get(8));
        assertEquals("AB12", values.get(9));
        assertEquals("(416) 555-0123,42", values.get(10));
        assertEquals("+44 20 7946", values.get(11));
        assertEquals("12345", values.get(12));
        assertEquals("K1A 0B1", values.get(13));
        assertEquals("www.example.com", values.get(14));
        assertEquals("2", values.get(15));
        assertEquals("1", values.get(16));
        assertEquals("2", values.get(17));
        // The Other answer is stored as the option's key followed by the typed text, with the
        // comma percent-encoded.
        assertEquals("surveyelementsubtype.multichoice.other_answer_keyPaper%2C local", values.get(18));
        assertEquals("1,3", values.get(19));
        assertEquals("2", values.get(20));
        assertEquals("1,4", values.get(21));
        assertEquals("4", values.get(22));
        assertEquals("3", values.get(23));
        assertEquals("2024-05-17", values.get(24));
        assertEquals("4", values.get(25));
        assertEquals("4", values.get(26));
        assertEquals("10", values.get(27));
        assertEquals("3", values.get(29));
        assertEquals("4", values.get(30));
        assertEquals("3,1,2", values.get(31));
        assertEquals("2", values.get(32));
        assertEquals("43.653226,-79.383184", values.get(33));
        // Only checked as base64 text with the prefix expected for the JPEG written by takePhoto,
        // since its bytes are not fixed.
        assertTrue(values.get(34), values.get(34).matches("/9j/[A-Za-z0-9+/=\\s]+"));
        // The signature is checked only for the data URL prefix, since the drawn bytes vary.
        assertTrue(values.get(35), values.get(35).startsWith("data:image/png;base64,"));
        assertEquals("", values.get(36));
        // The stopwatch's shown time (Robolectric's window never turns visible, so it does not tick).
        assertTrue(values.get(37), values.get(37).matches("\\d\\d:\\d\\d\\.\\d"));
        // Either value is accepted because the swipe may end on either side.
        assertTrue(values.get(38), values.get(38).equals("1") || values.get(38).equals("2"));
        // Positions 39 to 42 must not appear as response ids at all, not even with empty values.
        for (int display = 39; display <= 42; display++) {
            assertFalse("display element " + display + " is not uploaded", values.containsKey(display));
        }

        // A survey that is not one-time starts again, empty, for the next respondent.
        final Activity shown = s;
        // The wait is on a question 2 that exists and is empty, which only the restarted form
        // shows after Alice was typed.
        s = AppHost.waitFor(s, "a fresh form", () -> element(shown, 2) != null
                && ((EditText) view(shown, 2, R.id.answer_area)).getText().length() == 0, 5000);
        assertFalse(s.isFinishing());
    }

    /**
     * Returns -1 while the server list cannot be read, so the waiting condition stays false (-1 is
     * never above before) and polling goes on instead of failing.
     */
    private static int uploadCount() {
        try {
            return PhoneJobs.uploads(101).size();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * findViewWithTag compares tags with equals, so the boxed int matches a button tagged with the
     * same Integer answer id.
     */
    private static void clickLikert(View item, int answerId) {
        item.findViewWithTag(answerId).performClick();
    }

    /** Takes the photo as the camera app would: it writes a JPEG where asked and returns OK. */
    private static Activity takePhoto(Activity s) throws Exception {
        // Without a ResolveInfo for ACTION_IMAGE_CAPTURE the app would find no camera to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(s.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Registers MediaStoreStandIn under the media store's authority so calls to it reach
        // call() below.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);

        view(s, 34, R.id.tap_to_answer_button).performClick();
        // The app starts the camera for a result; the request carries the output Uri the photo
        // must be written to.
        ShadowActivity.IntentForResult request = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a black 640×480 JPEG at the file path of the output Uri, as the camera app would.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        // Hands the OK result back for the same request intent, with no data intent, since the
        // photo is in the file.
        shadowOf(s).receiveResult(request.intent, Activity.RESULT_OK, null);
        // A longer settle than the others, so the app can read the file and store the answer.
        return AppHost.settle(s, 300);
    }

    /**
     * The device's media store, as far as Android asks it when a file: output goes to the camera
     * app: it scans the file and hands back its address, here the file's own.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Whatever the method, returns a Bundle whose EXTRA_STREAM is the file: Uri of the path
         * passed as arg.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Builds the Uri from the path alone, so it points to the file the camera step wrote.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets Robolectric treat the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The remaining methods return null or 0 because the app's camera path calls only
            // call().
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Pairs each <response ...> tag with its body and keys the body by the tag's id; a later
     * response with the same id overwrites an earlier one in the HashMap.
     */
    private static Map<Integer, String> responses(String xml) {
        Map<Integer, String> values = new HashMap<>();
        // DOTALL lets a body span lines, and the reluctant (.*?) stops at the first closing tag,
        // so two responses never merge into one value.
        Matcher m = Pattern.compile("<response ([^>]*)>(.*?)</response>", Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            // \b keeps an attribute that merely ends in "id" from matching.
            Matcher id = Pattern.compile("\\bid=\"(\\d+)\"").matcher(m.group(1));
            id.find();
            values.put(Integer.parseInt(id.group(1)), m.group(2));
        }
        return values;
    }
}
