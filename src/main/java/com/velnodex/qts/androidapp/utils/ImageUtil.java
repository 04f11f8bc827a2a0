package com.velnodex.qts.androidapp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.media.ExifInterface;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Bitmap scaling, rotation and Base64 JPEG encoding of photo responses.
 */
public final class ImageUtil {

    private static final String TAG = "ImageUtil";
    private static final int FULL_QUALITY = 100;

    private ImageUtil() {
    }

    /**
     * Decodes the image file scaled to the given width, keeping the aspect ratio (1600x1200 at
     * width 400 gives 400x300). Returns null when the file cannot be decoded.
     */
    public static Bitmap scaleImageToFitWidth(String path, int width) {
        return scaleImageToFitWidth(path, width, false);
    }

    /**
     * Same as {@link #scaleImageToFitWidth(String, int)}; with onlyScaleDown an image that is not
     * wider than width keeps its own size.
     */
    public static Bitmap scaleImageToFitWidth(String path, int width, boolean onlyScaleDown) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || width <= 0) {
            Log.e(TAG, "Cannot decode image: " + path);
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize(bounds.outWidth, width);
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            Log.e(TAG, "Cannot decode image: " + path);
            return null;
        }
        if (decoded.getWidth() == width || (onlyScaleDown && decoded.getWidth() <= width)) {
            return decoded;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width,
                scaledHeight(decoded.getWidth(), decoded.getHeight(), width), true);
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }

    /**
     * Turns the bitmap decoded from the file upright, following the file's EXIF orientation.
     * Returns the bitmap itself when no rotation is needed.
     */
    public static Bitmap rotateImageToPortrait(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot read EXIF of " + path + ": " + e.getMessage(), e);
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Encodes the bitmap as a full-quality JPEG in Base64. With recycle the bitmap is recycled
     * afterwards. A null bitmap gives "".
     */
    public static String imageToString(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) {
            return "";
        }
        String encoded = imageToStringCustomCompression(bitmap, FULL_QUALITY);
        if (recycle) {
            bitmap.recycle();
        }
        return encoded;
    }

    /**
     * Encodes the bitmap as a JPEG of the given quality (0-100) in Base64.
     */
    public static String imageToStringCustomCompression(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Decodes a Base64 image and re-encodes it as a JPEG of the given quality. The input is
     * returned unchanged if it cannot be decoded.
     */
    public static String encodedImageToStringCustomCompression(String encodedImage, int quality) {
        try {
            byte[] bytes = Base64.decode(encodedImage, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                Log.e(TAG, "Encoded image could not be decoded");
                return encodedImage;
            }
            String result = imageToStringCustomCompression(bitmap, quality);
            bitmap.recycle();
            return result;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid Base64 image: " + e.getMessage(), e);
            return encodedImage;
        }
    }

    /**
     * Approximate in-memory size in bytes of a String of the given length: 2 bytes per char plus
     * 45 bytes, rounded down to a multiple of 8 (length 1000 gives 2040).
     */
    public static int getByteSizeFromStringLength(int stringLength) {
        int byteSize = stringLength * 2 + 45;
        return (byteSize / 8) * 8;
    }

    /**
     * Largest power of two that keeps the decoded width at least reqWidth (4000 at 480 gives 8).
     */
    static int calculateInSampleSize(int srcWidth, int reqWidth) {
        int sampleSize = 1;
        while (reqWidth > 0 && srcWidth / (sampleSize * 2) >= reqWidth) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Height that keeps the aspect ratio at the new width, rounded, at least 1.
     */
    static int scaledHeight(int srcWidth, int srcHeight, int dstWidth) {
        return Math.max(1, Math.round((float) srcHeight * dstWidth / srcWidth));
    }
}
