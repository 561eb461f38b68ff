/*
 * Places a single OriginIndicator at the bottom center of a TransferLayout, then shows, hides or
 * detaches it as the browser's state changes. attach must run before either onShow, because both
 * use the field without a null check. onHide and onRemove return quietly if attach never ran. Only
 * onShow(ViewPager) also binds the indicator to the pager, so the no-argument onShow just makes it
 * visible again.
 */
package com.eltevel.imagebrowser.style.origin;

import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eltevel.common.utils.DensityUtils;
import com.eltevel.imagebrowser.style.IOriginIndicator;
import com.eltevel.imagebrowser.transfer.TransferLayout;
import com.eltevel.imagebrowser.view.indicator.OriginIndicator;

public class OriginLoadIndicator implements IOriginIndicator {
    private OriginIndicator originIndicator;

    @Override
    public void attach(TransferLayout transferLayout) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // A 40 dp gap above the bottom edge, converted to pixels for the current screen density.
        params.bottomMargin = DensityUtils.dip2px(transferLayout.getContext(), 40);

        originIndicator = new OriginIndicator(transferLayout.getContext());
        originIndicator.setLayoutParams(params);
        originIndicator.setTransferLayout(transferLayout);
        transferLayout.addView(originIndicator);
    }

    @Override
    public void onShow(ViewPager viewPager) {
        originIndicator.setVisibility(View.VISIBLE);
        originIndicator.setViewPager(viewPager);
    }
    @Override
    public void onShow() {
        originIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHide() {
        if (originIndicator == null) {
            return;
        }
        originIndicator.setVisibility(View.GONE);
    }

    @Override
    public void onRemove() {
        if (originIndicator == null) {
            return;
        }
        // Detaching leaves the field set, so a later onHide still runs on the detached view.
        ViewGroup parent = (ViewGroup) originIndicator.getParent();
        if (parent != null) {
            parent.removeView(originIndicator);
        }
    }
}
