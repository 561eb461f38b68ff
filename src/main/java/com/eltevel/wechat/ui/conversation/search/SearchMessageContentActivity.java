/*
 * Searches the messages of one conversation for a text and shows the matches in a paged list. A
 * search starts in one of two ways: from the query typed into the SearchView (type 1), or at once
 * from the text passed in the intent (type 0). Each search hands conversationId, searchText and
 * pageIndex in a Bundle to loader 0, and its SearchMessageContentsLoader returns one page.
 * onLoadFinished appends or replaces rows depending on whether the text changed, advances
 * pageIndex after a non-empty page and switches the MultiStateView. The adapter calls back into
 * getSearchText to highlight matches, and tapping a row opens the chat at that message.
 */
package com.eltevel.wechat.ui.conversation.search;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.common.utils.InputUtils;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.ui.conversation.chat.ChatActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.widget.VoiceSearchUtil;
import com.kennyc.view.MultiStateView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SearchMessageContentActivity extends BaseActivity implements SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<List<Message>>, View.OnClickListener, BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.RequestLoadMoreListener{

    private SearchView searchView;
    private ImageView voiceSearchView;
    private TextView cancelView;
    private MultiStateView multiStateView;
    private RecyclerView rcv_search_resultItems;
    private SearchMessageContentListAdapter searchMessageContentListAdapter;
    /**
     * Read from the intent extra with a default of 0. A value of 1 shows the search box for
     * typing; 0 hides it and searches straight away for the passed text; other values do neither.
     */
    private int searchMessageType;
    private String searchText;
    /**
     * Holds the text of the previous query. onLoadFinished compares it with searchText to choose
     * between appending a page and replacing the list.
     */
    private String lastsearchText;
    /**
     * The 1-based page to load next. It is reset to 1 on a new query and incremented after each
     * non-empty page, so page 3 reads rows from offset 30.
     */
    private int pageIndex = 1;
    private String conversationId;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_search);
    }

    @Override
    protected void initData() {
        // getExtras() must not be null here, since all three values come from the launching
        // intent.
        searchMessageType = getIntent().getExtras().getInt("searchMessageType", 0);
        conversationId = getIntent().getExtras().getString("conversationId");
        searchText = getIntent().getExtras().getString("searchText", null);
    }

    @Override
    protected void initWidget() {
        searchView = (SearchView) findViewById(R.id.searchView);
        voiceSearchView = (ImageView) findViewById(R.id.voiceSearchView);
        multiStateView = (MultiStateView) findViewById(R.id.multiStateView);
        rcv_search_resultItems = (RecyclerView) findViewById(R.id.rcv_search_resultItems);
        cancelView = (TextView) findViewById(R.id.cancelView);
        cancelView.setOnClickListener(this);
        // Reads the SearchView's mSearchPlate field by reflection and removes its background. If
        // the field is absent or inaccessible, the exception is only printed and the default
        // background stays.
        try {
            Class clazz = searchView.getClass();
            Field field = clazz.getDeclaredField("mSearchPlate");
            field.setAccessible(true);
            View searchPlateView = (View) field.get(searchView);
            searchPlateView.setBackgroundResource(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The view is expanded and kept expanded, so the text box shows at once instead of a
        // search icon.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        voiceSearchView.setOnClickListener(this);
        // The inner text field is looked up by its id so its text size can be set to 16sp.
        SearchView.SearchAutoComplete editText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        editText.setTextSize(16);
        searchMessageContentListAdapter = new SearchMessageContentListAdapter(this, R.layout.item_search_message, new ArrayList<Message>());
        rcv_search_resultItems.setLayoutManager(new LinearLayoutManager(this));
        rcv_search_resultItems.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.VERTICAL,
                DensityUtils.dip2px(this, 0.5f), R.color.divider, false));
        rcv_search_resultItems.setAdapter(searchMessageContentListAdapter);
        searchMessageContentListAdapter.setOnItemClickListener(this);
        // Scrolling to the end of the list calls onLoadMoreRequested for the next page.
        searchMessageContentListAdapter.setOnLoadMoreListener(this, rcv_search_resultItems);
        if (searchMessageType == 1){
            hideToolbar();
            searchView.setQueryHint("搜索");
        }else if (searchMessageType == 0){
            // With a fixed search text, the search bar is hidden and the conversation's title is
            // shown instead. The conversation must exist, because getTitle is called on the result
            // directly.
            findViewById(R.id.layout_search).setVisibility(View.GONE);
            Conversation topConversation = DBManager.getInstance().findById(conversationId, Conversation.class);
            setTitle(topConversation.getTitle());
            multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
            Bundle bundle = new Bundle();
            bundle.putString("conversationId", conversationId);
            bundle.putString("searchText", searchText);
            bundle.putInt("pageIndex", pageIndex);
            // initLoader reuses loader 0 if it already exists, for example after a configuration
            // change, instead of querying again.
            getSupportLoaderManager().initLoader(0, bundle, this);
        }
    }

    @Override

    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit handling to the SearchView; searching already happens on
        // every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String searchText) {
        // Each non-empty edit starts a fresh search from page 1. The old text is saved in
        // lastsearchText before searchText is overwritten, so onLoadFinished sees them differ and
        // replaces the list instead of appending.
        if (!TextUtils.isEmpty(searchText)) {
            multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
            pageIndex = 1;
            lastsearchText = this.searchText;
            Bundle bundle = new Bundle();
            bundle.putString("conversationId", conversationId);
            bundle.putString("searchText", searchText);
            bundle.putInt("pageIndex", pageIndex);
            this.searchText = searchText;
            // restartLoader drops loader 0 and builds a new one from this bundle through
            // onCreateLoader.
            getSupportLoaderManager().restartLoader(0, bundle, this);
        }else {
            // An empty box stops the search, clears the rows and shows the error state view.
            getSupportLoaderManager().destroyLoader(0);
            searchMessageContentListAdapter.setNewData(null);
            multiStateView.setViewState(MultiStateView.VIEW_STATE_ERROR);
        }
        return false;
    }

    /**
     * Returns the text used to highlight matches: the intent text in type 0, otherwise whatever is
     * in the search box at this moment.
     */
    public String getSearchText(){
        if (searchMessageType == 0)
            return searchText;
        return searchView.getQuery().toString();
    }

    @Override
    public Loader<List<Message>> onCreateLoader(int loaderId, Bundle args) {
        // The loader is built only from the bundle, so each restart carries its own text and page
        // instead of reading the fields later.
        String searchText = args.getString("searchText");
        int pageIndex = args.getInt("pageIndex");
        String conversationId = args.getString("conversationId");
        return new SearchMessageContentsLoader(this, conversationId, searchText, pageIndex);
    }

    @Override
    public void onLoadFinished(Loader<List<Message>> loader, List<Message> data) {
        // Type 0 always appends. In type 1, a load-more request sets lastsearchText to the current
        // query, so the texts are equal and the page is appended; after a new query they differ
        // and the first page replaces the old list.
        if (searchMessageType == 0 ||
                TextUtils.equals(searchText, lastsearchText)){
            searchMessageContentListAdapter.addData(data);
        }else {
            searchMessageContentListAdapter.setNewData(data);
        }
        // A null or empty page ends paging. A non-empty page advances pageIndex even when it holds
        // fewer than 15 rows, so one further request is made and comes back empty.
        if (data != null && !data.isEmpty()) {
            pageIndex++;
            searchMessageContentListAdapter.loadMoreComplete();
        }else {
            searchMessageContentListAdapter.loadMoreEnd();
        }
        // The state is judged by all rows shown, not by this page, so an empty later page keeps
        // earlier results visible.
        if (searchMessageContentListAdapter.getData().isEmpty())
            multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
        else
            multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);

    }

    @Override
    public void onLoaderReset(Loader<List<Message>> loader) {}

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancelView:
                finish();
                break;
            case R.id.voiceSearchView:
                startVoiceSearch();
                break;
        }
        // The click is also passed to the base class after the local handling.
        super.onClick(v);
    }

    private void startVoiceSearch(){
        // A new helper is created on each tap and given the SearchView it works with.
        VoiceSearchUtil voiceSearchUtil = new VoiceSearchUtil(this, searchView);
        voiceSearchUtil.startSearch();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Hides the keyboard before opening the chat at the tapped message's id, in that message's
        // own conversation.
        InputUtils.hideInput(this);
        Message message = searchMessageContentListAdapter.getItem(position);
        Bundle bundle = new Bundle();
        bundle.putInt("messageId", message.getId());
        bundle.putString("conversationId", message.getConversationId());
        ActivityUtil.showActivity(this, ChatActivity.class, bundle);
    }

    @Override
    public void onLoadMoreRequested() {
        // Setting lastsearchText to the current text makes onLoadFinished append this page. The
        // bundle takes the searchText field and the pageIndex already advanced by the last
        // non-empty page.
        lastsearchText = getSearchText();
        Bundle bundle = new Bundle();
        bundle.putString("conversationId", conversationId);
        bundle.putString("searchText", searchText);
        bundle.putInt("pageIndex", pageIndex);
        getSupportLoaderManager().restartLoader(0, bundle, this);
    }
}
