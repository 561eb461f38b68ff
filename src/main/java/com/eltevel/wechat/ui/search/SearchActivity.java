/*
 * Runs a live search over messages, people, work groups and organizations, with voice input. Each
 * non-empty change to the query restarts loader 0 with the text and the `searchType` from the
 * launching intent. `onLoadFinished` hands the result list to the adapter and switches the
 * `MultiStateView` between loading, empty and content. Tapping a row opens a screen chosen by the
 * row's item type, and "more" rows open `SearchMoreActivity` limited to one category. Voice search
 * goes through `SearchActivityPermissionsDispatcher`, which calls back `startSearch` or
 * `recordAudioPermissionNeverAsk`.
 */
package com.eltevel.wechat.ui.search;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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

public class SearchActivity extends BaseActivity implements SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<List<SearchResultItem>>, View.OnClickListener, BaseQuickAdapter.OnItemClickListener {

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
    private SearchResultItemListAdapter searchResultItemListAdapter;
    private VoiceSearchUtil voiceSearchUtil;

    /**
     * Read once from the intent and copied unchanged into every loader bundle, so the category
     * cannot change while this screen is open.
     */
    private int searchType;


    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_search);
    }

    @Override
    protected void initData() {
        super.initData();
        // `getExtras()` must not be null, so the activity has to be started with a bundle; if the
        // bundle lacks the key, `getInt` yields 0.
        searchType = getIntent().getExtras().getInt("searchType");

    }

    @Override
    protected void initWidget() {
        super.initWidget();
        hideToolbar();
        // Created here because `startSearch` and `onDestroy` both use this field; `onDestroy`
        // calls `stopSearch` on it.
        voiceSearchUtil = new VoiceSearchUtil(this,searchView);

        // Reads the private `mSearchPlate` view by reflection and clears its background. If the
        // field is missing or cannot be read, the exception is only printed and the default
        // background stays.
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

        // Expands the view so the text field shows at once instead of a collapsed icon.
        searchView.setIconified(false);

        //true是全部显示图标,false为输入框内显示,暂未发现其它区别
        searchView.setIconifiedByDefault(false);

        searchView.setQueryHint("搜索");

        searchView.setOnQueryTextListener(this);
        // Drops the focus that expanding the view gave the query field; this runs after the
        // listener is set.
        searchView.clearFocus();

        // `search_src_text` is the id of the text field inside the support `SearchView`.
        // `TextView.setTextSize(float)` takes sp, so this is 16sp.
        SearchView.SearchAutoComplete autoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        autoComplete.setTextSize(16);


        // Starts with an empty list; `onLoadFinished` fills it.
        searchResultItemListAdapter = new SearchResultItemListAdapter(this,R.layout.item_contact_header,new ArrayList<>());
        rcv_search_resultItems.setLayoutManager(new LinearLayoutManager(this));
        rcv_search_resultItems.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.VERTICAL,
                DensityUtils.dip2px(this, 0.5f), R.color.divider, false));
        rcv_search_resultItems.setAdapter(searchResultItemListAdapter);
        searchResultItemListAdapter.setOnItemClickListener(this);

    }



    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false keeps the `SearchView`'s default submit handling, since results already
        // follow every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // `restartLoader` on the same id 0 drops the previous load, so only the newest text
        // reaches `onLoadFinished`. Typing "a" then "ab" starts two loads, and only the "ab"
        // results are shown.
        if(!TextUtils.isEmpty(s)){
            Bundle bundle = new Bundle();
            bundle.putInt("searchType",searchType);
            bundle.putString("searchText",s);
            getSupportLoaderManager().restartLoader(0,bundle,this);
        }
        else{
            // Clearing the field empties the list and shows the ERROR state view, not the EMPTY
            // one.
            searchResultItemListAdapter.setNewData(null);
            multiStateView.setViewState(MultiStateView.VIEW_STATE_ERROR);
        }

        return false;
    }

    /**
     * Reads the text currently in the field, not the text of the last load; used when opening
     * follow-up screens.
     */
    public String getSearchText(){
        return searchView.getQuery().toString();
    }

    @Override
    public Loader<List<SearchResultItem>> onCreateLoader(int id, Bundle args) {
        // Runs on every `restartLoader`, so the spinner shows from each keystroke until its
        // results arrive.
        multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
        String searchText = args.getString("searchText");
        int searchType = args.getInt("searchType");
        return new SearchResultItemListLoader(this,searchText,searchType);
    }

    @Override
    public void onLoadFinished(Loader<List<SearchResultItem>> loader, List<SearchResultItem> data) {
        // Replaces the whole list; results never accumulate across queries here.
        searchResultItemListAdapter.setNewData(data);
        if(data.isEmpty()){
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
                // Starts voice input at once if `RECORD_AUDIO` is already granted; otherwise a
                // permission request is made and the result comes back through
                // `onRequestPermissionsResult`.
                SearchActivityPermissionsDispatcher.startSearchWithPermissionCheck(this);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        voiceSearchUtil.stopSearch();
    }

    /**
     * Package-private so the dispatcher in the same package can call it after the permission
     * check.
     */
    void startSearch(){
        voiceSearchUtil.startSearch();
    }

    /**
     * Called by the dispatcher when the permission was denied and the system says no rationale
     * should be shown.
     */
    void recordAudioPermissionNeverAsk(){
        showNeverAskDialog("此功能需要获取麦克风权限，为了您能正常使用，请前往\"设置-应用-权限管理\"中开启麦克风权限");
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant results so the dispatcher can match its request code and call
        // `startSearch` or `recordAudioPermissionNeverAsk`.
        SearchActivityPermissionsDispatcher.onRequestPermissionsResult(this,requestCode,grantResults);
    }
    /**
     * Shows a modal dialog that a touch outside cannot close; the positive button opens this app's
     * system settings page and the negative button only dismisses the dialog.
     */
    void showNeverAskDialog(String content){
        new MaterialDialog.Builder(this)
                .title("提示")
                .backgroundColorRes(R.color.white)
                .titleColorRes(R.color.text_colorPrimary)
                .contentColorRes(R.color.text_colorPrimary)
                .content(content)
                .positiveText("授权")
                .negativeText("取消")
                .negativeColorRes(R.color.active)
                .positiveColorRes(R.color.active)
                .canceledOnTouchOutside(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A "package:<name>" URI tells `ACTION_APPLICATION_DETAILS_SETTINGS` which
                        // app's page to open.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).build().show();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        SearchResultItem item = searchResultItemListAdapter.getItem(position);
        // Rows with no item or no payload are ignored.
        if(item == null || item.t == null) return;

        Bundle bundle = new Bundle();
        switch (item.getItemType()){
            case SearchResult.TYPE_MESSAGE:
                // If a conversation has more than one matching message, the list of matches for
                // that conversation opens. With exactly one match, the chat opens at that
                // message's id. `messageList` must hold at least one message.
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
                // A work group is opened through its conversation in the local database; if none
                // exists, the tap does nothing.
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
            // The four "more" rows open `SearchMoreActivity` for their category, carrying the text
            // now in the field.
            case SearchResult.TYPE_MORE_MESSAGE:
                bundle.putInt("searchType", Constant.searchType.MESSAGE);
                bundle.putString("searchText", getSearchText());
                ActivityUtil.showActivity(this, SearchMoreActivity.class, bundle);
                break;
            case SearchResult.TYPE_MORE_PERSON:
                bundle.putInt("searchType", Constant.searchType.PERSON);
                bundle.putString("searchText", getSearchText());
                ActivityUtil.showActivity(this, SearchMoreActivity.class, bundle);
                break;
            case SearchResult.TYPE_MORE_WORKGROUP:
                bundle.putInt("searchType", Constant.searchType.WORKGROUP);
                bundle.putString("searchText", getSearchText());
                ActivityUtil.showActivity(this, SearchMoreActivity.class, bundle);
                break;
            case SearchResult.TYPE_MORE_ORGANIZE:
                bundle.putInt("searchType", Constant.searchType.ORGANIZE);
                bundle.putString("searchText", getSearchText());
                ActivityUtil.showActivity(this, SearchMoreActivity.class, bundle);
                break;
        }
    }
}
