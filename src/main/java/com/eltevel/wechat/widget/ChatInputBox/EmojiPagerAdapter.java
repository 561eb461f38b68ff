/*
 * Shows a list of prebuilt page views in a ViewPager: instantiateItem attaches the view for a
 * position and destroyItem detaches it. replaceAll swaps the contents in place. Because
 * getItemPosition always reports POSITION_NONE, notifyDataSetChanged then makes the pager rebuild
 * every page.
 */
package com.eltevel.wechat.widget.ChatInputBox;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class EmojiPagerAdapter extends PagerAdapter {
    /**
     * This is the caller's list itself, not a copy, so replaceAll also changes the list the caller
     * passed in.
     */
    private final List<View> mViews;

    public EmojiPagerAdapter(List<View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(mViews.get(position));
        return mViews.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void replaceAll(List<View> viewList) {
        mViews.clear();
        mViews.addAll(viewList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
