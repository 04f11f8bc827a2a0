/*
 * Fades and shifts the menu list held in the first child as the pane slides. onFinishInflate finds
 * the list and toggle and installs a slide listener. Each slide offset, and after every layout a
 * value of 1 or 0 depending on isOpen, goes to updateMenuListItems. That method sets the alpha of
 * item text and the section divider, and a vertical offset for items after the divider.
 * onSizeChanged shows the menu toggle only when the pane can slide.
 */
package com.velnodex.qts.androidapp.splitview;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.velnodex.qts.androidapp.R;

public class CustomSlidingPaneLayout extends SlidingPaneLayout {
    private View menuItemList = null;
    private ListView menuItemListView = null;
    private View menuItemListToggle = null;

    public CustomSlidingPaneLayout(Context context) {
        super(context);
    }

    public CustomSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSlidingPaneLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only onPanelSlide acts; an exception from the update is printed rather than thrown out of
     * the slide callback.
     */
    SlidingPaneLayout.PanelSlideListener panelSlideListener = new SlidingPaneLayout.PanelSlideListener() {

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            try {
                updateMenuListItems(slideOffset);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPanelOpened(View panel) {
        }

        @Override
        public void onPanelClosed(View panel) {
        }
    };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Requires the first child to contain the list (android.R.id.list) and the toggle view;
        // these fields stay null until inflation finishes.
        menuItemList = this.getChildAt(0);
        menuItemListView = (ListView) menuItemList.findViewById(android.R.id.list);
        menuItemListToggle = menuItemList.findViewById(R.id.master_fragment_menu_toggle);

        super.setPanelSlideListener(panelSlideListener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!isSlideable()) {
            menuItemListToggle.setVisibility(View.GONE);
        } else {
            menuItemListToggle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // After each layout the list is set to the pane's end state, 1.0 when open and 0.0 when
        // closed, so items match even when no slide has occurred.
        if (isOpen()) {
            try {
                updateMenuListItems(1.0f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                updateMenuListItems(0.0f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ListView child indices count from the first visible position, so adapter positions are
     * converted by subtracting firstVisible. Positions outside the visible range give a null child
     * and are skipped.
     */
    private void updateMenuListItems(float slideOffset) {
        //set alpha for text views in list view items
        for (int i = 0; i < menuItemListView.getChildCount(); i++) {
            TextView textView = (TextView) menuItemListView.getChildAt(i).findViewById(R.id.menu_item_text_view);
            if (textView != null) {
                ViewHelper.setAlpha(textView, slideOffset);
            }
        }

        MenuListAdapter adapter = (MenuListAdapter) menuItemListView.getAdapter();

        //set alpha for section divider
        int sectionDivIndex = adapter.getPosition(MenuActionItem.SECTION_DIVIDER);
        int firstVisible = menuItemListView.getFirstVisiblePosition();
        if (menuItemListView.getChildAt(sectionDivIndex - firstVisible) != null) {
            ViewHelper.setAlpha(menuItemListView.getChildAt(sectionDivIndex - firstVisible), slideOffset);
        }

        //set the translation for list view items
        for (int j = sectionDivIndex + 1; j < menuItemListView.getAdapter().getCount(); j++) {
            if (menuItemListView.getChildAt(j - firstVisible) != null) {
                // For example, offset 0 (closed) moves each item up by 16 pixels, offset 0.5 by 8,
                // and a fully open pane by 0.
                ViewHelper.setTranslationY(menuItemListView.getChildAt(j - firstVisible), -16 * (1.0f - slideOffset));
            }
        }
    }
}
