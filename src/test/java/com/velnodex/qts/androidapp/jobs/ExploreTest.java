package com.velnodex.qts.androidapp.jobs;

import android.app.Activity;
import android.widget.EditText;

import com.velnodex.qts.androidapp.AppHost;
import com.velnodex.qts.androidapp.R;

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
public class ExploreTest {
    @Test
    public void explore() throws Exception {
        Activity main = PhoneJobs.logIn();
        ShadowLog.stream = System.out;
        Activity s = PhoneJobs.open(main, 101);
        s = PhoneJobs.scrollToEnd(s);
        ((EditText) PhoneJobs.view(s, 2, R.id.answer_area)).setText("Alice");
        s = PhoneJobs.typeOnKeyboard(s, PhoneJobs.view(s, 4, R.id.answer_area), R.id.number_keyboard_view, "42");
        s = PhoneJobs.typeOnKeyboard(s, PhoneJobs.view(s, 9, R.id.answer_area), R.id.alphanumeric_keyboard_view, "AB12");
        s = PhoneJobs.typeOnKeyboard(s, PhoneJobs.view(s, 10, R.id.phone_main_text), R.id.phone_number_keyboard_view, "4165550123");
        System.out.println("VALS " + PhoneJobs.element(s, 4).getElement().getResponseValue() + "|" + PhoneJobs.element(s, 9).getElement().getResponseValue() + "|" + PhoneJobs.element(s, 10).getElement().getResponseValue());
        s = PhoneJobs.submit(s);
        System.out.println("DIALOG " + PhoneJobs.dialogMessage());
        s = AppHost.settle(s, 3000);
        System.out.println("UPLOADS " + PhoneJobs.uploads(101));
    }
}
