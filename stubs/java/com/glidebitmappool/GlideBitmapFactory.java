// Stand-in for GlideBitmapPool (not served): bitmap decoding, handed on to
// android.graphics.BitmapFactory.
package com.glidebitmappool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes bitmaps with android.graphics.BitmapFactory.
 */
public final class GlideBitmapFactory {

    private GlideBitmapFactory() {
    }

    /** The whole image at the file path, or null if it cannot be decoded. */
    public static Bitmap decodeFile(String pathName) {
        return BitmapFactory.decodeFile(pathName);
    }

    /**
     * The image at the file path scaled to reqWidth x reqHeight, or null if it cannot be decoded.
     * It is first decoded at the largest power-of-two reduction that stays at least that size.
     */
    public static Bitmap decodeFile(String pathName, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap sampled = BitmapFactory.decodeFile(pathName, options);
        if (sampled == null || (sampled.getWidth() == reqWidth && sampled.getHeight() == reqHeight)) {
            return sampled;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(sampled, reqWidth, reqHeight, true);
        if (scaled != sampled) {
            sampled.recycle();
        }
        return scaled;
    }

    /** The image in data[offset, offset + length), or null if it cannot be decoded. */
    public static Bitmap decodeByteArray(byte[] data, int offset, int length) {
        return BitmapFactory.decodeByteArray(data, offset, length);
    }
}
