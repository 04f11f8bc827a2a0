/*
 * A GraphicOverlay subclass that adds nothing. It only passes the context and attributes to the
 * superclass so it can be inflated from XML.
 */
package com.velnodex.qts.androidapp.landscape.views.photo;

import android.content.Context;
import android.util.AttributeSet;

import com.velnodex.qts.androidapp.common.view.camera.GraphicOverlay;

public class NullGraphic extends GraphicOverlay {

    public NullGraphic(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
