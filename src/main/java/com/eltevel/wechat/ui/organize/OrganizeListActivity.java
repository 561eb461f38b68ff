/*
 * Browses an organization tree one level at a time and lets the user star an organization as a
 * favourite. The starting id comes from the launching intent; clicking an organization row, or the
 * toolbar back button, changes currentOrganize and restarts loader 0 with that id. OrganizesLoader
 * builds the rows and onLoadFinished hands them to the adapter, then updateHeaderView sets the
 * title, back label and favourite icon from currentOrganize. The favourite button adds or deletes
 * a collection through the Api and then refreshes the header from the local database.
 * currentOrganize survives configuration changes, and a local DATA_UPDATED broadcast reloads the
 * level being shown.
 */
package com.eltevel.wechat.ui.organize;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.CollectionResult;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Collection;
import com.eltevel.wechat.db.models.Organize;
import com.eltevel.wechat.ui.PersonInfoActivity;
import com.eltevel.wechat.ui.search.SearchActivity;
import com.eltevel.wechat.updater.DataUpdateListener;
import com.eltevel.wechat.updater.DataUpdater;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.Cache;
import com.kennyc.view.MultiStateView;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class OrganizeListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<OrganizeItem>>, BaseQuickAdapter.OnItemClickListener {

    private OrganizeListAdapter organizeListAdapter;
    /**
     * The level where browsing started; the back button finishes the screen only when
     * currentOrganize has this id.
     */
    private String rootOrganizeId;
    /**
     * The level being shown, read by every header and reload step, so it must be set before the
     * loader is restarted.
     */
    private Organize currentOrganize;
    /**
     * Set by updateHeaderView and read by onClick to choose between adding and deleting the
     * favourite.
     */
    private Collection collection;
    private CompositeSubscription mSubscriptions;

    @BindView(id = R.id.rcv_organizes)
    private RecyclerView rcv_organizes;
    @BindView(id = R.id.rl_search_query)
    private RelativeLayout rlSearchQuery;
    @BindView(id = R.id.multiStateView)
    private MultiStateView multiStateView;

    /**
     * Reloads the current level whenever another part of the app announces new data.
     */
    private BroadcastReceiver dataUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (TextUtils.equals(intent.getAction(), "com.eltevel.wechat.action.DATA_UPDATED")) {
                    onIncrementalDataUpdated();
                }
            }
        }
    };

    public OrganizeListActivity() {
    }

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_organize_list);
    }

    @Override
    protected void initData() {
        super.initData();
        // The intent must carry extras with this id, since getExtras() is used without a check.
        rootOrganizeId = getIntent().getExtras().getString("organizeId");
        currentOrganize = DBManager.getInstance().findById(rootOrganizeId, Organize.class);
        // After a rotation the level the user had drilled into replaces the starting one, so the
        // header matches the rows the kept loader still holds.
        Object retained = getLastCustomNonConfigurationInstance();
        if (retained instanceof Organize) {
            currentOrganize = (Organize) retained;
        }
        // Starts empty; rows only arrive through onLoadFinished.
        organizeListAdapter = new OrganizeListAdapter(new ArrayList());
        organizeListAdapter.setOnItemClickListener(this);
        mSubscriptions = new CompositeSubscription();
        // Paired with the unregister call in onDestroy.
        registerDataUpdatedReceiver();
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        rcv_organizes.setLayoutManager(new LinearLayoutManager(this));
        rcv_organizes.addItemDecoration(new DividerDecoration(this, 1, DensityUtils.dip2px(OrganizeListActivity.this, 0.5f), R.color.divider, false));
        rcv_organizes.setAdapter(organizeListAdapter);

        Bundle bundle = new Bundle();
        bundle.putString("organizeId", rootOrganizeId);
        // On a configuration change initLoader reuses the existing loader 0 and its data, so this
        // bundle with the starting id only applies on first creation.
        getSupportLoaderManager().initLoader(0, bundle, this);

        rlSearchQuery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putInt("searchType", Constant.searchType.ALL_EXCLUDE_MESSAGE);
                ActivityUtil.showActivity(OrganizeListActivity.this, SearchActivity.class, bundle);
            }
        });
    }

    @Override
    public Loader<List<OrganizeItem>> onCreateLoader(int id, Bundle bundle) {
        // No bundle built in this class sets searchContent, so it is null here and the loader
        // takes its browse branch; isPick is false, so no ALL row is added.
        String organizeId = bundle.getString("organizeId");
        String searchContent = bundle.getString("searchContent");
        return new OrganizesLoader(OrganizeListActivity.this, false, organizeId, searchContent);
    }

    @Override
    public void onLoadFinished(Loader<List<OrganizeItem>> loader, List<OrganizeItem> items) {
        // For an empty or null result only the empty state is shown; the adapter keeps its
        // previous rows behind it.
        if (items != null && !items.isEmpty()) {
            organizeListAdapter.setNewData(items);
            multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
        } else {
            multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
        }
        // Runs in both cases so the title and buttons follow currentOrganize even when the level
        // has no rows.
        updateHeaderView();
    }

    @Override
    public void onLoaderReset(Loader<List<OrganizeItem>> loader) {

    }

    @Override
    protected void onIncrementalDataUpdated() {
        super.onIncrementalDataUpdated();

        Bundle bundle = new Bundle();
        // Reloads whatever level is on screen, not the starting one.
        bundle.putString("organizeId", currentOrganize != null ? currentOrganize.getId() : null);
        getSupportLoaderManager().restartLoader(0, bundle, this);
    }


    private void updateHeaderView() {
        // Title is the current level's name; the back label is "通讯录" at the starting level, else
        // the parent's name when it is non-empty and at most 5 characters, else "返回". A parent
        // named with 6 characters therefore shows "返回".
        setTitle(currentOrganize.getName());
        if (TextUtils.equals(rootOrganizeId, currentOrganize.getId())) {
            setLeftText("通讯录");
        } else {
            Organize organize = DBManager.getInstance().findById(currentOrganize.getParentId(), Organize.class);
            if (organize != null && !TextUtils.isEmpty(organize.getName()) && organize.getName().length() < 6) {
                setLeftText(organize.getName());
            } else {
                setLeftText("返回");
            }
        }

        // No favourite button on the root organization or on a group the signed-in user belongs
        // to.
        if(SQLs.isGroupMember(Cache.getConstant(this, "userId"), currentOrganize.getId()) || SQLs.isRootOrganize(currentOrganize)){
            hideRightButton();
        }else{
            showRightButton();
            // The local row decides the icon; it is null when the organization is not starred.
            collection = SQLs.getCollection(currentOrganize.getId());
            if(collection == null){
                setRightIcon(R.drawable.collection_no);
            }else{
                setRightIcon(R.drawable.collection_ok);
            }
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        OrganizeItem item = organizeListAdapter.getItem(position);
        // A person row opens that person's details; the list itself is left unchanged.
        if(item.getItemType() == OrganizeItem.PERSON) {
            if (item.getPerson() != null) {
                Bundle bundle = new Bundle();
                bundle.putString("personId", item.getPerson().getId());
                startActivity(new Intent(this, PersonInfoActivity.class).putExtras(bundle));
            }
            return;
        } else if(item.getItemType() == OrganizeItem.ORGANIZE){
            // Assigned before the restart so the header built in onLoadFinished describes the new
            // level.
            currentOrganize = item.getOrganize();
            Bundle bundle = new Bundle();
            bundle.putString("organizeId", currentOrganize.getId());
            getSupportLoaderManager().restartLoader(0, bundle, OrganizeListActivity.this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_left:
                // At the starting level back closes the screen; deeper, it climbs one level
                // through parentId and reloads.
                if (TextUtils.equals(rootOrganizeId, currentOrganize.getId())) {
                    finish();
                } else {
                    currentOrganize = DBManager.getInstance().findById(currentOrganize.getParentId(), Organize.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("organizeId", currentOrganize.getId());
                    getSupportLoaderManager().restartLoader(0, bundle, this);
                }
                break;
            case R.id.toolbar_right:
                // Relies on the collection cached by the latest updateHeaderView call.
                if(collection == null){
                    addOrganizeCollection(currentOrganize.getId());
                }else{
                    deleteOrganizeCollection(collection.getId());
                }
                break;
            default:
                break;
        }

    }

    private void addOrganizeCollection(String objectId){
        showProgressDialog("正在添加该部门为常用部门....");
        // Sends a request to add a collection for this organization with the type code "102"; the
        // request is kept in mSubscriptions.
        Subscription subscription = Api.addCollections(this, objectId, null, "102").subscribe(new ResultObserver<PagingResult<CollectionResult>>() {
            @Override
            protected void onError(ApiException e) {
                hideProgressDialog();
                Toast.makeText(OrganizeListActivity.this, "添加失败！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted() {}

            @Override
            public void onNext(PagingResult<CollectionResult> collectionResult) {
                // The server answered, so the local data is refreshed before the header reads the
                // new collection row; the dialog is hidden whether or not the refresh succeeds,
                // but a failed refresh gives no toast.
                DataUpdater.update(OrganizeListActivity.this, "11", new DataUpdateListener() {
                    @Override
                    public void onResult(boolean success) {
                        hideProgressDialog();
                        if(success){
                            // The refresh result is passed to the main thread, since it changes
                            // the toolbar and shows a toast.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateHeaderView();
                                    Toast.makeText(OrganizeListActivity.this, "已收藏", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        });
        mSubscriptions.add(subscription);
    }

    private void deleteOrganizeCollection(String collectId){
        showProgressDialog("正在取消该部门为常用部门....");
        final String id = collectId;
        // The local row is removed in onNext; onCompleted follows it, so updateHeaderView then
        // finds no collection and shows the unstarred icon.
        Subscription subscription = Api.deleteCollection(this, id + "").subscribe(new ResultObserver<Result>() {
            @Override
            protected void onError(ApiException e) {
                hideProgressDialog();
                Toast.makeText(OrganizeListActivity.this, "取消失败！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted() {
                hideProgressDialog();
                updateHeaderView();
                Toast.makeText(OrganizeListActivity.this, "已取消收藏！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(Result result) {
                SQLs.deleteCollection(id);
            }
        });
        mSubscriptions.add(subscription);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests run on while the screen is only stopped, so their callbacks still hide the
        // dialog and refresh the header.
        mSubscriptions.clear();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataUpdatedReceiver);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Read back through getLastCustomNonConfigurationInstance in initData after a
        // configuration change.
        return currentOrganize;
    }

    private void registerDataUpdatedReceiver(){
        // Local broadcasts stay inside this app's process.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.eltevel.wechat.action.DATA_UPDATED");
        localBroadcastManager.registerReceiver(dataUpdatedReceiver, intentFilter);
    }
}
