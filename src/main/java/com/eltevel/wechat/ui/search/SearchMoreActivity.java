/*
 * Shows paged search results for one category, starting from the type and text passed in by
 * `SearchActivity`. The first page loads in `initWidget`, a text change reloads from page 1, and
 * the adapter's load-more callback asks for the next page through the same loader id 0.
 * `onLoadFinished` compares `searchText` with `lastsearchText` to decide between a new query,
 * which replaces the list, and another page, which is appended. `pageIndex` advances after each
 * non-empty page.
 */
package com.eltevel.wechat.ui.search;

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
import com.eltevel.common.BindView;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.ui.PersonInfoActivity;
import com.eltevel.wechat.ui.conversation.chat.ChatActivity;
import com.eltevel.wechat.ui.conversation.search.SearchMessageContentActivity;
import com.eltevel.wechat.ui.organize.OrganizeListActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.widget.VoiceSearchUtil;
import com.kennyc.view.MultiStateView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SearchMoreActivity extends BaseActivity implements SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<List<SearchResultItem>>, View.OnClickListener, BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.RequestLoadMoreListener {

    @BindView(click = true,id = R.id.cancelView)
    private TextView cancelView;
    @BindView(click = true,id = R.id.voiceSearchView)
    private ImageView voiceSearchView;
    @BindView(id = R.id.searchView)
    private SearchView searchView;
    @BindView(id = R.id.rcv_search_resultItems)
    private RecyclerView rcv_search_resultItems;
    @BindView(id = R.id.multiStateView)
    private MultiStateView multiStateView;
    private SearchMoreItemListAdapter searchMoreItemListAdapter;

    private int searchType;
    /**
     * Number of the next page to request: it is reset to 1 for new text and incremented after each
     * non-empty result.
     */
    private int pageIndex = 1;
    /**
     * Set together with `lastsearchText` before each load; equal values mark the result as a
     * further page, and different values mark it as a new query.
     */
    private String searchText;
    private String lastsearchText;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_search);
    }

    @Override
    protected void initData() {
        super.initData();
        searchType = getIntent().getExtras().getInt("searchType");
        // May be null or empty; `initWidget` then loads nothing until the user types.
        searchText = getIntent().getExtras().getString("searchText");

    }

    @Override
    protected void initWidget() {
        super.initWidget();
        hideToolbar();

        Class<?> argClass = searchView.getClass();
        //指定某个私有属性,mSearchPlate是搜索框父布局的名字
        Field ownField;
        try {
            ownField = argClass.getDeclaredField("mSearchPlate");
            //暴力反射,只有暴力反射才能拿到私有属性
            ownField.setAccessible(true);
            View mView = (View) ownField.get(searchView);
            //设置背景
            mView.setBackgroundResource(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        searchView.setIconified(false);

        //true是全部显示图标,false为输入框内显示,暂未发现其它区别
        searchView.setIconifiedByDefault(false);

        searchView.setQueryHint("搜索");

        searchView.setOnQueryTextListener(this);

        SearchView.SearchAutoComplete autoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        autoComplete.setTextSize(16);


        searchMoreItemListAdapter = new SearchMoreItemListAdapter(this,new ArrayList<>());
        rcv_search_resultItems.setLayoutManager(new LinearLayoutManager(this));
        rcv_search_resultItems.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.VERTICAL,
                DensityUtils.dip2px(this, 0.5f), R.color.divider, false));
        rcv_search_resultItems.setAdapter(searchMoreItemListAdapter);
        searchMoreItemListAdapter.setOnItemClickListener(this);
        searchMoreItemListAdapter.setOnLoadMoreListener(this,rcv_search_resultItems);

        // Without text from the intent, no load starts, the list stays empty and the view state is
        // left as it is.
        if(TextUtils.isEmpty(searchText)){
            if(searchType == Constant.searchType.WORKGROUP){
                searchView.setQueryHint("搜索");
            }
            return;
        }
        // Passing false puts the text in the field without submitting it.
        searchView.setQuery(searchText,false);
        multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
        Bundle bundle = new Bundle();
        bundle.putInt("searchType",searchType);
        bundle.putString("searchText",searchText);
        bundle.putInt("pageIndex",pageIndex);
        // `initLoader` reuses an existing loader 0 and its result if there is one, instead of
        // loading again.
        getSupportLoaderManager().initLoader(0,bundle,this);
    }



    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        if(!TextUtils.isEmpty(s)){
            multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
            // New text always starts again from the first page.
            pageIndex = 1;
            // Saves the previous text before overwriting `searchText`, so the two differ and
            // `onLoadFinished` replaces the list. For example, going from "ab" to "abc" gives
            // last="ab" and search="abc".
            lastsearchText = searchText;
            Bundle bundle = new Bundle();
            bundle.putInt("searchType",searchType);
            bundle.putString("searchText",s);
            bundle.putInt("pageIndex",pageIndex);
            searchText = s;
            getSupportLoaderManager().restartLoader(0,bundle,this);
        }
        else{
            searchMoreItemListAdapter.setNewData(null);
            multiStateView.setViewState(MultiStateView.VIEW_STATE_ERROR);
        }

        return false;
    }

    public String getSearchText(){
        return searchView.getQuery().toString();
    }

    @Override
    public Loader<List<SearchResultItem>> onCreateLoader(int id, Bundle args) {
        String searchText = args.getString("searchText");
        int pageIndex = args.getInt("pageIndex");
        int searchType = args.getInt("searchType");

        // Each call builds a loader for exactly the type, page and text in the bundle.
        return new SearchMoreResultItemListLoader(this,searchType,pageIndex,searchText);
    }

    @Override
    public void onLoadFinished(Loader<List<SearchResultItem>> loader, List<SearchResultItem> data) {
       // Different texts mean a new query: the list is replaced, and `pageIndex` moves to 2 only
       // if page 1 had rows. Equal texts mean a further page: rows are appended and `pageIndex`
       // grows. An empty page calls `loadMoreEnd`, which stops further load-more requests.
       if(!TextUtils.equals(searchText,lastsearchText)){
           searchMoreItemListAdapter.setNewData(data);
           if( data != null && !data.isEmpty()){
               pageIndex ++;
               searchMoreItemListAdapter.loadMoreComplete();
           }
       }
       else{
           if( data != null && !data.isEmpty()){
               searchMoreItemListAdapter.addData(data);
               pageIndex ++;
               searchMoreItemListAdapter.loadMoreComplete();
           }else{
               searchMoreItemListAdapter.loadMoreEnd();
           }
       }

       // The state follows the adapter's whole list, not just this page, so an empty later page
       // still shows the rows already loaded.
       if(searchMoreItemListAdapter.getData().isEmpty()){
        multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
       }
       else{
        multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
       }
    }

    @Override
    public void onLoaderReset(Loader<List<SearchResultItem>> loader) {

    }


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
    }

    /**
     * Creates a new `VoiceSearchUtil` on each tap and starts it directly, without the permission
     * check that `SearchActivity` uses.
     */
    private void startVoiceSearch() {
        VoiceSearchUtil voiceSearchUtil = new VoiceSearchUtil(this,searchView);
        voiceSearchUtil.startSearch();
    }



    /**
     * Handles only the four plain result types; any other item type falls through with no action.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        SearchResultItem item = searchMoreItemListAdapter.getItem(position);
        Bundle bundle = new Bundle();
        switch (item.getItemType()){
            case SearchResult.TYPE_MESSAGE:
                // More than one matching message opens the list of matches, and exactly one opens
                // the chat at that message. An empty `messageList` is not expected here.
                if(item.t.searchMessageResult.messageList.size() > 1){
                    bundle.putInt("searchMessageType", 0);
                    bundle.putString("conversationId", item.t.searchMessageResult.conversationId);
                    bundle.putString("searchText", getSearchText());
                    ActivityUtil.showActivity(this, SearchMessageContentActivity.class, bundle);
                }
                else{
                    bundle.putInt("messageId", item.t.searchMessageResult.messageList.get(0).getId());
                    bundle.putString("conversationId", item.t.searchMessageResult.conversationId);
                    ActivityUtil.showActivity(this, ChatActivity.class, bundle);
                }

                break;
            case SearchResult.TYPE_PERSON:
                bundle.putString("personId", item.t.person.getId());
                ActivityUtil.showActivity(this, PersonInfoActivity.class, bundle);
                break;
            case SearchResult.TYPE_WORKGROUP:
                // The work group's conversation is looked up locally; if there is none, the tap
                // does nothing.
                Conversation conversation = SQLs.getConversationByWorkGroupId(item.t.workGroup.getId());
                if(conversation != null){
                    bundle.putString("conversationId", conversation.getId());
                    ActivityUtil.showActivity(this, ChatActivity.class, bundle);

                }
                break;
            case SearchResult.TYPE_ORGANIZE:
                bundle.putString("organizeId", item.t.organize.getId());
                ActivityUtil.showActivity(this, OrganizeListActivity.class, bundle);
                break;
        }
    }

    @Override
    public void onLoadMoreRequested() {
        // Setting both fields to the current text makes `onLoadFinished` take the append branch.
        // The request asks for page `pageIndex`, which is 2 right after a first page that had
        // rows.
        lastsearchText = getSearchText();
        searchText = getSearchText();
        Bundle bundle = new Bundle();
        bundle.putInt("searchType",searchType);
        bundle.putString("searchText",getSearchText());
        bundle.putInt("pageIndex",pageIndex);
        getSupportLoaderManager().restartLoader(0,bundle,this);
    }
}
