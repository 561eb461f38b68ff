/*
 * Shows the current user's work groups as a paged list. Pages of up to 20 rows come from the local
 * database through WorkGroupListLoader and are appended to WorkGroupListAdapter. The first page
 * comes from initLoader with no arguments. Each later page comes from restartLoader with the
 * pageIndex field, which advances only after a non-empty page arrives. A MultiStateView switches
 * between its empty and content states after each load. Tapping a row opens the group's chat when
 * a conversation exists, the search bar opens the group search screen, and the create button opens
 * the add-group screen.
 */
package com.eltevel.wechat.ui.workgroup;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.XWorkGroup;
import com.eltevel.wechat.ui.addWorkGroup.AddWorkGroupActivity;
import com.eltevel.wechat.ui.conversation.chat.ChatActivity;
import com.eltevel.wechat.ui.search.SearchMoreActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.kennyc.view.MultiStateView;

import java.util.ArrayList;
import java.util.List;

public class WorkGroupListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<XWorkGroup>>, BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.RequestLoadMoreListener {

    @BindView(id = R.id.rl_search_query)
    private RelativeLayout rlSearchQuery;

    @BindView(id = R.id.multiStateView)
    private MultiStateView multiStateView;

    @BindView(id = R.id.rcv_workGroups)
    private RecyclerView rcv_workGroups;

    @BindView(id = R.id.btn_group_createWorkGroup, click = true)
    private TextView btn_group_createWorkGroup;

    private WorkGroupListAdapter workGroupListAdapter;

    /**
     * Next page to request. It starts at 1, but the first load gets page 1 from the default in
     * onCreateLoader, so after that load completes this becomes 2 and the first scroll to the end
     * asks for page 2.
     */
    private int pageIndex = 1;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_work_group);
    }


    @Override
    protected void initData() {
        super.initData();
        workGroupListAdapter = new WorkGroupListAdapter(new ArrayList<>());
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("我的群组");
        setLeftText("通讯录");
        rcv_workGroups.setLayoutManager(new LinearLayoutManager(this));
        rcv_workGroups.addItemDecoration(new DividerDecoration(this,
                1, DensityUtils.dip2px(this, 0.5f), R.color.divider, false));
        rcv_workGroups.setAdapter(workGroupListAdapter);
        workGroupListAdapter.setOnItemClickListener(this);
        workGroupListAdapter.setOnLoadMoreListener(this, rcv_workGroups);
        rlSearchQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("searchType", Constant.searchType.WORKGROUP);
                ActivityUtil.showActivity(WorkGroupListActivity.this, SearchMoreActivity.class, bundle);
            }
        });
        // Starts loader 0 with a null bundle, so onCreateLoader falls back to page 1 with no
        // search filter.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<List<XWorkGroup>> onCreateLoader(int id, Bundle bundle) {
        // A null bundle means the first page with no filter. Bundles from onLoadMoreRequested
        // carry only pageIndex, so searchContent stays null there too.
        String searchContent = null;
        int pageIndex = 1;
        if (bundle != null) {
            searchContent = bundle.getString("searchContent");
            pageIndex = bundle.getInt("pageIndex");
        }
        return new WorkGroupListLoader(this, pageIndex, searchContent);
    }

    @Override
    public void onLoadFinished(Loader<List<XWorkGroup>> loader, List<XWorkGroup> data) {
        // A null or empty result means there are no more pages, so the adapter stops asking for
        // more and pageIndex is left unchanged.
        if (data != null && !data.isEmpty()) {
            workGroupListAdapter.addData(data);
            pageIndex++;
            workGroupListAdapter.loadMoreComplete();
        } else {
            workGroupListAdapter.loadMoreEnd();
        }
        // Checked against all accumulated rows, not just this page, so an empty later page still
        // leaves earlier rows shown as content.
        if (workGroupListAdapter.getData().isEmpty()) {
            this.multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
        } else {
            this.multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<XWorkGroup>> loader) {

    }

    @Override
    public void onLoadMoreRequested() {
        Bundle bundle = new Bundle();
        bundle.putInt("pageIndex", pageIndex);
        // Restarting the same loader id replaces the previous loader, so each page is a fresh
        // query whose rows are appended rather than a reload of the whole list.
        getSupportLoaderManager().restartLoader(0, bundle, this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_group_createWorkGroup) {
            ActivityUtil.showActivity(this, AddWorkGroupActivity.class);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        XWorkGroup workGroup = workGroupListAdapter.getItem(position);
        Conversation workGroupConvs = SQLs.getConversationByWorkGroupId(workGroup.id);
        // Groups without a matching conversation row ignore the tap.
        if (workGroupConvs != null) {
            Bundle bundle = new Bundle();
            bundle.putString("conversationId", workGroupConvs.getId());
            ActivityUtil.showActivity(WorkGroupListActivity.this, ChatActivity.class, bundle);
        }
    }

}
