package com.velnodex.qts.androidapp.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.velnodex.qts.androidapp.common.helper.ScrollViewEventHandler;

/**
 * Scroll container of the phone survey. It reports every scroll change and the start of each
 * touch it handles itself (a drag or a tap on an empty area) to its ScrollViewEventHandler.
 * A descendant tagged "sticky" stays drawn at the top once it has been scrolled past, until the
 * bottom of its parent pushes it out.
 */
public class StickyScrollView extends ScrollView {

    private static final String STICKY_TAG = "sticky";

    private ScrollViewEventHandler mEventHandler;
    private boolean mTouchReported;

    public StickyScrollView(Context context) {
        super(context);
    }

    public StickyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the receiver of scroll and touch events; null stops the reports.
     */
    public void setScrollViewEventHandler(ScrollViewEventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mEventHandler != null) {
            mEventHandler.onScrollViewChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Reported once per gesture.
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && !mTouchReported) {
            mTouchReported = true;
            if (mEventHandler != null) {
                mEventHandler.onTouchScrollView();
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouchReported = false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (getChildCount() == 0) {
            return;
        }
        View sticky = findStickyView(getChildAt(0), null);
        if (sticky == null) {
            return;
        }
        // The canvas is in content coordinates here, so getScrollY() is the visible top.
        int offset = 0;
        ViewParent parent = sticky.getParent();
        if (parent instanceof View && parent != this) {
            View section = (View) parent;
            offset = Math.min(0, topInContent(section) + section.getHeight() - getScrollY() - sticky.getHeight());
        }
        canvas.save();
        canvas.translate(leftInContent(sticky), getScrollY() + offset);
        canvas.clipRect(0, 0, sticky.getWidth(), sticky.getHeight());
        Drawable background = findBackground(sticky);
        if (background != null && sticky.getBackground() == null) {
            // A transparent header gets the background it sits on, so the content below hides.
            Rect bounds = background.copyBounds();
            background.setBounds(0, 0, sticky.getWidth(), sticky.getHeight());
            background.draw(canvas);
            background.setBounds(bounds);
        }
        sticky.draw(canvas);
        canvas.restore();
    }

    /**
     * Returns the lowest visible "sticky" view whose top is above the visible top, or null.
     */
    private View findStickyView(View view, View found) {
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (STICKY_TAG.equals(view.getTag()) && topInContent(view) < getScrollY()
                && (found == null || topInContent(view) > topInContent(found))) {
            found = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found = findStickyView(group.getChildAt(i), found);
            }
        }
        return found;
    }

    private Drawable findBackground(View view) {
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            Drawable background = ((View) parent).getBackground();
            if (background != null) {
                return background;
            }
            if (parent == this) {
                break;
            }
            parent = parent.getParent();
        }
        return null;
    }

    private int topInContent(View view) {
        int top = 0;
        while (view != null && view != this) {
            top += view.getTop();
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return top;
    }

    private int leftInContent(View view) {
        int left = 0;
        while (view != null && view != this) {
            left += view.getLeft();
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return left;
    }
}
