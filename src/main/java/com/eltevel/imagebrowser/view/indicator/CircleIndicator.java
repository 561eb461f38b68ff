/*
 * Row of 6 dp dots, one per pager page. setViewPager rebuilds the dots and hooks a page listener,
 * and the dot for the selected page is painted white while the rest are gray.
 */
package com.eltevel.imagebrowser.view.indicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.eltevel.common.utils.DensityUtils;

/**
 * Description: 查看大图时的圆点页码指示器，当前页的圆点为白色
 */
public class CircleIndicator extends LinearLayout {
    private ViewPager mViewPager;

    public CircleIndicator(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager viewPager) {
        // A pager without an adapter is ignored, because the dot count comes from the adapter.
        if (viewPager == null || viewPager.getAdapter() == null) return;
        mViewPager = viewPager;
        removeAllViews();
        int count = viewPager.getAdapter().getCount();
        // 只有一张图时不显示圆点
        int size = DensityUtils.dip2px(getContext(), 6);
        // A single page, or none, gives no dots. Each dot gets 3 dp margins on either side.
        for (int i = 0; count > 1 && i < count; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.leftMargin = params.rightMargin = size / 2;
            addView(dot, params);
        }
        // Removing the listener before adding it keeps repeated setViewPager calls from
        // registering it twice.
        mViewPager.removeOnPageChangeListener(mInternalPageChangeListener);
        mViewPager.addOnPageChangeListener(mInternalPageChangeListener);
        // The current page is painted right away, because selecting a page is the only other
        // trigger.
        mInternalPageChangeListener.onPageSelected(mViewPager.getCurrentItem());
    }

    private final ViewPager.OnPageChangeListener mInternalPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < getChildCount(); i++) {
                // A new oval is made for each dot on every selection, so dots never share one
                // drawable.
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(i == position ? Color.WHITE : Color.GRAY);
                getChildAt(i).setBackground(dot);
            }
        }
    };
}
