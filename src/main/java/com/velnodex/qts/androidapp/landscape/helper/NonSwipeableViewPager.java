/*
 * Shows survey pages in a pager the user can't swipe, since both touch hooks decline every event
 * and pages move only when code selects them; setDurationScroll swaps the pager's internal
 * scroller by reflection for one with a fixed duration.
 */
package com.velnodex.qts.androidapp.landscape.helper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager that ignores all touch input; pages are only changed programmatically.
 */

public class NonSwipeableViewPager extends ViewPager
{

	public NonSwipeableViewPager(Context context) {
		this(context, null);
	}

	public NonSwipeableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the event unhandled, so a drag never moves the pager.
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Never intercepting lets child views inside a page still receive their touches.
		return false;
	}

	public void setDurationScroll(int duration)
	{
		// Any reflection failure is printed and ignored, leaving the stock scroller and its
		// default timing.
		try {
			// replace the private scroller of ViewPager to control the scroll duration
			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			OwnScroller scroller = new OwnScroller(getContext(), duration);
			field.set(this, scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class OwnScroller
			extends Scroller
	{
		private int durationScrollMillis = 1;

		public OwnScroller(Context context, int duration) {
			super(context, new DecelerateInterpolator());
			this.durationScrollMillis = duration;
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// The pager's requested duration is discarded, so after setDurationScroll(600) every
			// scroll the pager starts runs for 600 ms.
			super.startScroll(startX, startY, dx, dy, durationScrollMillis);
		}
	}

}
