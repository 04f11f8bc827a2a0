package com.velnodex.qts.androidapp.common.helper;

/**
 * Receives the scroll events of the phone survey's question scroll view.
 */
public interface ScrollViewEventHandler {

    /**
     * Called whenever the scroll position changes.
     */
    void onScrollViewChanged();

    /**
     * Called when the user touches the scroll view.
     */
    void onTouchScrollView();
}
