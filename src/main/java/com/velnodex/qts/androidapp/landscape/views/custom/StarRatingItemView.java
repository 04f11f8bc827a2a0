package com.velnodex.qts.androidapp.landscape.views.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.velnodex.qts.androidapp.landscape.views.base.BaseGridItemView;

/**
 * Grid cell of a star rating: one five-pointed star, outlined in the text colour, filled with the
 * text colour when selected.
 */
public class StarRatingItemView extends BaseGridItemView {
    private static final float STROKE_WIDTH = 4f;
    private static final float INNER_RADIUS_RATIO = 0.45f;

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mStar = new Path();
    private boolean mSelected;

    public StarRatingItemView(Context context) {
        super(context);
        setWillNotDraw(false);
        mFillPaint.setStyle(Paint.Style.FILL);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(STROKE_WIDTH);
        mStrokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void render() {
        deselect();
    }

    @Override
    public void select(int rank) {
        mSelected = true;
        invalidate();
    }

    @Override
    public void deselect() {
        mSelected = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mStar.reset();
        float centerX = w / 2f;
        float centerY = h / 2f;
        float outer = Math.min(w, h) / 2f - STROKE_WIDTH;
        float inner = outer * INNER_RADIUS_RATIO;
        for (int i = 0; i < 10; i++) {
            // Points alternate between the outer and inner radius, starting at the top.
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float radius = (i % 2 == 0) ? outer : inner;
            float x = centerX + (float) (radius * Math.cos(angle));
            float y = centerY + (float) (radius * Math.sin(angle));
            if (i == 0) {
                mStar.moveTo(x, y);
            } else {
                mStar.lineTo(x, y);
            }
        }
        mStar.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mFillPaint.setColor(mSelected ? getTextColor() : getBkgColor());
        mStrokePaint.setColor(getTextColor());
        canvas.drawPath(mStar, mFillPaint);
        canvas.drawPath(mStar, mStrokePaint);
    }
}
