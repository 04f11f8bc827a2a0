package com.velnodex.qts.androidapp.utils.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the user name of the demo account that is logged in ("" when none), in memory and in
 * shared preferences once init has been called, so it is restored after a restart.
 */
public final class DemoUserNameSaver {

    private static final String DEMO_USER_NAME_PREFERENCE = "demo_user_name_preference";
    private static final String KEY_DEMO_USER_NAME = "key_demo_user_name";

    private static final DemoUserNameSaver ourInstance = new DemoUserNameSaver();

    private SharedPreferences preferences;
    private String demoUserName = "";

    public static DemoUserNameSaver getInstance() {
        return ourInstance;
    }

    private DemoUserNameSaver() {
    }

    /**
     * Opens the preferences and restores the saved name. A null context is ignored.
     */
    public synchronized void init(Context context) {
        if (context == null) {
            return;
        }
        preferences = context.getApplicationContext()
                .getSharedPreferences(DEMO_USER_NAME_PREFERENCE, Context.MODE_PRIVATE);
        demoUserName = preferences.getString(KEY_DEMO_USER_NAME, demoUserName);
    }

    public synchronized void saveDemoUserName(String name) {
        demoUserName = name == null ? "" : name;
        if (preferences != null) {
            preferences.edit().putString(KEY_DEMO_USER_NAME, demoUserName).apply();
        }
    }

    /**
     * Returns the saved demo user name, or "" when none is saved.
     */
    public synchronized String retrieveDemoUserName() {
        return demoUserName;
    }

    /**
     * Replaces the saved name by the given value; callers pass "" to forget the demo user.
     */
    public void reset(String name) {
        saveDemoUserName(name);
    }
}
