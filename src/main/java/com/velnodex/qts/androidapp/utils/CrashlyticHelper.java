package com.velnodex.qts.androidapp.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Adds the device type, the signed-in user and the current survey to crash reports.
 */
public enum CrashlyticHelper {
    INSTANCE;

    private static final String TAG = "CrashlyticHelper";
    private static final String KEY_DEVICE_TYPE = "device_type";
    private static final String KEY_USER = "username";
    private static final String KEY_SURVEY_ID = "current_survey_id";

    /**
     * Records the device type ("TABLET" or "PHONE") as a crash report key.
     */
    public void setDeviceType(String deviceType) {
        Log.d(TAG, "Device type: " + deviceType);
        Crashlytics.setString(KEY_DEVICE_TYPE, deviceType);
    }

    /**
     * Records the user name that logs in, so crashes can be related to the account.
     */
    public void trackUser(String username) {
        Log.d(TAG, "User: " + username);
        Crashlytics.setString(KEY_USER, username);
        Crashlytics.log("Login as " + username);
    }

    /**
     * Records the id of the survey being taken.
     */
    public void trackCurrentSurvey(int surveyId) {
        Log.d(TAG, "Current survey: " + surveyId);
        Crashlytics.setInt(KEY_SURVEY_ID, surveyId);
        Crashlytics.log("Open survey " + surveyId);
    }
}
