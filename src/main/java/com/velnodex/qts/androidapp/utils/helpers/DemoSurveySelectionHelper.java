package com.velnodex.qts.androidapp.utils.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records the demo survey choice: DemoSurveyCategoryFragment adds the id of the pressed button,
 * then the string id of the matching demo user name. Kept in shared preferences once init has
 * been called, so the sign-up pages can read it later.
 */
public final class DemoSurveySelectionHelper {

    private static final String DEMO_SURVEY_SELECTION_PREFERENCE = "demo_survey_selection_preference";
    private static final String KEY_PREVIOUS_VALUE = "key_previous_value";
    private static final String KEY_LAST_VALUE = "key_last_value";
    private static final int NO_VALUE = -1;

    private static final DemoSurveySelectionHelper ourInstance = new DemoSurveySelectionHelper();

    private SharedPreferences preferences;
    private int previousValue = NO_VALUE;
    private int lastValue = NO_VALUE;

    public static DemoSurveySelectionHelper getInstance() {
        return ourInstance;
    }

    private DemoSurveySelectionHelper() {
    }

    /**
     * Opens the preferences and restores the recorded values. A null context is ignored.
     */
    public synchronized void init(Context context) {
        if (context == null) {
            return;
        }
        preferences = context.getApplicationContext()
                .getSharedPreferences(DEMO_SURVEY_SELECTION_PREFERENCE, Context.MODE_PRIVATE);
        previousValue = preferences.getInt(KEY_PREVIOUS_VALUE, previousValue);
        lastValue = preferences.getInt(KEY_LAST_VALUE, lastValue);
    }

    /**
     * Records a value; the last two values added (button id, then user name string id) are kept.
     */
    public synchronized void add(int value) {
        previousValue = lastValue;
        lastValue = value;
        if (preferences != null) {
            preferences.edit()
                    .putInt(KEY_PREVIOUS_VALUE, previousValue)
                    .putInt(KEY_LAST_VALUE, lastValue)
                    .apply();
        }
    }

    /**
     * Returns the value added last (the demo user name string id of the last choice), or -1 when
     * nothing was recorded.
     */
    public synchronized int retrieve() {
        return lastValue;
    }
}
