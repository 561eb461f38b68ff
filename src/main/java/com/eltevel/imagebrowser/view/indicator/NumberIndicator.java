/*
 * White text showing the current page number and the page total. It follows the pager through a
 * page listener that is hooked once per setViewPager call.
 */
package com.eltevel.imagebrowser.view.indicator;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

/**
 * Description: 查看大图时的数字页码指示器，显示 "当前/总数"
 */
public class NumberIndicator extends TextView {
    private ViewPager mViewPager;

    public NumberIndicator(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(18);
    }

    public void setViewPager(ViewPager viewPager) {
        if (viewPager == null || viewPager.getAdapter() == null) return;
        mViewPager = viewPager;
        // The listener is removed before it is added, so calling this again does not stack
        // listeners. The text is then set immediately for the current page.
        mViewPager.removeOnPageChangeListener(mInternalPageChangeListener);
        mViewPager.addOnPageChangeListener(mInternalPageChangeListener);
        mInternalPageChangeListener.onPageSelected(mViewPager.getCurrentItem());
    }

    private final ViewPager.OnPageChangeListener mInternalPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // The count is read on each selection, so a change to the adapter shows up on the next
            // page change.
            int count = mViewPager.getAdapter().getCount();
            // For example, position 0 of 5 shows "1/5". A single page shows empty text.
            setText(count > 1 ? (position + 1) + "/" + count : "");
        }
    };
}
