/*
 * Runs DeviceUtil.isTablet under three screen configurations, each set per test by Robolectric
 * qualifiers. The first has a 600dp smallest width, the second a large size class at 480dp, and
 * the third a normal 360dp phone. Only the first two are expected to be tablets, so the large size
 * class is enough even below 600dp.
 */
package com.velnodex.qts.androidapp.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Tablet detection by the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceUtilTest {

    @Test
    @Config(qualifiers = "sw600dp")
    public void smallestWidth600dpIsTablet() {
        assertTrue(DeviceUtil.isTablet(RuntimeEnvironment.getApplication()));
    }

    @Test
    @Config(qualifiers = "sw480dp-w480dp-h640dp-large")
    public void largeScreenSizeClassIsTablet() {
        assertTrue(DeviceUtil.isTablet(RuntimeEnvironment.getApplication()));
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp-normal")
    public void normalPhoneScreenIsNotTablet() {
        assertFalse(DeviceUtil.isTablet(RuntimeEnvironment.getApplication()));
    }
}
