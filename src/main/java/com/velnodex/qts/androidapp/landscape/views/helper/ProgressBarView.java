/*
 * Sizes a bar to show progress through a set of items: its width is the current item's share of
 * the parent's width. The parent width is read once during the first layout. setCurrentValue
 * always stores the value, so a call made before layout or before setMaxValue is reapplied once
 * layout provides the width.
 */
package com.velnodex.qts.androidapp.landscape.views.helper;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class ProgressBarView extends FrameLayout {
    private double width = 0;
    private double maxItem = 0;
    private ConstraintLayout.LayoutParams barLayout = null;
    /**
     * -1 means no value has been set, so the layout callbacks leave the bar alone.
     */
    private int curItem = -1;

    public ProgressBarView(Context context) {
        this(context, null);
    }

    public ProgressBarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressBarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // set the width to the parent's width (this will only be used once)
        if (width == 0) {
            View parent = (View) getParent();

            if (parent != null) {
                width = parent.getMeasuredWidth();

                if (curItem != -1) {
                    setCurrentValue(curItem);
                }
            }
        }
    }

    public void reset() {
        setCurrentValue(0);
    }

    private void init() {
        if (width != 0) {
            return;
        }

        // Re-apply the current value once after the first global layout
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (curItem != -1) {
                    setCurrentValue(curItem);
                }

                // Removing the listener after its first call makes this a one-time reapply.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public void setMaxValue(int maxValue) {
        maxItem = maxValue;
        // A new maximum restarts the bar at zero.
        setCurrentValue(0);
    }

    public void setCurrentValue(int pos) {
        curItem = pos;

        // The value is only stored here, which avoids dividing by a zero maximum or sizing against
        // an unknown width.
        if (maxItem == 0 || width == 0) {
            return;
        }

        Log.d("PAGE PROGRESS", "Current page: " + pos);
        // maxItem is a double, so the division isn't truncated; item 3 of 10 on a 1080 px parent
        // gives 324 px.
        setWidth((curItem / maxItem) * width);
    }

    private void setWidth(double w) {
        if (barLayout == null) {
            // The params are created once with the current measured height, and later calls only
            // change the width. setLayoutParams is still called each time so the new width
            // triggers a layout.
            barLayout = new ConstraintLayout.LayoutParams((int) w, getMeasuredHeight());
        } else {
            barLayout.width = (int) w;
        }

        setLayoutParams(barLayout);
    }
}
