/*
 * Shows one text tab per page of a ViewPager's adapter in a horizontally scrolling row, kept in
 * step with the pager in both directions. setViewPager builds the tabs and wires each tab's tap to
 * setCurrentItem. A page change listener on the pager calls updateSelection, which highlights the
 * matching tab and scrolls the strip so that tab sits in the middle. The tabs live in a single
 * horizontal LinearLayout, and updateSelection finds them by child index, so the index of each
 * child must equal its page position.
 */
package com.eltevel.wechat.widget.ChatInputBox;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Scrollable row of tabs for a ViewPager: one tab per page titled by the adapter's getPageTitle.
 * A tap selects the page; the selected tab is highlighted and scrolled into view.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout tabsContainer;
    private ViewPager pager;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With fill viewport on, the container is stretched to at least the strip's width, so a
        // few short tabs do not leave part of the row empty.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds the tabs from the pager's current adapter; call it again after setting a new adapter.
     */
    public void setViewPager(ViewPager pager) {
        // The listener is added only when a different pager comes in, so calling this again with
        // the same pager after an adapter change does not stack a second listener.
        if (this.pager != pager) {
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    updateSelection(position);
                }
            });
        }
        this.pager = pager;
        tabsContainer.removeAllViews();
        if (pager.getAdapter() == null) {
            return;
        }
        // Each tab gets 16 dp of side padding, converted to pixels for the current screen.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This goes through the field rather than the loop's pager; the resulting page
                    // change then reaches updateSelection through the listener.
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        updateSelection(pager.getCurrentItem());
    }

    private void updateSelection(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View tab = tabsContainer.getChildAt(i);
            tab.setSelected(i == position);
            tab.setBackgroundColor(i == position ? Color.parseColor("#E5E5E5") : Color.TRANSPARENT);
            if (i == position) {
                // This centres the tab in the strip: with a strip 400 px wide and a tab at left
                // 500 px and 100 px wide, it scrolls to 500 - 200 + 50 = 350; Math.max keeps the
                // first tabs from asking for a negative scroll.
                smoothScrollTo(Math.max(0, tab.getLeft() - getWidth() / 2 + tab.getWidth() / 2), 0);
            }
        }
    }
}
