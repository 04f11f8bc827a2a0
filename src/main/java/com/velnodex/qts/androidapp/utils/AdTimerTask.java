package com.velnodex.qts.androidapp.utils;

import android.os.AsyncTask;

/**
 * Waits for the advertisement duration in the background and then notifies
 * the listener, if its fragment manager is still available.
 */
public class AdTimerTask extends AsyncTask<Integer, Void, Boolean> {
    private static final int AD_DURATION = 4 * 1000;

    private OnTaskCompleted listener;

    public AdTimerTask(OnTaskCompleted listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        try {
            // Blocks this worker thread for AD_DURATION (4 * 1000 = 4000 ms). onPostExecute then
            // runs on the UI thread.
            Thread.sleep(AD_DURATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // The listener is notified only while it still has a fragment manager, since the wait may
        // outlast the screen.
        if (listener.getFragmentManager() == null) {
            /* Activity is not running or not present */
            return;
        }

        listener.onTaskCompleted();
    }
}
