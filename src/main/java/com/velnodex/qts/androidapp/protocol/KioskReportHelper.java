/*
 * Stores one survey ID and heartbeat interval in private shared preferences and, while the stored
 * interval is positive, sends an in-survey heartbeat for that ID once a minute through a Handler.
 * init must run first, because it writes both values and builds the handler. Without a positive
 * stored interval, sendKioskReport, stopSendKioskReport and reportSurveyIsExit do nothing.
 * sendKioskReport starts the self-reposting chain, stopSendKioskReport ends it with a background
 * heartbeat, and reportSurveyIsExit ends it with an exited-survey heartbeat.
 */
package com.velnodex.qts.androidapp.protocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velnodex.qts.androidapp.QuickTapSurvey;

public class KioskReportHelper
{
    private Handler sendToKioskHandler;
    private ConnectionManager connectionManager;
    private SharedPreferences kioskDataPreference;
    private static final int INITIAL_START_TIME_IN_MS = 100;
    /**
     * Created eagerly once; the private constructor leaves every field null until init or a getter
     * fills it.
     */
    private static final KioskReportHelper ourInstance = new KioskReportHelper();

    public static KioskReportHelper getInstance()
    {
        return ourInstance;
    }

    /**
     * Each run sends one heartbeat and then posts itself again one minute later. If anything
     * throws, the repost is skipped and the chain stops until sendKioskReport is called again.
     */
    private final Runnable SendReportToKioskRunnable = new Runnable()
    {
        @Override
        public void run ()
        {
            try
            {
                if (connectionManager == null)
                {
                    connectionManager = ConnectionManager.getInstance(QuickTapSurvey.getAppContext());
                }
                connectionManager.sendHeartbeat(getSurveyIdFromSharePreference(), ConnectionManager.HEARTBEAT_IN_SURVEY);
                Log.d(KIOSK_REPORT_HELPER_DEBUG, "Sending report: surveyID:" + getSurveyIdFromSharePreference());
                sendToKioskHandler.postDelayed(this, ONE_MIN_IN_MS);
            } catch (Exception ex)
            {
                Log.d(KIOSK_REPORT_HELPER_DEBUG, "Error occurred: " + ex.getMessage());
            }

        }
    };


    private static final int ONE_MIN_IN_MS = 60000;
    private static final String KIOSK_REPORT_DATA_PREFERENCE = "kiosk_report_data_preference";
    public static final String KEY_SURVEY_ID = "key_survey_id", KEY_HEART_BEAT_INTERVAL = "key_heart_beat_interval";
    public static final String KIOSK_REPORT_HELPER_DEBUG = "KioskReportHelper";

    private KioskReportHelper()
    {
    }

    public void init (final int surveyID, final int HeartBeat)
    {
        // Without an application context neither the preferences nor the handler can be set up, so
        // the call leaves all state unchanged.
        if (QuickTapSurvey.getAppContext() == null) return;

        if (HeartBeat > 0)
        {
            if (kioskDataPreference == null)
                kioskDataPreference = QuickTapSurvey.getAppContext().getSharedPreferences(KIOSK_REPORT_DATA_PREFERENCE, Context.MODE_PRIVATE);
            SharedPreferences.Editor kioskEditor = kioskDataPreference.edit();
            // Wipes the file first so that only the two keys written below remain. With an
            // interval of zero or less this whole block is skipped and the earlier values stay.
            kioskEditor.clear();
            kioskEditor.apply();

            kioskEditor = kioskDataPreference.edit();
            kioskEditor.putInt(KEY_SURVEY_ID, surveyID);
            kioskEditor.putInt(KEY_HEART_BEAT_INTERVAL, HeartBeat);
            kioskEditor.apply();

            // A main-looper handler, so the minute chain runs on the UI thread whichever thread
            // calls init.
            sendToKioskHandler = new Handler(Looper.getMainLooper());
        }
    }

    public int getSurveyIdFromSharePreference()
    {
        try
        {
            if (kioskDataPreference == null)
                kioskDataPreference = QuickTapSurvey.getAppContext().getSharedPreferences(KIOSK_REPORT_DATA_PREFERENCE, Context.MODE_PRIVATE);
            // A missing key and any exception, such as a null context, both yield 0;
            // HeartbeatManager reads this only when its own survey ID is 0.
            if (!kioskDataPreference.contains(KEY_SURVEY_ID)) return 0;
            return kioskDataPreference.getInt(KEY_SURVEY_ID, 0);
        } catch (Exception ex)
        {
            Log.d(KIOSK_REPORT_HELPER_DEBUG, "Error occurred: " + ex.getMessage());
            return 0;
        }

    }

    private int getSurveyHeartbeatIntervalFromSharePreference()
    {
        try
        {
            if (kioskDataPreference == null)
                kioskDataPreference = QuickTapSurvey.getAppContext().getSharedPreferences(KIOSK_REPORT_DATA_PREFERENCE, Context.MODE_PRIVATE);
            if (!kioskDataPreference.contains(KEY_HEART_BEAT_INTERVAL)) return 0;
            return kioskDataPreference.getInt(KEY_HEART_BEAT_INTERVAL, 0);
        } catch (Exception ex)
        {
            Log.d(KIOSK_REPORT_HELPER_DEBUG, "Error occurred: " + ex.getMessage());
            return 0;
        }
    }

    public void sendKioskReport()
    {
        try
        {
            if (getSurveyHeartbeatIntervalFromSharePreference() > 0)
            {
                // If init never built a handler, this falls back to one on the calling thread's
                // looper. A thread without a looper throws here, and the catch below only logs it.
                if (sendToKioskHandler == null) sendToKioskHandler = new Handler();
                // The first heartbeat goes out after 100 ms, and the runnable then repeats every
                // 60000 ms.
                sendToKioskHandler.postDelayed(SendReportToKioskRunnable, INITIAL_START_TIME_IN_MS);
                Log.d(KIOSK_REPORT_HELPER_DEBUG, "Start start sending Kiosk data in " + INITIAL_START_TIME_IN_MS);
            }
        } catch (Exception ex)
        {
            Log.d(KIOSK_REPORT_HELPER_DEBUG, "Error occurred: " + ex.getMessage());
        }
    }
    public void stopSendKioskReport()
    {
        try
        {
            if (getSurveyHeartbeatIntervalFromSharePreference() > 0)
            {
                if (sendToKioskHandler != null)
                {
                    sendToKioskHandler.removeCallbacks(SendReportToKioskRunnable);
                    // Dropping the handler means the next sendKioskReport builds a new one on the
                    // calling thread.
                    sendToKioskHandler = null;
                }
                if (connectionManager == null) connectionManager = ConnectionManager.getInstance(QuickTapSurvey.getAppContext());

                connectionManager.sendHeartbeat(getSurveyIdFromSharePreference(), ConnectionManager.HEARTBEAT_APP_BACKGROUND);

                Log.d(KIOSK_REPORT_HELPER_DEBUG, "Stop sending....");
            }
        }catch (Exception ex)
        {
            Log.d(KIOSK_REPORT_HELPER_DEBUG, "Error occurred: " + ex.getMessage());
        }
    }

    public void reportSurveyIsExit()
    {
        try
        {
            if (getSurveyHeartbeatIntervalFromSharePreference() > 0)
            {
                if (sendToKioskHandler != null)
                {
                    // Unlike stopSendKioskReport, this keeps the handler, so a later
                    // sendKioskReport reuses the main-looper one.
                    sendToKioskHandler.removeCallbacks(SendReportToKioskRunnable);
                }
                if (connectionManager == null) connectionManager = ConnectionManager.getInstance(QuickTapSurvey.getAppContext());

                connectionManager.sendHeartbeat(getSurveyIdFromSharePreference(), ConnectionManager.HEARTBEAT_EXITED_SURVEY);
            }
        }catch (Exception ex)
        {
            Log.d(KIOSK_REPORT_HELPER_DEBUG, "Error occurred: " + ex.getMessage());
        }
    }
}
