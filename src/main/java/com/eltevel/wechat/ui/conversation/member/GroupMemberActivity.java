/*
 * Shows a work group's members and, by the integer "type" extra, lets the user browse them (0),
 * check several to delete (1), check one to take over management (2) or pick one person to return
 * to the caller (200). initData reads the extras and builds the member adapter and presenter, then
 * initWidget sets titles, search inputs and both lists and starts loader 0. Every search text
 * change restarts that loader with the query, and onLoadFinished puts the result into the member
 * adapter. Row taps edit the adapter's checked set and, for deletion, the horizontal selected
 * strip. The toolbar right button then passes the chosen ids to the presenter, which reports back
 * through the View methods.
 */
package com.eltevel.wechat.ui.conversation.member;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.ui.PersonInfoActivity;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.ui.pick.search.PickSearchTextWatcher;
import com.eltevel.wechat.ui.pick.search.SearchTextChangeListener;
import com.eltevel.wechat.utils.ActivityUtil;
import com.kennyc.view.MultiStateView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class GroupMemberActivity extends BaseActivity implements GroupMemberContract.View,
        BaseQuickAdapter.OnItemClickListener, LoaderManager.LoaderCallbacks<List<Person>>,
        SearchView.OnQueryTextListener{

    @BindView(id = R.id.searchView)
    private SearchView searchView;
    @BindView(id = R.id.layout_search)
    private LinearLayout layout_search;
    @BindView(id = R.id.inc_pick_search)
    private LinearLayout inc_pick_search;
    @BindView(id = R.id.et_pick_search)
    private EditText et_pick_search;
    @BindView(id = R.id.rcv_selectedItems)
    private RecyclerView rcv_selectedItems;
    @BindView(id = R.id.divider)
    private View divider;
    @BindView(id = R.id.rcv_group_members)
    private RecyclerView rcv_group_members;
    @BindView(id = R.id.multiStateView)
    private MultiStateView multiStateView;

    /**
     * Both come from the launching intent in initData; initWidget, the loader and every click
     * handler branch on type.
     */
    private String workGroupId;
    private int type;
    private GroupMemberListAdapter groupMemberListAdapter;
    private SelectedGroupMemberListAdapter selectedGroupMemberListAdapter;
    private GroupMemberPresenter groupMemberPresenter;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_conversation_group_members);
    }

    @Override
    protected void initData() {
        super.initData();
        // getExtras() must not be null; a missing "type" reads as 0, so the plain member list is
        // the default mode.
        type = getIntent().getExtras().getInt("type");
        workGroupId = getIntent().getExtras().getString("workGroupId");
        // The adapter needs type to decide whether it keeps a checked set at all, and workGroupId
        // to mark the owner row.
        groupMemberListAdapter = new GroupMemberListAdapter(R.layout.item_group_member, type, workGroupId, new ArrayList<Person>());
        groupMemberListAdapter.setOnItemClickListener(this);
        groupMemberPresenter = new GroupMemberPresenter(this);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // Only type 1 swaps the SearchView for the pick-style EditText search; types 0, 2 and 200
        // keep the SearchView.
        if (type == 0) {
            setTitle("群成员");
            setRightText("添加");
            layout_search.setVisibility(View.VISIBLE);
            inc_pick_search.setVisibility(View.GONE);
        } else if (type == 1) {
            setLeftText("取消");
            setTitle("删除群成员");
            setRightText("删除");
            layout_search.setVisibility(View.GONE);
            inc_pick_search.setVisibility(View.VISIBLE);
        } else if (type == 2) {
            setTitle("转让群组管理权");
            setRightText("完成");
            layout_search.setVisibility(View.VISIBLE);
            inc_pick_search.setVisibility(View.GONE);
        } else if (type == 200){
            setTitle("选择提醒的人");
            setLeftText("取消");
            layout_search.setVisibility(View.VISIBLE);
            inc_pick_search.setVisibility(View.GONE);
        }


        // Clears the background of the private mSearchPlate view through reflection; if that
        // lookup fails the exception is printed and the remaining setup still runs.
        if (searchView != null) {
            SearchView.SearchAutoComplete textView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            textView.setTextSize(16);
            Class<?> clazz = searchView.getClass();
            Field field = null;
            try {
                field = clazz.getDeclaredField("mSearchPlate");
                field.setAccessible(true);
                View view = (View) field.get(searchView);
                view.setBackgroundResource(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Kept expanded so the input shows at once, but focus is cleared so the field is not
            // focused on entry.
            searchView.setIconified(false);
            searchView.setIconifiedByDefault(false);
            searchView.setQueryHint("搜索");
            searchView.clearFocus();
            searchView.setOnQueryTextListener(this);
        }

        if (et_pick_search != null) {
            // The EditText search goes through getSearchTextChangeListener to the same
            // onQueryTextChange, so both inputs reload the list the same way.
            et_pick_search.addTextChangedListener(new PickSearchTextWatcher(getSearchTextChangeListener()));
        }

        selectedGroupMemberListAdapter = new SelectedGroupMemberListAdapter(new ArrayList<Person>());
        // Both adapters share this activity as click listener; onItemClick tells them apart with
        // instanceof.
        selectedGroupMemberListAdapter.setOnItemClickListener(this);
        rcv_selectedItems.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rcv_selectedItems.setAdapter(selectedGroupMemberListAdapter);
        rcv_group_members.setLayoutManager(new LinearLayoutManager(this));
        rcv_group_members.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.VERTICAL, DensityUtils.dip2px(this, 0.5f), R.color.divider, false));
        // Uses the adapter built in initData, so initData must have run before this point.
        rcv_group_members.setAdapter(groupMemberListAdapter);

        // Loader id 0 is reused by onQueryTextChange; this first bundle has no searchContent.
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        getSupportLoaderManager().initLoader(0, bundle, this);
    }



    @Override
    public Loader<List<Person>> onCreateLoader(int id, Bundle args) {
        // type comes from args, not the field; on the first load searchContent is absent, so it is
        // null and the loader applies no filter.
        int type = args.getInt("type");
        String searchContent = args.getString("searchContent", null);
        return new GroupMemberListLoader(this, workGroupId, type, searchContent);
    }

    @Override
    public void onLoadFinished(Loader<List<Person>> loader, List<Person> data) {
        // An empty or null result only switches to the empty state; the adapter's data is not
        // replaced here.
        if (data == null || data.isEmpty()) {
            multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
        } else {
            groupMemberListAdapter.setNewData(data);
            multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
            // The count goes into the title only for the unfiltered plain list; 12 members give
            // "群成员(12)", and search results leave the title as it was.
            if (type == 0 && TextUtils.isEmpty(searchView.getQuery().toString())) {
                setTitle("群成员(" + data.size() + ")");
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Person>> loader) {

    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // A tap in the selected strip removes that person; indexOf relies on Person equality, and
        // the main row is unchecked and redrawn only when the current list holds that person.
        if (adapter instanceof SelectedGroupMemberListAdapter) {
            Person person = selectedGroupMemberListAdapter.getItem(position);
            int selectedIndex = groupMemberListAdapter.getData().indexOf(person);
            selectedGroupMemberListAdapter.remove(position);
            if (selectedIndex != -1) {
                groupMemberListAdapter.setItemChecked(person, false);
                groupMemberListAdapter.notifyItemChanged(selectedIndex);
            }
            updateSelectedPersonsView();
        } else {
            final Person person = groupMemberListAdapter.getItem(position);
            // Plain list: a person whose deleted flag is "1" or whose visible flag is "0" gets a
            // toast; anyone else opens their info screen by id.
            if (type == 0) {
                if (person.getDeleted().equals("1")){   // 已被删除的用户
                    showToast("该用户已不存在");
                }else {
                    if (person.getVisible().equals("0")){
                        showToast("您无权限查看该成员信息");
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("personId", person.getId());
                        ActivityUtil.showActivity(this, PersonInfoActivity.class, bundle);
                    }
                }

            } else if (type == 1) {
                // Checked state is keyed by Integer.valueOf of the id, so ids must be numeric
                // strings; toggling keeps the checked set and the strip in step.
                if (groupMemberListAdapter.isItemChecked(Integer.valueOf(person.getId()))) {
                    groupMemberListAdapter.setItemChecked(person, false);
                    int index = selectedGroupMemberListAdapter.getData().indexOf(person);
                    if (index != -1) {
                        selectedGroupMemberListAdapter.remove(index);
                    }
                } else {
                    groupMemberListAdapter.setItemChecked(person, true);
                    selectedGroupMemberListAdapter.addData(person);
                }
                groupMemberListAdapter.notifyItemChanged(position);
                updateSelectedPersonsView();
            } else if (type == 2) {
                // Single choice: clearing before checking keeps at most one entry, so keyAt(0) in
                // onClick is the chosen person.
                if (groupMemberListAdapter.isItemChecked(Integer.valueOf(person.getId()))) {
                    groupMemberListAdapter.setItemChecked(person, false);
                } else {
                    groupMemberListAdapter.clearCheckedChoices();
                    groupMemberListAdapter.setItemChecked(person, true);
                }
                // Every row is redrawn because the previously checked row can be anywhere in the
                // list.
                groupMemberListAdapter.notifyItemRangeChanged(0, groupMemberListAdapter.getData().size());//全部刷新
            } else if (type == 200) {   // 选中提醒人进行返回
                // The tapped Person is returned to the caller with RESULT_OK and the screen closes
                // at once.
                Intent intent = new Intent();
                intent.putExtra("selectedPerson", person);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Syncs the strip's divider, width, scroll position and the right button's count after the
     * selection changes.
     */
    private void updateSelectedPersonsView() {
        if (selectedGroupMemberListAdapter.getData().isEmpty()) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }

        //让recyclerview 自适应宽度
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rcv_selectedItems.getLayoutParams();
        // With a 1080 px screen and 64 dp = 192 px, 1080 / 192 is 5 by integer division, minus 1
        // gives 4; from 5 selected people the strip is fixed at 1080 − 192 = 888 px, otherwise it
        // wraps its content.
        if (DensityUtils.getScreenW(this)/ DensityUtils.dip2px(this , 64) - 1< selectedGroupMemberListAdapter.getData().size()) {
            params.width = DensityUtils.getScreenW(this) - DensityUtils.dip2px(this , 64);
        } else {
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        rcv_selectedItems.setLayoutParams(params);

        // Posted so the scroll runs after the new data and layout params are applied; it is
        // skipped when 50 or more people are selected.
        rcv_selectedItems.post(new Runnable() {
            @Override
            public void run() {
                if (selectedGroupMemberListAdapter.getData().size() < 50){
                    rcv_selectedItems.smoothScrollToPosition(selectedGroupMemberListAdapter.getData().size());
                }
            }
        });

        if (selectedGroupMemberListAdapter.getItemCount() > 0) {
            // Three selected people give "删除(3)"; with none the label returns to plain "删除".
            setRightText("删除(" + selectedGroupMemberListAdapter.getItemCount() + ")");
        } else {
            setRightText("删除");
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.toolbar_right) {
            // Deletion with nothing checked closes the screen instead of sending a request.
            if (type == 1) {
                if (selectedGroupMemberListAdapter.getData().size() > 0) {
                    groupMemberPresenter.delWorkGroupPersons(workGroupId, selectedGroupMemberListAdapter.getData());
                } else {
                    back();
                }
            } else if (type == 2) {
                if (groupMemberListAdapter.getCheckedChoices().size() > 0) {
                    // The SparseArray key is the numeric person id, so appending "" turns it back
                    // into the id string.
                    groupMemberPresenter.transferWorkGroup(workGroupId, groupMemberListAdapter.getCheckedChoices().keyAt(0) + "");
                } else {
                    back();
                }
            } else if (type == 0) {
                Bundle bundle = new Bundle();
                bundle.putInt("pickType", Constant.pickType.CONTACT_ADD_WORKGROUP_PERSON);
                bundle.putString("workGroupId", workGroupId);
                // The request code is the pick type, which onActivityResult matches to recognise
                // the returned selection.
                ActivityUtil.showActivity(this, PickActivity.class, Constant.pickType.CONTACT_ADD_WORKGROUP_PERSON, bundle);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the add-member pick with RESULT_OK is handled; an empty id string returns early,
        // skipping the super call too.
        if (data != null) {
            if (requestCode == Constant.pickType.CONTACT_ADD_WORKGROUP_PERSON && resultCode == RESULT_OK) {
                String personIds = data.getExtras().getString("selectedPersonIds");
                if (TextUtils.isEmpty(personIds)) return;
                groupMemberPresenter.addWorkGroupPersons(workGroupId, personIds);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showToast(final String content) {
        // Posted to the UI thread so callers on any thread can use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GroupMemberActivity.this, content, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void back() {
        // Always reports RESULT_OK, including when the user leaves without a selection.
        setResult(RESULT_OK);
        finish();
    }


    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returns false to keep the default submit handling; filtering already happens on each
        // change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        // Each change restarts loader 0 and discards the previous result; type is copied again
        // because onCreateLoader reads it from args.
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putString("searchContent", newQuery);
        getSupportLoaderManager().restartLoader(0, bundle, GroupMemberActivity.this);
        return false;
    }


    /**
     * Only the full text is passed on; start, before and count are ignored.
     */
    private SearchTextChangeListener getSearchTextChangeListener() {
        return new SearchTextChangeListener() {
            @Override
            public void onSearchTextChanged(CharSequence s, int start, int before, int count) {
                /**
                 * 简易搜索
                 */
                onQueryTextChange(s.toString());
            }
        };
    }

}
