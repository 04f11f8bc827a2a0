package com.velnodex.qts.androidapp.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Chronometer;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * Timer widget modelled on {@link Chronometer} that counts up and can be placed in android
 * resource XML files. This version displays tenths of a second.
 */
public class MillisecondChronometer extends TextView
{
	/**
	 * Shown time is now minus mBase plus time banked by earlier stop() calls.
	 */
	private static final String TAG = "MillisecondChronometer";

	public interface OnChronometerTickListener
	{
		void onChronometerTick(MillisecondChronometer chronometer);
	}

	private long mBase;
	private boolean mVisible;
	private boolean mStarted;
	private boolean mRunning;
	private OnChronometerTickListener mOnChronometerTickListener;
	private static final int TICK_WHAT = 2;

	// The elapsed time on the timer (in milliseconds).
	private long mTimeElapsed;

	public MillisecondChronometer(Context context)
	{
		this(context, null, 0);
	}

	public MillisecondChronometer(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public MillisecondChronometer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		mBase = SystemClock.elapsedRealtime();
		updateText(mBase);
	}

	public void setBase(long base)
	{
		mBase = base;
		dispatchChronometerTick();
		updateText(SystemClock.elapsedRealtime());
	}

	public long getBase()
	{
		return mBase;
	}

	public void setOnChronometerTickListener(OnChronometerTickListener listener)
	{
		mOnChronometerTickListener = listener;
	}

	public OnChronometerTickListener getOnChronometerTickListener()
	{
		return mOnChronometerTickListener;
	}

	/**
	 * Start the timer.
	 */
	public void start()
	{
		// Rebasing to now means time spent stopped is never counted; earlier runs are kept in
		// mTimeElapsed.
		mBase = SystemClock.elapsedRealtime();
		mStarted = true;
		updateRunning();
	}

	/**
	 * Stop the timer.
	 */
	public void stop()
	{
		mStarted = false;
		// Banks the length of the run that began at mBase. The text isn't refreshed here, so it
		// keeps the last tick's value.
		if (mTimeElapsed > 0)
		{
			// Add time that was elapsed with previous start and stop call pairs to current time
			// elapsed.
			mTimeElapsed += SystemClock.elapsedRealtime() - mBase;
		}
		else
		{
			// This is the first time the timer was started and stopped.
			mTimeElapsed = SystemClock.elapsedRealtime() - mBase;
		}
		updateRunning();
	}

	/**
	 * Start and stop timer using the given argument.
	 *
	 * @param running If true, start the timer, else stop the timer.
	 */
	public void setStarted(boolean running)
	{
		// Unlike start() and stop(), this neither rebases mBase nor banks elapsed time.
		mStarted = running;
		updateRunning();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		mVisible = false;
		updateRunning();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
		mVisible = visibility == VISIBLE;
		updateRunning();
	}

	/**
	 * Example: 3,723,400 ms gives hours 1, minutes 2, seconds 3, tenths 4, shown as "01:02:03.4".
	 * Hours appear only when nonzero, so 123,400 ms shows "02:03.4".
	 */
	private synchronized void updateText(long now)
	{

		long timeElapsedTemp = now - mBase;
		// Include any previous elapsed time.
		if (mTimeElapsed > 0)
		{
			timeElapsedTemp += mTimeElapsed;
		}

		int hours = (int) (timeElapsedTemp / DateUtils.HOUR_IN_MILLIS);
		int minutes = (int) ((timeElapsedTemp % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS);
		int seconds = (int) (((timeElapsedTemp % DateUtils.HOUR_IN_MILLIS) % DateUtils.MINUTE_IN_MILLIS)
				/ DateUtils.SECOND_IN_MILLIS);
		int tenths = (int) ((timeElapsedTemp % DateUtils.SECOND_IN_MILLIS) / 100);

		String text = "";

		DecimalFormat f = new DecimalFormat("00");
		if (hours > 0)
		{
			text += f.format(hours) + ":";
		}
		text += f.format(minutes) + ":";
		text += f.format(seconds) + ".";

		setText(text + Integer.toString(tenths));
	}

	private void updateRunning()
	{
		// Ticks run only while the view is both visible and started. Work happens only when that
		// state changes, so repeated calls don't queue extra ticks.
		boolean running = mVisible && mStarted;
		if (running != mRunning)
		{
			if (running)
			{
				updateText(SystemClock.elapsedRealtime());
				dispatchChronometerTick();
				// The 100 ms interval matches the tenths-of-a-second display.
				mHandler.sendMessageDelayed(Message.obtain(mHandler, TICK_WHAT), 100);
			}
			else
			{
				mHandler.removeMessages(TICK_WHAT);
			}
			mRunning = running;
		}
	}

	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message m)
		{
			// Ends the tick chain once updateRunning has cleared mRunning.
			if (mRunning)
			{
				updateText(SystemClock.elapsedRealtime());
				dispatchChronometerTick();
				sendMessageDelayed(Message.obtain(this, TICK_WHAT), 100);
			}
		}
	};

	void dispatchChronometerTick()
	{
		if (mOnChronometerTickListener != null)
		{
			mOnChronometerTickListener.onChronometerTick(this);
		}
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event)
	{
		super.onInitializeAccessibilityEvent(event);
		// Reports itself as the framework Chronometer so accessibility services treat it as one.
		event.setClassName(Chronometer.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
	{
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(Chronometer.class.getName());
	}

	/**
	 * Return the time elapsed since the timer was started.  This value is updated in a call to
	 * {@link #stop()}.
	 *
	 * @return The time elapsed in milliseconds.
	 */
	public long getTimeElapsed()
	{
		// Excludes the run in progress; only stop() adds to this value.
		return mTimeElapsed;
	}

	/**
	 * Set the time elapsed for the timer.  Use when updating the time elapsed after an orientation
	 * change.
	 *
	 * @param timeElapsed The time elapsed in milliseconds.
	 */
	public void setTimeElapsed(long timeElapsed)
	{
		// Doesn't redraw; the new value shows at the next updateText call.
		mTimeElapsed = timeElapsed;
	}

	/**
	 * Reset the time for the timer.
	 */
	public void reset()
	{
		// Clears banked time and rebases to now, so the text shows "00:00.0". A running timer
		// keeps ticking from zero.
		mTimeElapsed = 0;
		init();
	}
}
