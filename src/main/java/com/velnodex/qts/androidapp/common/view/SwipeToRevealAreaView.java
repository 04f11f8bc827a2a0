/*
 * Keeps an opaque cover in an offscreen bitmap the size of the view. onSizeChanged creates the
 * bitmap, and paintCover fills it and centres the hint image in it. Touches draw strokes into it
 * that clear pixels, and onDraw copies the bitmap onto the view. The bitmap exists only once the
 * view has a nonzero size; a hint image set earlier is stored and painted when the bitmap is
 * created.
 */
package com.velnodex.qts.androidapp.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Scratch card cover laid over the answer image: an opaque layer, optionally with a hint image in
 * its middle, that the finger rubs away to reveal what is underneath.
 */
public class SwipeToRevealAreaView extends View {
    private static final int COVER_COLOR = 0xFFB0B0B0;
    /**
     * Eraser stroke width in dp, converted to pixels in the constructor.
     */
    private static final float ERASER_WIDTH_DIPS = 40f;

    /**
     * CLEAR mode makes the stroked pixels transparent instead of painting a colour; round caps
     * make each point a disk.
     */
    private final Paint mEraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * mCover and mCoverCanvas stay null until the view has a nonzero size; drawing and touch
     * handling check for that.
     */
    private Bitmap mCover;
    private Canvas mCoverCanvas;
    private Drawable mHelpImage;
    /**
     * Last finger position, the start of the next erased segment.
     */
    private float mLastX;
    private float mLastY;

    public SwipeToRevealAreaView(Context context) {
        this(context, null);
    }

    public SwipeToRevealAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mEraser.setStyle(Paint.Style.STROKE);
        mEraser.setStrokeCap(Paint.Cap.ROUND);
        mEraser.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                ERASER_WIDTH_DIPS, getResources().getDisplayMetrics()));
    }

    /**
     * Sets the hint image drawn in the middle of the cover. The cover is painted again whole.
     */
    public void setHelpImage(@DrawableRes int resId) {
        mHelpImage = ContextCompat.getDrawable(getContext(), resId);
        // Repainting restores the full cover, so earlier scratching is lost.
        paintCover();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size starts a fresh cover, so anything already erased is lost.
        if (mCover != null) {
            mCover.recycle();
            mCover = null;
            mCoverCanvas = null;
        }
        if (w > 0 && h > 0) {
            mCover = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCoverCanvas = new Canvas(mCover);
            paintCover();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCover != null) {
            canvas.drawBitmap(mCover, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCoverCanvas == null) {
            // Declining the down event before a cover exists means the rest of that gesture is not
            // delivered here.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the swipe.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // A tap alone clears a round spot as wide as the stroke.
                mCoverCanvas.drawPoint(x, y, mEraser);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Historical points are positions batched since the last event; joining each of
                // them keeps fast swipes continuous.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    erase(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                erase(x, y);
                break;
            default:
                // Other actions, such as cancel, erase nothing and are not consumed.
                return false;
        }
        // Needed after a down, which draws a point without calling erase; for moves it repeats
        // what erase already set.
        mLastX = x;
        mLastY = y;
        invalidate();
        return true;
    }

    private void erase(float x, float y) {
        mCoverCanvas.drawLine(mLastX, mLastY, x, y, mEraser);
        mLastX = x;
        mLastY = y;
    }

    private void paintCover() {
        if (mCoverCanvas == null) {
            return;
        }
        mCover.eraseColor(Color.TRANSPARENT);
        mCoverCanvas.drawColor(COVER_COLOR);
        if (mHelpImage != null) {
            // Uses the image's own size if it has one, otherwise the cover's, capped by the cover.
            // Example: a 120x80 image on a 300x200 cover sits at 90,60. A 500px-wide image is
            // squeezed to 300px at left 0.
            int width = Math.min(mHelpImage.getIntrinsicWidth() > 0 ? mHelpImage.getIntrinsicWidth() : mCover.getWidth(), mCover.getWidth());
            int height = Math.min(mHelpImage.getIntrinsicHeight() > 0 ? mHelpImage.getIntrinsicHeight() : mCover.getHeight(), mCover.getHeight());
            int left = (mCover.getWidth() - width) / 2;
            int top = (mCover.getHeight() - height) / 2;
            mHelpImage.setBounds(left, top, left + width, top + height);
            mHelpImage.draw(mCoverCanvas);
        }
    }
}
