/*
 * Tracks one gesture at a time from ACTION_DOWN to ACTION_UP or ACTION_CANCEL, moving only the
 * configured axis. A gesture is followed only when canDismiss allowed it at ACTION_DOWN; the
 * velocity tracker exists just for that gesture and serves as the "tracking" flag in every later
 * branch. Swiping starts once the finger has clearly moved along the axis. From then on the view's
 * translation and alpha follow the delta. On release the view either animates out and onDismiss
 * runs, or animates back, and the state is reset for the next gesture.
 */
package com.velnodex.qts.androidapp.common.helper;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;

/**
 * Touch listener that lets the user swipe a view away along one axis. The view follows the finger
 * and fades; released past half its size (or flung), it slides out and the callbacks'
 * {@link DismissCallbacks#onDismiss} runs, otherwise it slides back.
 */
public class SwipeToDismissTouchListener implements View.OnTouchListener {

    /** Swipe left or right. */
    public static final int DIRECTION_HORIZONTAL = 0;
    /** Swipe up or down. */
    public static final int DIRECTION_VERTICAL = 1;

    /**
     * Decides whether the view may be dismissed and is told when it has been.
     */
    public interface DismissCallbacks {
        /**
         * Asked once per gesture, at ACTION_DOWN; false leaves the whole gesture untracked, so the
         * view never moves.
         */
        boolean canDismiss(Object token);

        /**
         * Runs when the slide-out animation ends; this listener does not restore the view's
         * translation or alpha afterwards.
         */
        void onDismiss(View view, Object token);
    }

    private final View view;
    private final boolean vertical;
    private final Object token;
    private final DismissCallbacks callbacks;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * Non-null only from a dismissable ACTION_DOWN until reset(), which is why each later case
     * checks it first.
     */
    private VelocityTracker velocityTracker;

    /**
     * @param view      the view to swipe away
     * @param direction {@link #DIRECTION_HORIZONTAL} or {@link #DIRECTION_VERTICAL}
     * @param token     passed back to the callbacks
     * @param callbacks decides and receives the dismissal
     */
    public SwipeToDismissTouchListener(View view, int direction, Object token, DismissCallbacks callbacks) {
        this.view = view;
        this.vertical = direction == DIRECTION_VERTICAL;
        this.token = token;
        this.callbacks = callbacks;
        ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        touchSlop = configuration.getScaledTouchSlop();
        // A fling must be 16 times the system minimum; with a system value of 50 px/s, that is 800
        // px/s.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        animationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                if (callbacks.canDismiss(token)) {
                    velocityTracker = VelocityTracker.obtain();
                    addMovement(event);
                }
                // Consumed even when not dismissable, so the view goes on receiving this gesture's
                // events.
                return true;

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    break;
                }
                addMovement(event);
                float delta = getDelta(event);
                float across = vertical ? event.getRawX() - downX : event.getRawY() - downY;
                // Needs movement past the touch slop that also exceeds the cross-axis movement.
                // For a horizontal swipe, dx 30 and dy 10 with slop 8 starts swiping, while dx 30
                // and dy 40 does not.
                if (!swiping && Math.abs(delta) > touchSlop && Math.abs(across) < Math.abs(delta)) {
                    swiping = true;
                    ViewParent parent = view.getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (swiping) {
                    setTranslation(delta);
                    // Fades in proportion to the distance: 100 px on a 400 px wide view gives
                    // alpha 0.75, and it is clamped at 0 past a full width.
                    view.setAlpha(Math.max(0f, Math.min(1f, 1f - Math.abs(delta) / getSize())));
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                addMovement(event);
                // 1000 makes the velocity pixels per second, matching the fling limits.
                velocityTracker.computeCurrentVelocity(1000);
                float delta = getDelta(event);
                float velocity = vertical ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity();
                // The flick must point the same way as the displacement, so dragging right and
                // then flicking left does not dismiss.
                boolean fling = swiping && Math.abs(velocity) >= minFlingVelocity
                        && Math.abs(velocity) <= maxFlingVelocity && (velocity < 0) == (delta < 0);
                if (swiping && (Math.abs(delta) > getSize() / 2 || fling)) {
                    // Slides one full size further out on the side the finger went.
                    float target = delta < 0 ? -getSize() : getSize();
                    animate(target, 0f).withEndAction(() -> callbacks.onDismiss(view, token));
                } else if (swiping) {
                    animate(0f, 1f);
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker == null) {
                    break;
                }
                // Cancel always restores the view, whether or not swiping had begun.
                animate(0f, 1f);
                reset();
                break;

            default:
                break;
        }
        // False lets the view handle taps and any movement not yet taken as a swipe.
        return false;
    }

    private void addMovement(MotionEvent event) {
        // Raw coordinates, since the view itself moves under the finger
        MotionEvent copy = MotionEvent.obtain(event);
        copy.setLocation(event.getRawX(), event.getRawY());
        velocityTracker.addMovement(copy);
        copy.recycle();
    }

    private float getDelta(MotionEvent event) {
        return vertical ? event.getRawY() - downY : event.getRawX() - downX;
    }

    private float getSize() {
        // At least 1, so that before layout a zero size cannot make the alpha division or the
        // half-size test meaningless.
        return Math.max(1, vertical ? view.getHeight() : view.getWidth());
    }

    private void setTranslation(float value) {
        if (vertical) {
            view.setTranslationY(value);
        } else {
            view.setTranslationX(value);
        }
    }

    private ViewPropertyAnimator animate(float translation, float alpha) {
        ViewPropertyAnimator animator = view.animate().alpha(alpha).setDuration(animationTime);
        return vertical ? animator.translationY(translation) : animator.translationX(translation);
    }

    private void reset() {
        // Callers check that the tracker is non-null before calling this.
        velocityTracker.recycle();
        velocityTracker = null;
        swiping = false;
    }
}
