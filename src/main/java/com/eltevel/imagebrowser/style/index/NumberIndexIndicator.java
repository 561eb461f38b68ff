/*
 * Numeric page indicator for the image viewer, with the same lifecycle as the dot version. attach
 * creates a NumberIndicator at the top centre of the layout, onShow shows it and binds a
 * ViewPager, onHide sets it GONE, and onRemove detaches it. onShow uses the field directly, so
 * attach must come first.
 */
package com.eltevel.imagebrowser.style.index;

import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eltevel.imagebrowser.style.IIndexIndicator;
import com.eltevel.imagebrowser.view.indicator.NumberIndicator;

/**
 * Description: 查看大图时的数字页码指示器
 */
public class NumberIndexIndicator implements IIndexIndicator {

    private NumberIndicator numberIndicator;


    @Override
    public void attach(FrameLayout contentView) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The 30 is a raw pixel margin below the top edge of the layout.
        params.topMargin = 30;

        numberIndicator = new NumberIndicator(contentView.getContext());
        numberIndicator.setLayoutParams(params);
        contentView.addView(numberIndicator);
    }

    @Override
    public void onShow(ViewPager vp) {
        numberIndicator.setVisibility(View.VISIBLE);
        numberIndicator.setViewPager(vp);
    }

    @Override
    public void onHide() {
        // Hide and remove are no-ops until attach has created the indicator.
        if (numberIndicator == null) return;
        numberIndicator.setVisibility(View.GONE);
    }

    @Override
    public void onRemove() {
        if (numberIndicator == null) return;
        // Uses the view's current parent, so removing an indicator that is already detached does
        // nothing.
        ViewGroup parent = (ViewGroup) numberIndicator.getParent();
        if (parent != null) parent.removeView(numberIndicator);
    }

}
