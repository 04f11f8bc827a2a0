/*
 * Draws a stroked rectangle around the latest detected Barcode. updateItem stores the barcode and
 * posts a redraw; draw maps its bounding box from preview to overlay coordinates with translateX
 * and translateY.
 */
package com.velnodex.qts.androidapp.common.view.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Frame drawn around a detected barcode on the GraphicOverlay.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private static final float STROKE_WIDTH = 4.0f;

    private final Paint mRectPaint = new Paint();
    /**
     * Volatile because updateItem and draw may run on different threads; postInvalidate is safe to
     * call from any thread.
     */
    private volatile Barcode mBarcode;

    public BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);
        mRectPaint.setColor(Color.GREEN);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(STROKE_WIDTH);
    }

    /**
     * Takes the latest position of the barcode and redraws.
     */
    public void updateItem(Barcode barcode) {
        mBarcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Read once into a local, so the null check and the drawing use the same barcode.
        Barcode barcode = mBarcode;
        if (barcode == null) {
            return;
        }
        Rect box = barcode.getBoundingBox();
        if (box == null) {
            return;
        }
        RectF rect = new RectF(translateX(box.left), translateY(box.top), translateX(box.right), translateY(box.bottom));
        // For the front camera, translateX mirrors, so left can exceed right. With width 1000 and
        // scale 1, box 100..300 maps to 900..700, and sort swaps this to 700..900.
        rect.sort();
        canvas.drawRect(rect, mRectPaint);
    }
}
