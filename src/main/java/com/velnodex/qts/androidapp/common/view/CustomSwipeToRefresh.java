package com.velnodex.qts.androidapp.common.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-to-refresh container of the survey list. Its child is the tab pager, so the layout cannot
 * see whether the visible list is scrolled; the list reports it through setIsSubViewAtTop and a
 * pull only starts a refresh while that list is at its top.
 */
public class CustomSwipeToRefresh extends SwipeRefreshLayout {

    private boolean mIsSubViewAtTop = true;

    public CustomSwipeToRefresh(Context context) {
        super(context);
    }

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Tells whether the list shown inside is scrolled to its top.
     */
    public void setIsSubViewAtTop(boolean isSubViewAtTop) {
        mIsSubViewAtTop = isSubViewAtTop;
    }

    @Override
    public boolean canChildScrollUp() {
        return !mIsSubViewAtTop;
    }
}
