package com.velnodex.qts.androidapp;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Starts the app as Android would (see README, "Starting the app"): not part of the test run.
 * -Ddevice=tablet runs it on a landscape tablet screen; -Dsettle=ms sets how long it runs.
 * Writes target/screen-phone.png (or screen-tablet.png) and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        String device = System.getProperty("device", "phone");
        String qualifiers = "tablet".equals(device) ? "w1280dp-h800dp-xlarge-land-mdpi" : null;
        Activity front = AppHost.launch(qualifiers, Long.getLong("settle", 5000L));
        File png = new File("target/screen-" + device + ".png");
        AppHost.screenshot(front, png);
        System.out.println("Screen: " + front.getClass().getName() + " -> " + png.getAbsolutePath());
        for (String text : AppHost.visibleTexts(front.getWindow().getDecorView())) {
            System.out.println("  | " + text);
        }
    }
}
