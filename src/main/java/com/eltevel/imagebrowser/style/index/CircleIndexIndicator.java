/*
 * Dot-style page indicator for the image viewer. attach builds a CircleIndicator and adds it to
 * the bottom centre of the given layout, onShow makes it visible and binds it to a ViewPager,
 * onHide hides it, and onRemove detaches it from its parent. attach must run before onShow,
 * because onShow uses the field without a null check.
 */
package com.eltevel.imagebrowser.style.index;

import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eltevel.imagebrowser.style.IIndexIndicator;
import com.eltevel.imagebrowser.view.indicator.CircleIndicator;

/**
 * Description: 查看大图时的圆点页码指示器
 */
public class CircleIndexIndicator implements IIndexIndicator {

    private CircleIndicator circleIndicator;

    @Override
    public void attach(FrameLayout contentView) {
        // Height 48 and bottomMargin 10 are raw pixels, as LayoutParams take pixel values.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 48);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER;
        params.bottomMargin = 10;
        circleIndicator = new CircleIndicator(contentView.getContext());
        circleIndicator.setGravity(Gravity.CENTER_VERTICAL);
        circleIndicator.setLayoutParams(params);
        contentView.addView(circleIndicator);

    }

    @Override
    public void onShow(ViewPager vp) {
        circleIndicator.setVisibility(View.VISIBLE);
        circleIndicator.setViewPager(vp);
    }

    @Override
    public void onHide() {
        // Hide and remove return quietly if attach was never called.
        if (circleIndicator == null) return;
        // GONE rather than INVISIBLE, so the indicator takes no layout space while hidden.
        circleIndicator.setVisibility(View.GONE);
    }

    @Override
    public void onRemove() {
        if (circleIndicator == null) return;
        // Asks the view for its current parent instead of keeping contentView, so a second call
        // finds no parent and does nothing.
        ViewGroup parent = (ViewGroup) circleIndicator.getParent();
        if (parent != null) parent.removeView(circleIndicator);
    }

}
