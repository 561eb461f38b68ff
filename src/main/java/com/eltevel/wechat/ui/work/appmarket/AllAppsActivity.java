/*
 * Lists every app from the server grouped by its pack value, giving each pack a header with a
 * "more" link, a thin divider and a horizontal row of apps. loadAllApps fetches the list and moves
 * the MultiStateView between loading, error, empty and content, and showApps rebuilds the
 * container on every load. Tapping an app opens AppInfoActivity with request 100, and "more" opens
 * AppCategoryActivity for that pack with request 102. A RESULT_OK from either one reloads the list
 * and takes over the child's hasEdited flag, which back then reports to this screen's caller as
 * result code 1. Requests are dropped on pause and restarted on resume if the screen was still
 * loading.
 */
package com.eltevel.wechat.ui.work.appmarket;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.AppResult;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.ui.work.appcategory.AppCategoryActivity;
import com.eltevel.wechat.ui.work.appinfo.AppInfoActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.kennyc.view.MultiStateView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class AllAppsActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener {
    @BindView(id = R.id.multiStateView)
    private MultiStateView multiStateView;
    /**
     * Holds the current load. It is cleared in onPause so callbacks stop while the screen is
     * hidden.
     */
    private CompositeSubscription mSubscriptions;
    @BindView(id = R.id.layout_appsContainer)
    private LinearLayout layout_appsContainer;
    /**
     * Whether a child screen reported an added app. It is passed up on back.
     */
    private boolean hasEdited = false;
    /**
     * Set when the screen is paused while still loading, so the load starts again on resume.
     */
    private boolean reloadOnResume = false;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_app_all);
    }

    @Override
    protected void initData() {
        super.initData();
        mSubscriptions = new CompositeSubscription();
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("应用中心");
        setLeftText("工作");
        // The retry button lives inside the MultiStateView's error layout. It switches back to the
        // loading state before fetching again.
        View errorView = multiStateView.getView(MultiStateView.VIEW_STATE_ERROR);
        View btnRetry = errorView.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
                loadAllApps();
            }
        });
        multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
        loadAllApps();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a load still in progress needs restarting, because a finished one has already set
        // content, empty or error. For example, pausing during the first fetch sets this to true
        // and onResume fetches again.
        reloadOnResume = multiStateView.getViewState() == MultiStateView.VIEW_STATE_LOADING;
        // clear, unlike unsubscribe, leaves the composite usable, so loads added after resume are
        // still tracked.
        mSubscriptions.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (reloadOnResume) {
            reloadOnResume = false;
            // The view still shows loading from before the pause, so no state change is needed
            // here.
            loadAllApps();
        }
    }

    private void loadAllApps() {
        Subscription subscription = Api.getAllApps(this, null, null, null, null)
                .subscribe(new ResultObserver<PagingResult<AppResult>>() {
                    @Override
                    protected void onError(ApiException ex) {
                        multiStateView.setViewState(MultiStateView.VIEW_STATE_ERROR);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(PagingResult<AppResult> pagingResult) {
                        // A null page and an empty array both lead to the empty state.
                        if (pagingResult == null || pagingResult.array.isEmpty()) {
                            multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
                        } else {
                            multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
                            List<AppResult> appResultList = pagingResult.array;
                            showApps(appResultList);
                        }
                    }
                });
        mSubscriptions.add(subscription);
    }

    private void showApps(List<AppResult> appResultList) {
        // Drops rows from the previous load so that a reload after a child screen returns does not
        // duplicate packs.
        layout_appsContainer.removeAllViewsInLayout();
        // LinkedHashMap keeps packs in the order they first appear in the server list, and keeps
        // each pack's apps in list order. For example, apps with packs A, B, A give header A with
        // two apps, then header B with one.
        LinkedHashMap<String, List<AppResult>> packs = new LinkedHashMap<>();
        for (AppResult appResult : appResultList) {
            if (packs.get(appResult.pack) == null) {
                packs.put(appResult.pack, new ArrayList<>());
            }
            packs.get(appResult.pack).add(appResult);
        }
        for (final Map.Entry<String, List<AppResult>> entry : packs.entrySet()) {
            View headerView = getLayoutInflater().inflate(R.layout.item_app_all_header, null);
            TextView tv_app_all_pack = (TextView) headerView.findViewById(R.id.tv_app_all_pack);
            TextView tv_app_all_more = (TextView) headerView.findViewById(R.id.tv_app_all_more);

            tv_app_all_pack.setText(entry.getKey());
            tv_app_all_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("pack", entry.getKey());
                    ActivityUtil.showActivity(AllAppsActivity.this, AppCategoryActivity.class, 102, bundle);
                }
            });
            layout_appsContainer.addView(headerView);

            View line = new View(this);
            line.setBackgroundResource(R.color.divider);
            // A 0.5dp divider, converted to pixels for the screen density.
            LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(this, 0.5f));
            layout_appsContainer.addView(line, lineLayoutParams);
            AllAppsAdapter appAdapter = new AllAppsAdapter(entry.getValue());
            appAdapter.setOnItemClickListener(this);
            RecyclerView rcy_apps = new RecyclerView(this);
            rcy_apps.setBackgroundResource(R.color.white);
            // Setting the minimum width to the screen width keeps a short row from shrinking under
            // WRAP_CONTENT.
            rcy_apps.setMinimumWidth(DensityUtils.getScreenW(this));
            rcy_apps.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            rcy_apps.addItemDecoration(new DividerDecoration(this, 1, DensityUtils.dip2px(this, 0.5f), R.color.divider, false));
            rcy_apps.setAdapter(appAdapter);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Leaves a 12dp gap under each row before the next pack's header.
            layoutParams.setMargins(0, 0, 0, DensityUtils.dip2px(this, 12));
            layout_appsContainer.addView(rcy_apps, layoutParams);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The adapter passed in belongs to the tapped row, so position indexes that pack's apps.
        AppResult appResult = (AppResult) adapter.getItem(position);
        Bundle bundle = new Bundle();
        bundle.putSerializable("appResult", appResult);
        ActivityUtil.showActivity(this, AppInfoActivity.class, 100, bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from either child reloads the list, and other result codes leave it alone.
        // hasEdited takes the latest child's value, and it reads as false when the extra is
        // absent.
        if ((requestCode == 100 && resultCode == RESULT_OK) || requestCode == 102 && resultCode == RESULT_OK) {
            loadAllApps();
            if (data != null && data.getExtras() != null) {
                hasEdited = data.getExtras().getBoolean("hasEdited");
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (hasEdited) {
            // Result code 1 is Activity.RESULT_FIRST_USER, not RESULT_OK, so the caller has to
            // check for 1.
            setResult(1);
        }
        finish();
        super.onBackPressed();
    }

}
