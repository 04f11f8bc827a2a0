package com.velnodex.qts.androidapp.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Area in which the user draws a signature with the finger. The signature is handed out as a PNG
 * data URI ("data:image/png;base64," followed by the Base64 PNG bytes); readers drop the 22
 * prefix characters before decoding.
 */
public class SignatureAreaView extends View {
    private static final String TAG = "SignatureAreaView";
    private static final String PNG_DATA_URI_PREFIX = "data:image/png;base64,";
    private static final float STROKE_WIDTH_DIPS = 3f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mInkBounds = new RectF();
    private final PublishSubject<Integer> mEvents = PublishSubject.create();
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Bitmap mPendingBitmap;
    private float mLastX;
    private float mLastY;
    private boolean mMoved;

    public SignatureAreaView(Context context) {
        this(context, null);
    }

    public SignatureAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                STROKE_WIDTH_DIPS, getResources().getDisplayMetrics()));
    }

    /**
     * Shows a previously captured signature, scaled to fit the area. Drawing continues on top.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (mCanvas == null) {
            // Not laid out yet: drawn once the area has a size.
            mPendingBitmap = bitmap;
            mInkBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            return;
        }
        mBitmap.eraseColor(Color.TRANSPARENT);
        drawFitted(bitmap);
        invalidate();
    }

    /**
     * Removes the signature.
     */
    public void clear() {
        mPath.reset();
        mPendingBitmap = null;
        mInkBounds.setEmpty();
        if (mBitmap != null) {
            mBitmap.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    /**
     * Releases the drawing bitmap; the view is not used afterwards.
     */
    public void onDestroy() {
        mEvents.onComplete();
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mCanvas = null;
        mPendingBitmap = null;
    }

    /**
     * Emits 1 each time a stroke is finished.
     */
    public Observable<Integer> getObservableEvents() {
        return mEvents;
    }

    /**
     * The whole area as a PNG data URI, used to redraw the signature in the area later; empty when
     * nothing is drawn.
     */
    public String save() {
        if (mInkBounds.isEmpty()) {
            return "";
        }
        if (mBitmap == null) {
            return mPendingBitmap != null ? encode(mPendingBitmap) : "";
        }
        return encode(mBitmap);
    }

    /**
     * The signature cut to the drawn part of the area as a PNG data URI, the value stored as the
     * answer; empty when nothing is drawn.
     */
    public String getCompressedSignature() {
        if (mInkBounds.isEmpty() || mBitmap == null) {
            return save();
        }
        Rect crop = new Rect();
        mInkBounds.roundOut(crop);
        if (!crop.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight())) {
            return "";
        }
        Bitmap cropped = Bitmap.createBitmap(mBitmap, crop.left, crop.top, crop.width(), crop.height());
        String result = encode(cropped);
        if (cropped != mBitmap) {
            cropped.recycle();
        }
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap old = mBitmap;
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        if (mPendingBitmap != null) {
            drawFitted(mPendingBitmap);
            mPendingBitmap = null;
        } else if (old != null) {
            mCanvas.drawBitmap(old, 0, 0, null);
        }
        if (old != null) {
            old.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCanvas == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the stroke.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                mPath.reset();
                mPath.moveTo(x, y);
                mMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                lineTo(x, y);
                finishStroke(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                finishStroke(x, y);
                break;
            default:
                return false;
        }
        mLastX = x;
        mLastY = y;
        invalidate();
        return true;
    }

    private void lineTo(float x, float y) {
        if (x != mLastX || y != mLastY) {
            mMoved = true;
        }
        mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
        mLastX = x;
        mLastY = y;
    }

    private void finishStroke(float x, float y) {
        RectF strokeBounds = new RectF();
        if (mMoved) {
            mPath.lineTo(x, y);
            mCanvas.drawPath(mPath, mPaint);
            mPath.computeBounds(strokeBounds, true);
        } else {
            // A tap leaves a dot.
            mCanvas.drawPoint(x, y, mPaint);
            strokeBounds.set(x, y, x, y);
        }
        float strokeWidth = mPaint.getStrokeWidth();
        strokeBounds.inset(-strokeWidth, -strokeWidth);
        if (mInkBounds.isEmpty()) {
            mInkBounds.set(strokeBounds);
        } else {
            mInkBounds.union(strokeBounds);
        }
        mPath.reset();
        mEvents.onNext(1);
    }

    /**
     * Draws bitmap centred in the area, scaled down or up to fit while keeping its proportions.
     */
    private void drawFitted(Bitmap bitmap) {
        float scale = Math.min((float) mBitmap.getWidth() / bitmap.getWidth(),
                (float) mBitmap.getHeight() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        float left = (mBitmap.getWidth() - width) / 2;
        float top = (mBitmap.getHeight() - height) / 2;
        RectF destination = new RectF(left, top, left + width, top + height);
        mCanvas.drawBitmap(bitmap, null, destination, new Paint(Paint.FILTER_BITMAP_FLAG));
        mInkBounds.set(destination);
    }

    private String encode(Bitmap bitmap) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return PNG_DATA_URI_PREFIX + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
        } catch (Exception ex) {
            Log.e(TAG, "Could not encode the signature: " + ex.getMessage(), ex);
            return "";
        }
    }
}
