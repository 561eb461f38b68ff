/*
 * A pager adapter over two parallel arrays supplied by its creator: each page position selects a
 * fragment from one array and its tab title from the other.
 */
package com.eltevel.wechat.ui.reduction;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages of DataReductionActivity: fragments[i] under the tab titles[i].
 */
public class DataReductionAdapter extends FragmentPagerAdapter {
    private Fragment[] fragments;
    private String[] titles;

    /**
     * getCount uses only the fragments, so titles needs at least as many entries as fragments.
     */
    public DataReductionAdapter(FragmentManager fm, Fragment[] fragments, String[] titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
