package com.velnodex.qts.androidapp.protocol;

import android.app.Activity;
import android.os.CountDownTimer;
import android.util.Log;

import com.velnodex.qts.androidapp.QuickTapSurvey;
import com.velnodex.qts.androidapp.data.dao.Survey;
import com.velnodex.qts.androidapp.enums.SurveyOrientation;
import com.velnodex.qts.androidapp.managers.SurveyManager;

/**
 * A one-minute tick drives both jobs: an IN_SURVEY heartbeat every getHeartBeatInvterval()
 * minutes, and an auto push every 15 minutes for landscape surveys.
 */
public class HeartbeatManager
{
	private final String TAG = "[HEARTBEAT MANAGER]";
	private final int MINUTE_TO_AUTO_PUSH = 15;
	private final int ONE_MINUTE_IN_MS = 60000;
	private Survey currentSurvey = null;
	private int heartbeatCount;
	private int autoPushCount = 0;
	private int surveyID = 0;
	private CountDownTimer timer;
	private ConnectionManager connectionManager;

	public HeartbeatManager(Activity activity)
	{
		// A null activity falls back to the application context.
		this.connectionManager = ConnectionManager.getInstance(activity == null ? QuickTapSurvey.getAppContext() : activity);
		this.heartbeatCount = 0;
	}

	// HEARTBEAT FUNCTIONS //
	public void setCurrentSurvey(Survey S)
	{
		if(S == null)
			return;

		currentSurvey = S;
		surveyID = currentSurvey.getSurveyId();
		// The heartbeat goes out before the counter is reset, so the next interval is counted from
		// this message.
		if(hasHeartbeat())
			sendHeartbeat(ConnectionManager.HEARTBEAT_IN_SURVEY);  // Send message to indicate that Survey & App are both active.
		heartbeatCount = 0;
	}

	public void clearCurrentSurvey()
	{
		// This must run before currentSurvey is cleared, because hasHeartbeat() is false once
		// currentSurvey is null.
		if(hasHeartbeat())  // If heartbeats are enabled, then...
			sendHeartbeat(ConnectionManager.HEARTBEAT_EXITED_SURVEY);  // Send message to indicate that Survey is inactive.
		currentSurvey = null;
		heartbeatCount = 0;
		autoPushCount = 0;
	}

	public void appActive()
	{
		// A second appActive() reuses the existing timer and restarts its minute; it does not add
		// another timer.
		startTimer();
		if(hasHeartbeat())  // If heartbeats are enabled, then...
		{
			sendHeartbeat(ConnectionManager.HEARTBEAT_APP_FOREGROUND);  // Send message to indicate that both Survey and App are active.
			sendHeartbeat(ConnectionManager.HEARTBEAT_IN_SURVEY);
		}
	}

	public void appBackground()
	{
		stopTimer();
		if(hasHeartbeat())  // If heartbeats are enabled, then...
			sendHeartbeat(ConnectionManager.HEARTBEAT_APP_BACKGROUND);  // Send message to indicate that the app and survey are inactive.
	}

	public void appStop()
	{
		stopTimer();
		// State is cleared only when heartbeats are enabled; with an interval of 0 the survey and
		// counters are left as they are.
		if(hasHeartbeat()) // If heartbeats are enabled, then...
		{
			sendHeartbeat(ConnectionManager.HEARTBEAT_QUIT_APP);  // Send message to indicate that neither app nor survey are active.
			currentSurvey = null;
			heartbeatCount = 0;
			autoPushCount = 0;
		}
	}

	private boolean hasHeartbeat()
	{
		// Heartbeats enabled only if heartbeat interval > 0
		return currentSurvey != null && currentSurvey.getHeartBeatInvterval() > 0;
	}

	public void stopTimer ()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	private void startTimer ()
	{
		if (timer == null)
		{
			// Each onFinish restarts the same one-minute countdown, which gives a repeating tick
			// until stopTimer() nulls the field.
			timer = new CountDownTimer(ONE_MINUTE_IN_MS, ONE_MINUTE_IN_MS)  // Count up is emulated by counting down one minute at a time.
			{
				@Override
				public void onFinish()
				{
					timeUp();  // Handle app active duration and other events upon counting down one minute.
					if (timer != null)
					{
						timer.start();  // Start another one minute count down.  Query before starting in case appStop() has just killed the timer.
					}
				}

				@Override
				public void onTick(long l) {} // Unused emuluated timer output.
			};
		}
		timer.cancel();  // Drop any pending minute so only one tick chain runs.
		timer.start();
	}

	private void timeUp()
	{
		updateHeartBeat();  // Counter for periodic heatbeat timing.
		sendUnsentResponses();  // Counter for periodic auto push timing.
	}

	private void updateHeartBeat()
	{
		if(!hasHeartbeat())  // Nothing to do if heartbeats are disabled.
			return;

		this.heartbeatCount++;

		// With an interval of 5, heartbeats go out on minutes 5, 10, 15 and so on of foreground
		// time.
		if(this.heartbeatCount >= currentSurvey.getHeartBeatInvterval())
		{
			heartbeatCount = 0;
			sendHeartbeat(ConnectionManager.HEARTBEAT_IN_SURVEY);
		}
	}

	private void sendHeartbeat(int heartBeatType)
	{
		if (connectionManager != null)
		{
			Log.d(TAG, " Send heartbeat type " + heartBeatType);
			// A survey id of 0 falls back to the id stored by KioskReportHelper, and that value is
			// kept in the field for later calls.
			if(surveyID == 0)
				surveyID = KioskReportHelper.getInstance().getSurveyIdFromSharePreference();
			connectionManager.sendHeartbeat(surveyID, heartBeatType);
		}
	}

	private void sendUnsentResponses()
	{
		// If no current survey, or invalid survey ID, or survey orientation is not landscape
		// (i.e., not a Kiosk survey), then no auto push takes place.
		if ( currentSurvey == null || surveyID == 0 || currentSurvey.getOrientation() != SurveyOrientation.LANDSCAPE.getId())
			return;

		// The counter only advances while the timer runs, so background time pauses it without
		// resetting it; the 15th tick sends and then starts over.
		autoPushCount++;
		if(autoPushCount < MINUTE_TO_AUTO_PUSH)
			return;

		autoPushCount = 0;  // Reset time counter.

		if(connectionManager == null)
			connectionManager = ConnectionManager.getInstance(QuickTapSurvey.getAppContext());
		if (connectionManager != null)
		{
			SurveyManager.INSTANCE.sendResponse(surveyID);
		}
	}
}
