/*
 * Shows two tabs, a history work group list and a message restore form, in a ViewPager linked to a
 * TabLayout. initData builds the adapter from paired fragments and titles. initWidget then
 * attaches it to the pager, so initWidget must run after initData or the pager gets a null
 * adapter.
 */
package com.eltevel.wechat.ui.reduction;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.ui.historyworkgroup.HistoryWorkGroupFragment;

public class DataReductionActivity extends BaseActivity {
    private TabLayout tl_dataReduction;
    private ViewPager vp_dataReduction;
    private DataReductionAdapter dataReductionAdapter;

    @Override
    protected void initData() {
        super.initData();
        // Titles and fragments are paired by index, so both arrays must keep the same length and
        // order.
        String[] titles = new String[]{"历史群组", "数据还原"};
        Fragment[] fragments = new Fragment[]{new HistoryWorkGroupFragment(), new MessageReductionFragment()};
        dataReductionAdapter = new DataReductionAdapter(getSupportFragmentManager(), fragments, titles);
    }

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_reduct);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        tl_dataReduction = (TabLayout) findViewById(R.id.tl_dataReduction);
        vp_dataReduction = (ViewPager) findViewById(R.id.vp_dataReduction);

        vp_dataReduction.setAdapter(dataReductionAdapter);
        tl_dataReduction.setSelectedTabIndicatorColor(getResources().getColor(R.color.active));
        tl_dataReduction.setTabTextColors(getResources().getColor(R.color.text_colorPrimaryDark), getResources().getColor(R.color.active));
        tl_dataReduction.setBackgroundResource(R.color.white);
        // setupWithViewPager builds the tabs from the adapter's pages and titles, so it comes
        // after setAdapter.
        tl_dataReduction.setupWithViewPager(vp_dataReduction);
    }
}
