/*
 * Lists past work groups page by page under a search box, and lets the user open or delete one.
 * Queries and load-more requests go to HistoryWorkGroupPresenter, which answers through the View
 * methods here: showData fills the list, the show*View methods switch the MultiStateView between
 * loading, empty, error and content, and removeData drops a deleted group. pageIndex and
 * lastSearchText are shared by the query listener, the load-more listener and showData, and
 * together decide whether a returned page replaces the list or is appended to it.
 */
package com.eltevel.wechat.ui.historyworkgroup;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.data.remote.vos.WorkGroupResult;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseFragment;
import com.eltevel.wechat.ui.reduction.DataReductionActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.kennyc.view.MultiStateView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class HistoryWorkGroupFragment extends BaseFragment implements BaseQuickAdapter.OnItemClickListener, HistoryWorkGroupContract.View,
        BaseQuickAdapter.OnItemLongClickListener, BaseQuickAdapter.RequestLoadMoreListener, SearchView.OnQueryTextListener {


    @BindView(id = R.id.rcv_history_workGroups)
    private RecyclerView rcv_history_workGroups;

    @BindView(id = R.id.searchView)
    private SearchView searchView;

    @BindView(id = R.id.multiStateView)
    private MultiStateView multiStateView;

    /**
     * Next page to request; reset to 1 on every query change and advanced only by showData when a
     * page comes back non-empty.
     */
    private int pageIndex = 1;

    /**
     * Query that produced the list currently shown; null until the first page arrives, so that
     * page always replaces the data.
     */
    private String lastSearchText = null;

    private DataReductionActivity dataReductionActivity;
    private HistoryWorkGroupListAdapter historyWorkGroupListAdapter;
    private HistoryWorkGroupPresenter mPresenter;

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_workgroup, container, false);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a DataReductionActivity or this cast throws; toasts and progress
        // dialogs are routed through it.
        dataReductionActivity = (DataReductionActivity) context;
    }

    @Override
    protected void initData() {
        super.initData();
        List<WorkGroupResult> historyWorkGroups = new ArrayList<>();
        mPresenter = new HistoryWorkGroupPresenter(this);

        historyWorkGroupListAdapter = new HistoryWorkGroupListAdapter(historyWorkGroups);
    }

    @Override
    protected void initWidget(View root) {
        super.initWidget(root);

        // Clears the background of the SearchView's private mSearchPlate field by reflection; if
        // the field is missing or inaccessible the exception is only printed and the default
        // background stays.
        Class<?> argClass = searchView.getClass();
        try {
            Field ownField = argClass.getDeclaredField("mSearchPlate");
            ownField.setAccessible(true);
            View mView = (View) ownField.get(searchView);
            mView.setBackgroundResource(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Expanding the view with setIconified(false) gives the text field focus, so clearFocus
        // afterwards keeps the field from starting focused.
        searchView.setIconified(false);
        searchView.setQueryHint("搜索");
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();

        // set the inner EditText's text size to 16sp
        SearchView.SearchAutoComplete theTextArea = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        theTextArea.setTextSize(16);

        historyWorkGroupListAdapter.setOnItemClickListener(this);
        historyWorkGroupListAdapter.setOnItemLongClickListener(this);
        historyWorkGroupListAdapter.setOnLoadMoreListener(this, rcv_history_workGroups);

        rcv_history_workGroups.setLayoutManager(new LinearLayoutManager(getActivity()));
        rcv_history_workGroups.addItemDecoration(new DividerDecoration(getContext(), 1,
                DensityUtils.dip2px(getContext(), 0.5f), R.color.divider, false));
        rcv_history_workGroups.setAdapter(historyWorkGroupListAdapter);


        // Retry in the error state shows the loading view and repeats the initial subscribe.
        multiStateView.getView(MultiStateView.VIEW_STATE_ERROR).findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingView();
                mPresenter.subscribe();
            }
        });

        // Starts the presenter's first load; unSubscribe in onDestroy is its counterpart.
        mPresenter.subscribe();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.unSubscribe();
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(dataReductionActivity, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showProgressDialog(String msg) {
        dataReductionActivity.showProgressDialog(msg);
    }

    @Override
    public void hideProgressDialog() {
        dataReductionActivity.hideProgressDialog();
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
    public void showData(PagingResult<WorkGroupResult> result) {
        if (result != null && result.array != null) {
            List<WorkGroupResult> historyWorkGroups = result.array;
            // A changed query replaces the list and an unchanged one appends. Example: typing "ab"
            // resets pageIndex to 1; the reply arrives while lastSearchText still holds the
            // previous query, so it replaces the list, pageIndex becomes 2 and lastSearchText
            // becomes "ab"; the next load-more for page 2 with "ab" then appends.
            if (!TextUtils.equals(lastSearchText, searchView.getQuery().toString())) {
                historyWorkGroupListAdapter.setNewData(historyWorkGroups);
            } else {
                historyWorkGroupListAdapter.addData(historyWorkGroups);
            }
            // An empty page marks loading as finished with no more data, and pageIndex is left
            // where it was.
            if (historyWorkGroups != null && !historyWorkGroups.isEmpty()) {
                pageIndex++;
                historyWorkGroupListAdapter.loadMoreComplete();
            } else {
                historyWorkGroupListAdapter.loadMoreEnd();
            }
        }
        // Runs even when result or its array is null, so the state view always reflects the
        // adapter's current data.
        if (historyWorkGroupListAdapter.getData().isEmpty()) {
            multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
        } else {
            multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
        }
        lastSearchText = searchView.getQuery().toString();
    }

    @Override
    public void removeData(WorkGroupResult historyWorkGroup) {
        // Looked up by equals rather than by the long-pressed position, so a list that has changed
        // since the dialog opened still loses the right item; -1 means the group is no longer
        // shown and nothing is removed.
        int position = historyWorkGroupListAdapter.getData().indexOf(historyWorkGroup);
        if (position != -1) {
            historyWorkGroupListAdapter.remove(position);
        }
    }

    @Override
    public boolean onItemLongClick(BaseQuickAdapter adapter, View view, final int position) {
        // The item is read at the long-pressed position when the dialog opens,
        // not when the user confirms.
        final WorkGroupResult historyWorkGroup = historyWorkGroupListAdapter.getItem(position);
        new MaterialDialog.Builder(getActivity())
                .content("历史群组删除后将无法恢复，是否确认删除？")
                .canceledOnTouchOutside(false)
                .negativeText(R.string.cancel)
                .negativeColorRes(R.color.active)
                .positiveText(R.string.confirm)
                .positiveColorRes(R.color.active)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        mPresenter.delHistoryWorkGroup(historyWorkGroup);
                    }
                })
                .build().show();
        // Returning true marks the long press as handled.
        return true;
    }


    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        WorkGroupResult historyWorkGroup = historyWorkGroupListAdapter.getItem(position);
        Bundle bundle = new Bundle();
        bundle.putLong("workGroupId", historyWorkGroup.id);
        bundle.putString("workGroupName", historyWorkGroup.name);
        ActivityUtil.showActivity(getActivity(), HistoryWorkGroupConversationActivity.class, bundle);
    }

    @Override
    public void onLoadMoreRequested() {
        // Pages are always 10 items; pageIndex here is the value showData last advanced, and the
        // current query text is sent along with it.
        mPresenter.loadHistoryWorkGroupList(pageIndex, 10, searchView.getQuery().toString());

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Any change of text starts again from page 1; cleared text sends null rather than an
        // empty term and also drops focus from the field.
        if (TextUtils.isEmpty(newText)) {
            pageIndex = 1;
            mPresenter.loadHistoryWorkGroupList(1, 10, null);
            searchView.clearFocus();
        } else {
            pageIndex = 1;
            mPresenter.loadHistoryWorkGroupList(pageIndex, 10, newText);
        }
        // Returning false leaves SearchView's own default handling in place.
        return false;
    }
}
