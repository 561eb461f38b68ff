package com.eltevel.wechat.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * GridLayoutManager without predictive animations (they make rows flicker on notifyItemChanged and
 * can crash on inconsistent changes); vertical scrolling can be turned off.
 */
public class NpaGridLayoutManager extends GridLayoutManager {
    private boolean isScrollEnabled = true;

    public NpaGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public void setScrollEnabled(boolean flag) {
        this.isScrollEnabled = flag;
    }

    @Override
    public boolean canScrollVertically() {
        return isScrollEnabled && super.canScrollVertically();
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
