/*
 * Checks three ImageUtil size helpers with worked numbers. They are the byte size estimated from a
 * string length, the power-of-two sample size for decoding to a requested width, and a height
 * scaled to a new width.
 */
package com.velnodex.qts.androidapp.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Image size arithmetic of photo recompression and scaling. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageUtilTest {

    @Test
    public void byteSizeIsTwoBytesPerCharPlus45RoundedDownTo8() {
        // 1000 characters give 2 × 1000 + 45 = 2045, rounded down to a multiple of 8: 2040.
        assertEquals(2040, ImageUtil.getByteSizeFromStringLength(1000));
        // 0 gives 45, which rounds down to 40; 1 gives 47, which is 40; 2 gives 49, which is 48.
        assertEquals(40, ImageUtil.getByteSizeFromStringLength(0));
        assertEquals(40, ImageUtil.getByteSizeFromStringLength(1));
        assertEquals(48, ImageUtil.getByteSizeFromStringLength(2));
    }

    @Test
    public void sampleSizeIsLargestPowerOfTwoKeepingRequestedWidth() {
        // Halving 4000 gives 2000, 1000 and 500, all at least 480, so 8; one more halving gives
        // 250.
        assertEquals(8, ImageUtil.calculateInSampleSize(4000, 480));
        assertEquals(2, ImageUtil.calculateInSampleSize(960, 480));
        // 959 halved is below 480, so no subsampling.
        assertEquals(1, ImageUtil.calculateInSampleSize(959, 480));
        assertEquals(1, ImageUtil.calculateInSampleSize(300, 480));
    }

    @Test
    public void scaledHeightKeepsAspectRatio() {
        // 1200 × 400 / 1600 = 300.
        assertEquals(300, ImageUtil.scaledHeight(1600, 1200, 400));
        assertEquals(640, ImageUtil.scaledHeight(1200, 1600, 480));
        // 1 × 100 / 3000 would round to 0, yet 1 is returned, so the height never drops below 1.
        assertEquals(1, ImageUtil.scaledHeight(3000, 1, 100));
    }
}
