/*
 * Draws a black ring that thickens until it covers the view, then signals the end of growth and
 * fades out. start() resets the timing, shows the view and returns a fresh PublishSubject.
 * onLayout supplies the circle geometry and growth rate, and onDraw and update() call each other
 * so each frame requests the next until the ring reaches full width. The subject then gets a
 * single 1, a 350 ms pause and a 1 s fade follow, and the end of the fade hides the view and
 * completes the subject.
 */
package com.velnodex.qts.androidapp.landscape.views.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class RepeatSurveyEffectView extends View {

    /**
     * Recreated on each start(), so a subscriber only sees the run it started; the fade listener
     * completes whichever subject is current when the fade ends.
     */
    private PublishSubject<Long> animationProgressPublisher;
    /**
     * Growth stops once the stroke width reaches this many times the centre's x offset.
     */
    private final float LINE_THICKNESS_SCALE = 3.5f;

    private Paint outer = new Paint();
    private boolean isRunning;
    private float x = 0f;
    private float y = 0f;
    private float radius = 0f;
    private float thickness = 0f;

    private long timeStarted = 0;
    /**
     * After onLayout this holds pixels per millisecond, chosen so the full width is reached after
     * duration ms.
     */
    private float step = 10f;       // how much the thickness pixels grows in the update
    private float duration = 2500f; // in milliseconds

    public RepeatSurveyEffectView(@NonNull Context context) {
        this(context, null);
    }

    public RepeatSurveyEffectView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RepeatSurveyEffectView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // Lets start the effect
    public Observable<Long> start() {
        isRunning = true;
        thickness = 0f;
        timeStarted = System.currentTimeMillis();

        animationProgressPublisher = PublishSubject.create();
        setVisibility(VISIBLE);
        update();

        return animationProgressPublisher;
    }

    // Keep the effect moving...
    private void update() {
        // x stays 0 until onLayout runs, and onLayout restarts the loop itself if start() was
        // already called.
        if (x == 0f) {
            return; // wait for the onLayout() before starting...
        }

        long elapsed = System.currentTimeMillis() - timeStarted;
        // elapsed is counted from the start, so the width is set directly from it and grows
        // linearly over duration.
        thickness = (elapsed * step);
        // With the step set in onLayout, growth ends after duration ms. For example, x = 1200
        // gives a limit of 4200 px and a step of 1.68 px/ms, so at 1250 ms the stroke is 2100 px
        // wide.
        isRunning = thickness < (x * LINE_THICKNESS_SCALE);

        if (isRunning) {
            // The redraw makes onDraw run, which calls update() again; this pair forms the
            // animation loop.
            invalidate();
        } else {
            // fire an event out first!
            animationProgressPublisher.onNext(1L);

            // wait 350ms before fading out
            Observable.timer(350L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(l -> doAlphaAnimation());
        }
    }

    private void doAlphaAnimation() {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(1000);
        animation.setFillBefore(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // reset the alpha and hide
                reset();

                // The subject completes only after the fade, while the earlier onNext marks the
                // end of growth, so a subscriber can react to either moment.
                animationProgressPublisher.onComplete();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        startAnimation(animation);
    }

    private void reset() {
        // Alpha goes back to 1 after hiding so the next start() shows the view fully opaque.
        setVisibility(GONE);
        setAlpha(1.0f);
    }

    private void init() {
        outer.setColor(Color.BLACK);
        outer.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawing nothing before layout or after growth stops also ends the redraw loop.
        if (x == 0f || !isRunning) {
            return;
        }

        outer.setStrokeWidth(thickness);
        canvas.drawCircle(x, y, radius, outer);

        update();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The centre is at least 200 px past the view's right edge and the radius equals that
        // offset. The circle's leftmost point therefore touches x = 0 at mid-height, and the
        // widening stroke sweeps in from the right.
        x = right + 200f;
        y = (bottom - top) / 2f;
        radius = x;
        // The final width is spread evenly over duration, giving pixels per millisecond.
        step = (x * LINE_THICKNESS_SCALE) / duration;

        if (isRunning) {
            update();
        }
    }

    // this view consumes all touch events
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

}
