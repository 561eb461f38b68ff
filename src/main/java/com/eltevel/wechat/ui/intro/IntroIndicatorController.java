/*
 * Draws the intro's page indicator as a row of dots. AppIntro calls newInstance first, which sets
 * the context and the dot container. It then calls initialize with the slide count, which builds
 * one dot per slide. From then on, selectPosition swaps drawables so that only the current page's
 * dot looks selected. The colour setters do nothing, because the dots use fixed drawables.
 */
package com.eltevel.wechat.ui.intro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.paolorotolo.appintro.IndicatorController;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.wechat.R;

import java.util.ArrayList;
import java.util.List;

public class IntroIndicatorController implements IndicatorController {

    private static final int FIRST_PAGE_NUM = 0;
    private Context mContext;
    private LinearLayout mDotLayout;
    private List<ImageView> mDots;
    private int mSlideCount;
    private int mCurrentPosition;

    @Override
    public View newInstance(Context context) {
        // mContext and mDotLayout are set here, so initialize and selectPosition fail if they run
        // before this method.
        mContext = context;
        mDotLayout = (LinearLayout) View.inflate(mContext, R.layout.default_indicator, null);
        return mDotLayout;
    }

    @Override
    public void initialize(int slidesNumber) {
        mSlideCount = slidesNumber;
        // A fresh list is made on each call, but the dots are added to the existing layout, so the
        // views and the list match only after a single call.
        mDots = new ArrayList<>();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each dot has 6dp on its left and right and 7.5dp below it, converted to pixels for the
        // current screen density.
        params.setMargins(DensityUtils.dip2px(mContext, 6), 0, DensityUtils.dip2px(mContext, 6), DensityUtils.dip2px(mContext, 7.5f));

        for (int i = 0; i < mSlideCount; i++) {
            ImageView dot = new ImageView(mContext);
            dot.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.intro_indicator_unselected));
            mDotLayout.addView(dot, params);
            mDots.add(dot);
        }

        // Marks dot 0 as selected so that the first page is shown as current right away.
        selectPosition(FIRST_PAGE_NUM);
    }

    @Override
    public void selectPosition(int index) {
        mCurrentPosition = index;
        // All dots are redrawn on each call. For example, index 2 with four slides selects dot 2
        // and resets dots 0, 1 and 3. An index outside 0..mSlideCount-1 leaves every dot
        // unselected.
        for (int i = 0; i < mSlideCount; i++) {
            int drawableId = (i == mCurrentPosition) ? (R.drawable.intro_indicator_selected) : (R.drawable.intro_indicator_unselected);
            Drawable drawable = ContextCompat.getDrawable(mContext, drawableId);
            mDots.get(i).setImageDrawable(drawable);
        }
    }

    @Override
    public void setSelectedIndicatorColor(int color) {

    }

    @Override
    public void setUnselectedIndicatorColor(int color) {

    }
}
