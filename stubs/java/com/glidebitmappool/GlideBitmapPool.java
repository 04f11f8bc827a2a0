// Stand-in for GlideBitmapPool (not served): a pool of reusable bitmaps; this stand-in keeps no
// pool and recycles what it is given.
package com.glidebitmappool;

import android.graphics.Bitmap;

/**
 * Bitmap pool without a pool: bitmaps handed back are recycled at once.
 */
public final class GlideBitmapPool {

    private GlideBitmapPool() {
    }

    /** Accepts the pool size; there is no pool to size. */
    public static void initialize(int maxSize) {
    }

    /** Frees the bitmap's pixels; the caller must not use it afterwards. */
    public static void putBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
