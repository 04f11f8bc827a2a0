/*
 * Shows a scrolling row of tabs, one per page of a ViewPager's adapter, with a line under the
 * current tab. setViewPager moves the shared PageListener from any old pager to the new one, then
 * populateTabStrip builds a TextView tab in the inner TabStrip for each page. As the pager is
 * swiped, PageListener.onPageScrolled passes the page and fraction to TabStrip, which slides the
 * line between two tabs, and to scrollToTab, which scrolls the row. setDistributeEvenly only
 * affects tabs built afterwards, so it must come before setViewPager.
 */
package com.velnodex.qts.androidapp.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs over a ViewPager, one tab per page titled with the adapter's page title. Tapping a
 * tab shows its page, and a line under the tabs follows the pager while it is swiped. The row
 * scrolls sideways when the tabs do not fit.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int TAB_PADDING_DIPS = 16;
    private static final int TAB_TEXT_SIZE_SP = 14;
    /**
     * How much of the previous tab stays visible at the left when any tab but the first is
     * scrolled into view.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    /**
     * Thickness of the line under the selected tab, converted to pixels in the TabStrip
     * constructor.
     */
    private static final int INDICATOR_HEIGHT_DIPS = 3;

    private final TabStrip mTabStrip;
    private final int mTitleOffset;
    private ViewPager mViewPager;
    private boolean mDistributeEvenly;
    /**
     * One listener object is kept, so setViewPager can remove the same instance from the previous
     * pager.
     */
    private final PageListener mPageListener = new PageListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least this view's width, so tabs with weight 1 and width 0
        // fill the row.
        setFillViewport(true);
        mTitleOffset = dipsToPixels(TITLE_OFFSET_DIPS);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * When true, the tabs share the width equally instead of taking the width of their titles.
     * Call it before setViewPager.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * Builds one tab per page of the pager's adapter and follows the pager's page changes.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are dropped first, so calling again or passing null leaves no stale tabs.
        mTabStrip.removeAllViews();
        // Detaches from the previous pager, so it stops moving this row.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mPageListener);
            populateTabStrip();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            // The pager may already be on a later page when attached, so the row is scrolled to
            // that tab.
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = mViewPager.getAdapter();
        // With no adapter the row stays empty; tabs are built only from setViewPager, so later
        // adapter changes are not shown here.
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = createTabView();
            tab.setText(adapter.getPageTitle(i));
            if (mDistributeEvenly) {
                // Width 0 with equal weight gives each tab an equal share: for example, 4 tabs in
                // a 360px row get 90px each. This replaces the wrap-content params set in
                // createTabView.
                tab.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            }
            // A final copy is needed for the click lambda to capture the loop index.
            final int position = i;
            tab.setOnClickListener(v -> mViewPager.setCurrentItem(position));
            tab.setSelected(i == mViewPager.getCurrentItem());
            mTabStrip.addView(tab);
        }
        // Places the line under the current page right away, before any pager callback arrives.
        mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
    }

    private TextView createTabView() {
        TextView tab = new TextView(getContext());
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setAllCaps(true);
        tab.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TypedValue outValue = new TypedValue();
        // Tabs get the theme's touch feedback background; if the theme lacks the attribute, they
        // have no background.
        if (getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            tab.setBackgroundResource(outValue.resourceId);
        }
        int padding = dipsToPixels(TAB_PADDING_DIPS);
        tab.setPadding(padding, padding, padding, padding);
        return tab;
    }

    /**
     * Scrolls the row so the tab at position, moved by offset pixels, is in view.
     */
    private void scrollToTab(int position, int offset) {
        View tab = mTabStrip.getChildAt(position);
        if (tab == null) {
            return;
        }
        int x = tab.getLeft() + offset;
        // Example at density 2, where the title offset is 48px: tab 2 with left 400 and offset 0
        // gives x = 352. Tab 0 with offset 0 keeps x = 0, so the row starts at its beginning.
        if (position > 0 || offset > 0) {
            x -= mTitleOffset;
        }
        scrollTo(x, 0);
    }

    private int dipsToPixels(int dips) {
        // The cast truncates the pixel value toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources().getDisplayMetrics());
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        /**
         * Tracks the pager's drag state, so onPageSelected can tell whether scroll callbacks are
         * already moving the line.
         */
        private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the left page of the pair on screen; if it has no tab, the tabs do not
            // match the pager and nothing moves.
            View tab = mTabStrip.getChildAt(position);
            if (tab == null) {
                return;
            }
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            // Converts the swipe fraction to pixels of that tab: fraction 0.5 on a 200px tab
            // scrolls to 100px past its left edge, minus the title offset.
            scrollToTab(position, (int) (positionOffset * tab.getWidth()));
        }

        @Override
        public void onPageSelected(int position) {
            // A tap moves the pager without scroll callbacks, so the line is placed here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Runs in every scroll state, so only the new page's tab is marked selected.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(i == position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }
    }

    /**
     * Holds the tabs and draws the line under the selected one, sliding it towards the next tab
     * while the pager is between two pages.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorHeight;
        private int mSelectedPosition;
        /**
         * Fraction from 0 to 1 of the way from the selected tab to the next one.
         */
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default, so without this the line would not be drawn.
            setWillNotDraw(false);
            mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    INDICATOR_HEIGHT_DIPS, getResources().getDisplayMetrics());
            TypedValue outValue = new TypedValue();
            // Uses the theme's accent colour, or a fixed colour if the theme does not define one.
            if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, outValue, true)) {
                mIndicatorPaint.setColor(outValue.data);
            } else {
                mIndicatorPaint.setColor(0xFFFFFFFF);
            }
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(mSelectedPosition);
            if (selected == null) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            View next = getChildAt(mSelectedPosition + 1);
            if (mSelectionOffset > 0f && next != null) {
                // Linear blend between the two tabs: selected 0 to 100, next 100 to 300, offset
                // 0.25 gives a line from 25 to 150.
                left = mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left;
                right = mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right;
            }
            int height = getHeight();
            // The line runs along the bottom edge of the strip.
            canvas.drawRect(left, height - mIndicatorHeight, right, height, mIndicatorPaint);
        }
    }
}
