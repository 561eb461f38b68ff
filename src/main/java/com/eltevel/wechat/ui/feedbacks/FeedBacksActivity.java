/*
 * Shows a paged list of feedback items with pull-to-refresh, load-more paging and a button that
 * opens a form to add one. Gestures and the retry button go to the presenter, which fetches pages
 * and calls back the view methods here to replace or extend the list, show a loading, empty or
 * error state, and turn refresh or load-more on and off. The adapter holds the rows and the
 * presenter holds the page counter. Coming back from the add form with RESULT_OK reloads from the
 * first page.
 */
package com.eltevel.wechat.ui.feedbacks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.data.remote.vos.MatterResult;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.ui.addfeedback.AddFeedBackActivity;
import com.kennyc.view.MultiStateView;

import java.util.ArrayList;
import java.util.List;

/**
 * 问题反馈
 */
public class FeedBacksActivity extends BaseActivity implements FeedBacksContract.View, SwipeRefreshLayout.OnRefreshListener,BaseQuickAdapter.RequestLoadMoreListener {
    /**
     * Request code 4096 (4*1024), passed when the add form is opened and checked again in
     * onActivityResult.
     */
    public static final int REQUESTCODE_FEEDBACK_ADD = 4*1024;

    @BindView(id = R.id.swipeLayout)
    private SwipeRefreshLayout swipeLayout;
    @BindView(id=R.id.rv_feedBacks)
    private RecyclerView rv_feedBacks;

    @BindView(id=R.id.multiStateView)
    private MultiStateView multiStateView;

    @BindView(id=R.id.btn_feedBacks_add)
    private Button btn_feedBacks_add;

    /**
     * Created in initData and used by the gesture handlers wired in initWidget, so it must exist
     * before those handlers can fire.
     */
    private FeedBacksContract.Presenter mPresenter;
    private FeedBacksAdapter mFeedBacksAdapter;


    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_feedbacks);
    }

    @Override
    protected void initData() {
        super.initData();

        mPresenter=new FeedBacksPresenter(this);
        // Starts empty; the first page replaces this list through showData.
        mFeedBacksAdapter=new FeedBacksAdapter(this,new ArrayList<>());
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        setTitle(R.string.title_problem_feedback);
        setLeftText("设置");

        LinearLayoutManager layoutManager=new LinearLayoutManager(this);
        layoutManager.setAutoMeasureEnabled(true);
        rv_feedBacks.setLayoutManager(layoutManager);
        rv_feedBacks.addItemDecoration(new DividerDecoration(this,LinearLayoutManager.VERTICAL, DensityUtils.dip2px(this,12), R.color.bg,false));
        rv_feedBacks.setAdapter(mFeedBacksAdapter);

        // The retry button sits inside the error layout; it shows the loading state and repeats
        // the first load through subscribe.
        multiStateView.getView(MultiStateView.VIEW_STATE_ERROR).findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
                mPresenter.subscribe();
            }
        });

        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.active);
        // The adapter calls onLoadMoreRequested when the list is scrolled to its end while
        // load-more is enabled.
        mFeedBacksAdapter.setOnLoadMoreListener(this, rv_feedBacks);
        mFeedBacksAdapter.openLoadAnimation(BaseQuickAdapter.ALPHAIN);

        btn_feedBacks_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(FeedBacksActivity.this, AddFeedBackActivity.class),REQUESTCODE_FEEDBACK_ADD);
            }
        });

        // First page load, made once the list and listeners are in place.
        mPresenter.subscribe();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels requests still in flight when the activity goes away. The presenter uses clear(),
        // so it can still track requests made afterwards.
        mPresenter.unSubscribe();
    }

    @Override
    public void showData(List<MatterResult> data) {
        // Replaces the whole list, for the first page and for a refresh; addData below appends
        // further pages instead.
        mFeedBacksAdapter.setNewData(data);
        multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a saved feedback reloads from page 1 so the new entry appears; a cancelled form
        // leaves the list unchanged.
        if(requestCode==REQUESTCODE_FEEDBACK_ADD && resultCode== Activity.RESULT_OK ){
            mPresenter.refreshFeedBacks();//查询最新反馈
        }
    }

    @Override
    public void addData(List<MatterResult> data) {
        mFeedBacksAdapter.addData(data);
        multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
    }

    @Override
    public void showLoadingView() {
        multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
    }

    @Override
    public void showEmptyView() {
        multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
    }

    @Override
    public void showErrorView() {
        multiStateView.setViewState(MultiStateView.VIEW_STATE_ERROR);
    }

    @Override
    public void enableRefresh(boolean enable) {
        // Only turns the pull gesture on or off; a spinner already showing is stopped by
        // stopRefresh.
        swipeLayout.setEnabled(enable);
    }

    @Override
    public void enableLoadMore(boolean enable) {
        mFeedBacksAdapter.setEnableLoadMore(enable);
    }

    @Override
    public void stopRefresh() {
        swipeLayout.setRefreshing(false);
    }

    @Override
    public void loadMoreEnd() {
        // loadMoreEnd marks that no pages remain, while loadMoreComplete lets the adapter ask for
        // the next one.
        mFeedBacksAdapter.loadMoreEnd();
    }

    @Override
    public void loadMoreComplete() {
        mFeedBacksAdapter.loadMoreComplete();
    }

    @Override
    public void onRefresh() {
        mPresenter.refreshFeedBacks();
    }

    @Override
    public void onLoadMoreRequested() {
         mPresenter.loadMoreFeedBacks();
    }

    @Override
    public Context getContext() {
        // Handed by the presenter to each API call.
        return this;
    }
}
