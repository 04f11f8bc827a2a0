package com.velnodex.qts.androidapp.common.customcontrol;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * DrawerLayout whose touch interception can be switched off, so that with the drawer locked open
 * beside the content (tablet landscape help) touches reach the content instead of the drawer.
 */
public class CustomDrawerLayout extends DrawerLayout {

    private boolean shouldInterceptTouches = true;

    public CustomDrawerLayout(Context context) {
        super(context);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * True lets the drawer handle touches (sliding drawer); false passes them to the children.
     */
    public void setShouldInterceptTouches(boolean shouldInterceptTouches) {
        this.shouldInterceptTouches = shouldInterceptTouches;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return shouldInterceptTouches && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return shouldInterceptTouches && super.onTouchEvent(ev);
    }
}
