/*
 * Shows the apps of one category, named by the "pack" Intent extra. The user can filter them by
 * name, add or open an app from its row button, delete an added app by swiping, and open a detail
 * screen. The activity is the View half of the contract: initData creates the presenter and
 * adapter, initWidget wires the widgets and starts the first load, and the presenter's callbacks
 * switch the MultiStateView between loading, content, empty and error. initWidget reads pack,
 * mPresenter and the adapter, so initData has to run before it. hasEdited records any successful
 * add, delete or detail-screen change and is handed back to the caller on back press.
 */
package com.eltevel.wechat.ui.work.appcategory;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.UrlOpenService;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.data.remote.vos.AppResult;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.ui.work.appinfo.AppInfoActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.kennyc.view.MultiStateView;
import com.yanzhenjie.recyclerview.swipe.SwipeItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AppCategoryActivity extends BaseActivity implements AppCategoryContract.View,
        SwipeMenuItemClickListener, BaseQuickAdapter.OnItemChildClickListener, SearchView.OnQueryTextListener, SwipeItemClickListener {
    /**
     * Category name from the launching Intent, used as the screen title and as the filter of every
     * list request.
     */
    private String pack;
    /**
     * Set once any row's added state changes or the detail screen returns RESULT_OK; onBackPressed
     * turns it into a result for the caller.
     */
    private boolean hasEdited = false;
    private AppCategoryContract.Presenter mPresenter;
    private AppCategoryAdapter mAppCategoryAdapter;
    @BindView(id = R.id.rv_allApps)
    private SwipeMenuRecyclerView rv_allApps;
    @BindView(id = R.id.multiStateView)
    private MultiStateView multiStateView;
    @BindView(id = R.id.searchView)
    private SearchView searchView;
    /**
     * Filled by ARouter inject in initData; onItemChildClick uses it to open an app that is
     * already added.
     */
    @Autowired
    UrlOpenService urlOpenService;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_app_category);
    }

    @Override
    protected void initData() {
        super.initData();
        // Precondition: the launching Intent carries extras; if the "pack" key is absent, pack is
        // null.
        pack = getIntent().getExtras().getString("pack");
        mPresenter = new AppCategoryPresenter(this);
        mAppCategoryAdapter = new AppCategoryAdapter(new ArrayList<>());
        // This has to run before any row's open button is tapped, because that path calls
        // urlOpenService.
        ARouter.getInstance().inject(this);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle(pack);
        setLeftText("应用中心");

        // Remove the background of the search plate via reflection
        Class<?> argClass = searchView.getClass();
        try {
            // If the field cannot be found or read, the exception is printed and the search view
            // keeps its default background.
            Field ownField = argClass.getDeclaredField("mSearchPlate");
            ownField.setAccessible(true);
            View mView = (View) ownField.get(searchView);
            mView.setBackgroundResource(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Expands the search field at once; the clearFocus below keeps it from taking focus when
        // the screen opens.
        searchView.setIconified(false);
        searchView.setQueryHint("搜索应用名称");
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();
        // The inner text field is looked up by the support library's id so that its text size can
        // be set to 16 sp.
        SearchView.SearchAutoComplete searchText =
                (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchText.setTextSize(16);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setAutoMeasureEnabled(true);
        rv_allApps.setLayoutManager(linearLayoutManager);
        // Rows are separated by a 1 dp divider, converted to pixels for the screen's density.
        rv_allApps.addItemDecoration(new DividerDecoration(this, 1,
                DensityUtils.dip2px(this, 1), R.color.bg, false));

        // 1 = error state, 3 = loading state
        multiStateView.getView(1)
                .findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads the full, unfiltered list through subscribe, whatever is typed in
                // the search box.
                multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
                mPresenter.subscribe();
            }
        });
        SwipeMenuCreator mRightMenuCreator = new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
                // The adapter gives view type 1 to rows whose isMyApp is not "0", so only apps
                // already added get the swipe-to-delete button; rows of type 0 get no menu.
                if (viewType == 1) {
                    // The delete button is as wide as the item_height dimension and fills the
                    // row's height.
                    int width = getResources().getDimensionPixelSize(R.dimen.item_height);
                    SwipeMenuItem closeItem = new SwipeMenuItem(AppCategoryActivity.this)
                            .setBackground(R.drawable.selector_red)
                            .setImage(R.drawable.ic_delete)
                            .setText("删除")
                            .setTextColor(Color.WHITE)
                            .setWidth(width)
                            .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                    rightMenu.addMenuItem(closeItem);
                }
            }
        };
        rv_allApps.setSwipeMenuCreator(mRightMenuCreator);
        rv_allApps.setSwipeMenuItemClickListener(this);
        rv_allApps.setSwipeItemClickListener(this);
        // The swipe menu creator has to be set before the adapter.
        rv_allApps.setAdapter(mAppCategoryAdapter);
        mAppCategoryAdapter.openLoadAnimation(BaseQuickAdapter.ALPHAIN);
        // Routes clicks on each row's operation button, which the adapter registers in convert, to
        // onItemChildClick.
        mAppCategoryAdapter.setOnItemChildClickListener(this);
        // First load: the whole category with no search text.
        mPresenter.subscribe();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears all pending requests, so no response updates the screen after it has paused.
        mPresenter.unSubscribe();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Keeps the search field from taking focus again when the user comes back from another
        // screen.
        searchView.clearFocus();
    }

    @Override
    public String getPack() {
        return pack;
    }

    @Override
    public void showData(List<AppResult> results) {
        // Replaces the whole list, so rows that do not match a search are no longer shown.
        mAppCategoryAdapter.setNewData(results);
        multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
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
    public void updateAppStateView(int appId, boolean del) {
        // The row is looked up by appId in the adapter data. If no row has that id, nothing changes.
        int position = -1;
        List<AppResult> data = mAppCategoryAdapter.getData();
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).id == appId) {
                position = i;
                break;
            }
        }
        if (position < 0) {
            return;
        }
        AppResult appResult = mAppCategoryAdapter.getItem(position);
        // A true del means the app was removed, so the row goes back to "0" (not added); otherwise
        // it becomes "1". For example, deleting app 42 in row 3 sets row 3 to "0", and after
        // setData that row gets view type 0, an "添加" button and no swipe menu.
        if (del) {
            appResult.setIsMyApp("0");
        } else {
            appResult.setIsMyApp("1");
        }
        hasEdited = true;
        // setData swaps the item at that position and redraws only that row; the list is not
        // reloaded.
        mAppCategoryAdapter.setData(position, appResult);
    }

    @Override
    public void onItemClick(SwipeMenuBridge menuBridge) {
        // The menu closes first. The row stays in the list and only switches to the not-added
        // state once the delete request succeeds.
        menuBridge.closeMenu();
        AppResult appResult = mAppCategoryAdapter.getItem(menuBridge.getAdapterPosition());
        mPresenter.delApp(appResult.id);
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        AppResult appResult = (AppResult) adapter.getItem(position);
        // "0" means not yet added, so the button adds the app. "1" means added, so it opens the
        // app through urlOpenService with the id as a string plus its app and download URLs. Any
        // other value does nothing.
        if (appResult.isMyApp.equals("0")) {
            mPresenter.addApp(appResult.id);
        } else if (appResult.isMyApp.equals("1")) {
            urlOpenService.open(appResult.id + "", appResult.appURL, appResult.downloadURL, this);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        AppResult appResult = mAppCategoryAdapter.getItem(position);
        Bundle data = new Bundle();
        data.putSerializable("appResult", appResult);
        // Request code 100 is the one onActivityResult checks before it reloads the list after the
        // detail screen.
        ActivityUtil.showActivity(this, AppInfoActivity.class, 100, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the detail screen counts. The reload passes no search text, so an
        // active filter is not applied again.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            mPresenter.subscribe();
            hasEdited = true;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering already happens on
        // every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every text change sends a new request with the current text. Clearing the box reloads
        // the full category and takes focus off the field.
        if (TextUtils.isEmpty(newText)) {
            mPresenter.loadApps(getPack(), null);
            searchView.clearFocus();
        } else {
            mPresenter.loadApps(getPack(), newText);
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Without edits no result is set, so the caller receives RESULT_CANCELED.
        if (hasEdited) {
            Intent result = new Intent();
            result.putExtra("hasEdited", true);
            setResult(RESULT_OK, result);
        }
        finish();
        super.onBackPressed();
    }

    @Override
    public String getSearchText() {
        return null;
    }

    @Override
    public Context getContext() {
        // The presenter passes this context to every Api call.
        return this;
    }
}
