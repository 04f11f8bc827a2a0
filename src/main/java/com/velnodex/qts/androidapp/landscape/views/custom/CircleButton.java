/*
 * Draws a filled circle in a color given to init behind the layout's children; before init the
 * paint is null and onDraw only does the layout's normal drawing.
 */
package com.velnodex.qts.androidapp.landscape.views.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CircleButton extends RelativeLayout {
    private Paint paint = null;
    private int bkgColor;
    private String lable;

    public CircleButton(Context context) {
        super(context);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A null or empty color keeps the previous bkgColor, which starts at 0 and is fully
     * transparent. Color.parseColor throws IllegalArgumentException on a string it cannot parse.
     */
    public void init(String color, String lable){
        if(paint == null)
            paint = new Paint();
        if(color != null && !color.isEmpty())
            bkgColor = Color.parseColor(color);
        this.lable = lable;
        // A layout without a background skips onDraw unless told otherwise.
        setWillNotDraw(false);
        invalidate();
    }
    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        if(paint == null)
            return;
        int width = getWidth();
        int height = getHeight();
        // The radius comes from the width alone, so a 100x60 view gets a circle of radius 50
        // centred at (50, 30), cut off at the top and bottom edges.
        int x = width/2;
        int y = height/2;
        int radius = getWidth()/2;

        paint.setStyle(Paint.Style.FILL);

        paint.setColor(bkgColor);
        canvas.drawCircle(x, y, radius, paint);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Redrawing after each layout pass keeps the circle matched to the new width and height.
        invalidate();

    }
}
