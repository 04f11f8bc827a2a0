/*
 * Application subclass that sets up process-wide services on create. It starts Stetho in
 * non-release builds, initializes Fresco, and starts Crashlytics through Fabric tagged with the
 * device type. It also keeps the application context in a static field. Bitmap pool setup,
 * lifecycle handler registration, SQLCipher library loading and SurveyManager setup then run on an
 * IO thread. Until that task creates the handler, getCurrentActivity returns null.
 */
package com.velnodex.qts.androidapp;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.stetho.Stetho;
import com.glidebitmappool.GlideBitmapPool;
import com.velnodex.qts.androidapp.managers.SurveyManager;
import com.velnodex.qts.androidapp.utils.CrashlyticHelper;
import com.velnodex.qts.androidapp.utils.DeviceUtil;

import io.fabric.sdk.android.Fabric;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import net.sqlcipher.database.SQLiteDatabase;

public class QuickTapSurvey extends MultiDexApplication {

    private static final String QUICK_TAP_SURVEY_DEBUG_TAG = "QuickTapSurvey";

    private static final String TYPE_TABLET = "TABLET";
    private static final String TYPE_PHONE = "PHONE";

    /**
     * Set in onCreate; getAppContext returns null before that.
     */
    private static Context context;

    private ApplicationLifecycleHandler handler;

    public QuickTapSurvey() {
        super();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Nullable
    public Activity getCurrentActivity() {

        // The handler is created on the background thread, so early callers get null.
        if (handler == null) {
            return null;
        }
        return handler.getCurrentActivity();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();

        // Stetho debugging is started in every build type except release.
        if(!BuildConfig.BUILD_TYPE.equals("release")) {
            Stetho.initializeWithDefaults(this);
        }

        // disabled(false) keeps crash reporting active in all build types.
        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder()
                    .disabled(false)
                    .build())
                .build();

        Fresco.initialize(this);
        Fabric.with(this, crashlyticsKit);

        //Init Crashlytic Helper
        CrashlyticHelper.INSTANCE.setDeviceType(DeviceUtil.isTablet(this) ? TYPE_TABLET : TYPE_PHONE);

        Log.d(QUICK_TAP_SURVEY_DEBUG_TAG, "--------------------------- APPLICATION CREATE --------------------------------");

        loadSQLDriver();
    }

    public static Context getAppContext () {
        return context;
    }

    private void loadSQLDriver () {

        Completable.fromAction(() -> {

            // Pool limit is 3 * 1024 * 1024 = 3,145,728 bytes.
            GlideBitmapPool.initialize(3 * 1024 * 1024);

            handler = new ApplicationLifecycleHandler();
            this.registerActivityLifecycleCallbacks(handler);
            this.registerComponentCallbacks(handler);

            try {
                Log.d(QUICK_TAP_SURVEY_DEBUG_TAG, "--------------------- LOAD SQL DRIVER --------------------------");
                // Native libraries are loaded before SurveyManager.init. A load failure is only
                // logged, so init still runs.
                SQLiteDatabase.loadLibs(this);
                Log.d(QUICK_TAP_SURVEY_DEBUG_TAG, "--------------------- FINISH SQL DRIVER --------------------------");
            }
            catch (Exception e) {
                Log.d(QUICK_TAP_SURVEY_DEBUG_TAG, e.getMessage(), e);
            }

            //Init Survey Manager in background Thread

            SurveyManager.init(this);

        }).subscribeOn(Schedulers.io()).subscribe();
    }

}
