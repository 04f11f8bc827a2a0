/*
 * Sends a kiosk report through the shared KioskReportHelper each time the service is started, and
 * reports survey exit when the service is destroyed; binding is not offered.
 */
package com.velnodex.qts.androidapp.components;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.velnodex.qts.androidapp.protocol.KioskReportHelper;

public class KioskService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        KioskReportHelper.getInstance().sendKioskReport();

        // If the process is killed, the system does not recreate the service until it is started
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        KioskReportHelper.getInstance().reportSurveyIsExit();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
