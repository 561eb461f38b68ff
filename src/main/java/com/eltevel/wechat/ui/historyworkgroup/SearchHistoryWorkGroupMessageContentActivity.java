/*
 * Searches one work group's message history as the user types and shows the hits in a paged list,
 * with loading, empty and error states. initData reads the group id and name from the intent, and
 * initWidget wires the search box, the list and the adapter. Each text change cancels pending
 * requests and fetches page 1. Scrolling to the end fetches the page held in pageIndex. The
 * observer in getHistoryMessages replaces or appends rows and advances pageIndex. Tapping a hit
 * opens the group conversation with that message's text passed as the search text.
 */
package com.eltevel.wechat.ui.historyworkgroup;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.data.remote.vos.forXMPP.MessageVO;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.widget.VoiceSearchUtil;
import com.kennyc.view.MultiStateView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * 搜索群消息.
 */

public class SearchHistoryWorkGroupMessageContentActivity extends BaseActivity implements SearchView.OnQueryTextListener, View.OnClickListener,
        BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.RequestLoadMoreListener {
    private SearchView searchView;
    private ImageView voiceSearchView;
    private MultiStateView multiStateView;
    private RecyclerView rcv_search_resultItems;
    private SearchHistoryWorkGroupMessageContentListAdapter searchHistoryWorkGroupMessageContentListAdapter;
    private TextView cancelView;
    /**
     * Next page to request. It is reset to 1 on each text change and advanced only after a reply
     * that had rows.
     */
    private int pageIndex = 1;
    /**
     * Holds in-flight requests so that a text change or onDestroy can cancel them all at once.
     */
    private CompositeSubscription mSubscriptions;
    // 上次的搜索内容.
    private String lastSearchText = null;
    private long workGroupId;
    private String workGroupName;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_search);
    }

    @Override
    protected void initData() {
        // If the extras lack the key, the id falls back to -1 and the name to null.
        workGroupId = getIntent().getExtras().getLong("workGroupId", -1);
        workGroupName = getIntent().getExtras().getString("workGroupName", null);
        mSubscriptions = new CompositeSubscription();
    }

    @Override
    protected void initWidget() {
        searchView = (SearchView) findViewById(R.id.searchView);
        voiceSearchView = (ImageView) findViewById(R.id.voiceSearchView);
        multiStateView = (MultiStateView) findViewById(R.id.multiStateView);
        rcv_search_resultItems = (RecyclerView) findViewById(R.id.rcv_search_resultItems);
        cancelView = (TextView) findViewById(R.id.cancelView);
        cancelView.setOnClickListener(this);
        //去除下划线
        Class<?> argClass = searchView.getClass();
        try {
            // mSearchPlate is a private field of SearchView, so it is read by reflection; if it
            // isn't found, the exception is only printed and the search box keeps its background.
            Field ownField = argClass.getDeclaredField("mSearchPlate");
            ownField.setAccessible(true);
            View mView = (View) ownField.get(searchView);
            mView.setBackgroundResource(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //展开搜索框
        searchView.setIconified(false);
        //搜索框默认展开
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        voiceSearchView.setOnClickListener(this);
        // The text field inside the SearchView, looked up by its framework id so its font size can
        // be set.
        SearchView.SearchAutoComplete textView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        textView.setTextSize(16);
        searchHistoryWorkGroupMessageContentListAdapter = new SearchHistoryWorkGroupMessageContentListAdapter(this, R.layout.item_search_message, new ArrayList<>());
        rcv_search_resultItems.setLayoutManager(new LinearLayoutManager(this));
        // The divider is half a dp thick, converted to pixels for this screen.
        rcv_search_resultItems.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.VERTICAL, DensityUtils.dip2px(this, 0.5f), R.color.divider, false));
        rcv_search_resultItems.setAdapter(searchHistoryWorkGroupMessageContentListAdapter);
        searchHistoryWorkGroupMessageContentListAdapter.setOnItemClickListener(this);
        // Passing the RecyclerView ties load-more to scrolling that list.
        searchHistoryWorkGroupMessageContentListAdapter.setOnLoadMoreListener(this, rcv_search_resultItems);
        hideToolbar();
        searchView.setQueryHint("搜索");
    }


    @Override
    public boolean onQueryTextChange(String newText) {
        // Replies to the previous text are dropped, so they cannot overwrite this one's state.
        mSubscriptions.clear();
        if (!TextUtils.isEmpty(newText)) {
            // A changed query starts again from page 1; page 1 results then replace the old list.
            pageIndex = 1;
            /*SearchView输入内容时开始搜索*/
            multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
            getHistoryMessages(pageIndex, 20, newText);
        } else {
            searchHistoryWorkGroupMessageContentListAdapter.setNewData(null);
            // With no query the list is emptied and the error state doubles as the idle view.
            multiStateView.setViewState(MultiStateView.VIEW_STATE_ERROR);
        }
        // Returning false leaves the SearchView to its default handling.
        return false;

    }

    /**
     * 获取输入的搜索内容
     */
    public String getSearchText() {
        // Read live from the view; the adapter also calls this to know what to highlight.
        return searchView.getQuery().toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelView:
                finish();
                break;
            case R.id.voiceSearchView:
                startVoiceSearch();
                break;
        }
        // The base class still gets the click after this screen handles it.
        super.onClick(v);
    }

    private void startVoiceSearch() {
        VoiceSearchUtil voiceSearchUtil = new VoiceSearchUtil(this, searchView);
        voiceSearchUtil.startSearch();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        Bundle bundle = new Bundle();
        bundle.putLong("workGroupId", workGroupId);
        bundle.putString("workGroupName", workGroupName);
        // The tapped message's full content, not the typed query, becomes the search text for the
        // conversation screen.
        bundle.putString("searchText", searchHistoryWorkGroupMessageContentListAdapter.getItem(position).messageVO.content);
        ActivityUtil.showActivity(this, HistoryWorkGroupConversationActivity.class, bundle);
    }

    @Override
    public void onLoadMoreRequested() {
        //上拉加载更多
        lastSearchText = getSearchText();
        getHistoryMessages(pageIndex, 20, lastSearchText);
    }

    @Override
    protected void onDestroy() {
        // clear() cancels pending requests so their responses don't update a closed screen.
        mSubscriptions.clear();
        super.onDestroy();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Searching already runs on every text change, so submit adds nothing and returns false.
        return false;
    }

    /**
     * Results after page 1 append only when this request's text equals lastSearchText, which only
     * onLoadMoreRequested sets; any other text replaces the list.
     */
    private void getHistoryMessages(int page, int pageSize, String searchText) {
        // The group id is sent as a string with a fixed page size, and the last argument is passed
        // as null; the subscription is kept so it can be cancelled.
        Subscription subscription = Api.getWorkGroupHistoryMessage(this, page, pageSize, workGroupId + "".trim(), searchText, null).subscribe(new ResultObserver<PagingResult<MessageVO>>() {

            @Override
            protected void onError(ApiException e) {
                hideProgressDialog();
                searchHistoryWorkGroupMessageContentListAdapter.loadMoreEnd();
                // A failed first page, or a failure while the list is empty, shows the error
                // state; a failed later page keeps the rows already shown, and loadMoreEnd stops
                // further paging.
                if (page == 1 || searchHistoryWorkGroupMessageContentListAdapter.getData().isEmpty()) {
                    multiStateView.setViewState(MultiStateView.VIEW_STATE_ERROR);
                }
            }

            @Override
            public void onCompleted() {
                hideProgressDialog();
            }

            @Override
            public void onNext(PagingResult<MessageVO> messageRets) {
                // A null array is handled as an empty page.
                List<MessageVO> array = messageRets.array != null ? messageRets.array : new ArrayList<>();
                if (array.isEmpty()) {
                    searchHistoryWorkGroupMessageContentListAdapter.setUpFetchEnable(false);
                }
                // Each page's order is reversed in place before it is wrapped for display.
                Collections.reverse(array);
                List<HistoryWorkGroupMessage> historyWorkGroupMessageList = new ArrayList<>();
                for (MessageVO message : array) {
                    historyWorkGroupMessageList.add(new HistoryWorkGroupMessage(message));
                }
                // Example: page 2 fetched for "abc" while lastSearchText is "abc" appends. A page
                // 1 reply, or a later page for other text, replaces the list.
                if (page > 1 && TextUtils.equals(searchText, lastSearchText)) {
                    searchHistoryWorkGroupMessageContentListAdapter.addData(historyWorkGroupMessageList);
                } else {
                    //searchView输入内容改变了，则刷新数据
                    searchHistoryWorkGroupMessageContentListAdapter.setNewData(historyWorkGroupMessageList);
                }
                // An empty page leaves pageIndex unchanged and ends load-more.
                if (!historyWorkGroupMessageList.isEmpty()) {
                    pageIndex += 1;
                    searchHistoryWorkGroupMessageContentListAdapter.loadMoreComplete();
                } else {
                    searchHistoryWorkGroupMessageContentListAdapter.loadMoreEnd();
                }
                // The state is judged from the whole list, so an empty later page still shows the
                // earlier rows.
                if (searchHistoryWorkGroupMessageContentListAdapter.getData().isEmpty()) {
                    multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
                } else {
                    multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
                }
            }
        });
        // Tracked so that clear() in onQueryTextChange or onDestroy can cancel it.
        mSubscriptions.add(subscription);
    }
}
