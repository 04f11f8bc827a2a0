/*
 * Opens or closes a view by animating its layout height with a ValueAnimator, one update per
 * frame. expand measures the height to reach before showing the view, and collapse starts from the
 * last measured height and hides the view at the end. Both leave the height at WRAP_CONTENT
 * afterwards, so the view can resize with its content. The view must already have layout params.
 */
package com.velnodex.qts.androidapp.utils.qrcode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Height animations that open and close a view.
 */
public final class AnimationUtil {

    private AnimationUtil() {
    }

    /**
     * Makes the view visible and grows its height from 0 to its wrapped height within
     * durationMs.
     */
    public static void expand(final View view, int durationMs) {
        // The view is measured at its parent's exact width so that wrapping content gets its real
        // height. A parent that is not a View, or has no width yet, leaves the width
        // unconstrained.
        int parentWidth = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
        int widthSpec = parentWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // The height is set to 0 before the view becomes visible, so it does not show at full size
        // before the first frame.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(0, targetHeight);
        animator.addUpdateListener(animation -> {
            view.getLayoutParams().height = (int) animation.getAnimatedValue();
            view.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
        animator.setDuration(durationMs);
        animator.start();
    }

    /**
     * Shrinks the view's height to 0 within durationMs, then hides it (GONE) and restores its
     * wrapped height for the next expand.
     */
    public static void collapse(final View view, int durationMs) {
        // A view that was never measured has height 0 here: the animation runs from 0 to 0 and the
        // view simply becomes GONE.
        int initialHeight = view.getMeasuredHeight();
        ValueAnimator animator = ValueAnimator.ofInt(initialHeight, 0);
        animator.addUpdateListener(animation -> {
            view.getLayoutParams().height = (int) animation.getAnimatedValue();
            view.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                // This reset means a later expand grows to the content height instead of starting
                // at a fixed 0.
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
        animator.setDuration(durationMs);
        animator.start();
    }
}
