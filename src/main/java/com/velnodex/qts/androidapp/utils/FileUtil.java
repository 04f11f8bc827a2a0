/*
 * Builds per-user, per-survey paths under the app's internal files directory, in the layout
 * <files>/<username>/f<surveyId>, with an images subfolder inside each survey folder. It also
 * removes those trees recursively and decodes image files at a reduced sample size. Depending on
 * the overload, the username comes from the survey object, from the current database user, or from
 * ConnectionManager.
 */
package com.velnodex.qts.androidapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.data.DatabaseHelper;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.protocol.ConnectionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileUtil {
    public static String getSurveyImagesDirectory(Survey surveyTemplate, Context context) {
        return getSurveyDirectory(surveyTemplate, context) + "/images";
    }

    public static String getSurveyImagesDirectory(int surveyId, Context context) {
        return getSurveyDirectory(surveyId, context) + "/images";
    }

    /**
     * When the survey has no username, the current user's name is fetched from the database and
     * written back onto the survey, so later calls take the else branch. If that lookup throws,
     * the error is logged and the literal "place_holder" is returned instead of a path.
     */
    public static String getSurveyDirectory(Survey surveyTemplate, Context context) {
        String surveyDataDirectory = getSurveyDataDirectory(context);
        String surveyDirectory = "place_holder";
        if (surveyTemplate.getUsername() == null) {
            try {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(QuickTapSurvey.getAppContext());
                surveyTemplate.setUsername(dbHelper.getCurrentUser().getUsername());
                surveyDirectory = surveyDataDirectory + "/" + surveyTemplate.getUsername() + "/f"
                        + surveyTemplate.getSurveyId();
            } catch (Exception ex) {
                Log.d(FILE_UTIL_DEBUG, String.valueOf(ex.getMessage()));
            }
        } else {
            surveyDirectory = surveyDataDirectory + "/" + surveyTemplate.getUsername() + "/f"
                    + surveyTemplate.getSurveyId();
        }

        return surveyDirectory;
    }

    /**
     * Takes the username from ConnectionManager rather than from a survey. For example, survey 42
     * for user1 gives <files>/user1/f42.
     */
    public static String getSurveyDirectory(int surveyId, Context context) {
        String surveyDirectory = getSurveyDataDirectory(context);
        ConnectionManager connectionManager = ConnectionManager.getInstance(context);
        String username = connectionManager.getUsername();
        surveyDirectory += "/" + username + "/f" + surveyId;

        return surveyDirectory;
    }

    /**
     * Ignores the passed context and always uses the application context's internal files
     * directory.
     */
    public static String getSurveyDataDirectory(Context context) {
        return QuickTapSurvey.getAppContext().getFilesDir().toString();
    }

    /**
     * Returns the text after the last slash: "a/b/c.png" gives "c.png". split drops trailing empty
     * strings, so "a/b/" gives "b", and a path made only of slashes yields an empty array and
     * therefore null.
     */
    public static String getLastPathComponent(String path) {
        if (path == null || path.isEmpty()) return null;

        String[] pathComponents = path.split("/");
        if (pathComponents != null && pathComponents.length > 0) {
            return pathComponents[pathComponents.length - 1];
        } else {
            return null;
        }
    }

    /**
     * Always returns true, whether or not anything was actually deleted.
     */
    public static boolean deleteSurveyFiles(Survey surveyTemplate, Context context) {
        File f = new File(getSurveyDirectory(surveyTemplate, context));
        Log.d(FILE_UTIL_DEBUG, "Trying to delete directory at path " + f.getAbsolutePath());
        deleteRecursive(f);
        return true;
    }

    // Delete directory and its inner content recursive
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        // Runs after the loop because File.delete cannot remove a non-empty directory; a failed
        // delete is ignored.
        fileOrDirectory.delete();
    }

    /**
     * Reads the file twice: a bounds-only pass gets the pixel size, then a second stream decodes
     * with the chosen inSampleSize. Returns null if the file is missing; any other exception
     * propagates. Both streams are closed in finally, and errors from closing them are ignored.
     */
    public static Bitmap decodeImageFile(String imgPath, int requiredHeight, int requiredWidth) {
        FileInputStream fis = null;
        FileInputStream fis2 = null;
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            File f = new File(imgPath);
            fis = new FileInputStream(f);
            // Opened up front because the bounds pass consumes fis, and the real decode needs a
            // stream that starts at the beginning of the file.
            fis2 = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);

            Log.e("*****", "Image size: " + o.outWidth + "x" + o.outHeight);

            // Find the correct scale value. It should be the power of 2
            int scale = 1;
            int scaledHeight = o.outHeight / scale / 2;
            int scaledWidth = o.outWidth / scale / 2;
            // Doubles scale while halving once more would still meet both required sizes. Example:
            // a 4000x3000 image with 500x500 required tests 2000x1500 at scale 1, 1000x750 at
            // scale 2, and 500x375 at scale 4, where the height fails. So scale stays 4 and the
            // bitmap decodes to about 1000x750.
            while (scaledWidth >= requiredWidth && scaledHeight >= requiredHeight) {
                scale *= 2;
                scaledHeight = o.outHeight / scale / 2;
                scaledWidth = o.outWidth / scale / 2;
            }

            Log.e("*****", "Scale to: " + scale);

            // Decode with inSampleSize from a fresh stream
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            return BitmapFactory.decodeStream(fis2, null, o2);
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
            if (fis2 != null) {
                try {
                    fis2.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static final String FILE_UTIL_DEBUG = "FileUtil";

    /**
     * Removes the whole <files>/<username> tree, which covers every survey directory of that user.
     */
    public static void deleteUserFiles(String username, Context context) {
        String userDirectory = getSurveyDataDirectory(context) + "/" + username;

        File f = new File(userDirectory);
        Log.d(FILE_UTIL_DEBUG, "Trying to delete directory at path " + f.getAbsolutePath());
        FileUtil.deleteRecursive(f);
    }
}
