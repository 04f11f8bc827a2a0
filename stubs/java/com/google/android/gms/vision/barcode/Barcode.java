// Stand-in for Play services Vision (served only as an AndroidX build): a detected barcode.
package com.google.android.gms.vision.barcode;

import android.graphics.Rect;

/**
 * A barcode's value and where it lies in the frame.
 */
public class Barcode {

    /** The value as encoded in the barcode. */
    public String rawValue;
    /** The value in a form fit to show. */
    public String displayValue;

    private final Rect boundingBox;

    public Barcode(String rawValue, Rect boundingBox) {
        this.rawValue = rawValue;
        this.displayValue = rawValue;
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
