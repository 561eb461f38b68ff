/*
 * Lets the user pick work groups from a searchable list, shows the choices in a horizontal strip
 * above it, and hands them to the hosting PickActivity when done. A loader fills the main list and
 * is restarted with the search text on each edit. After each load, selections already stored in
 * the activity for the current pick type are merged back into the strip and the checked marks.
 * Clicks in either list keep the list adapter's selected array and the strip in step. The right
 * toolbar button turns the selection into persons or conversations on the activity, then navigates
 * back.
 */
package com.eltevel.wechat.ui.pick.workgroup;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.common.utils.InputUtils;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseFragment;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.db.models.WorkGroup;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.ui.pick.search.PickSearchTextWatcher;
import com.eltevel.wechat.ui.pick.search.SearchTextChangeListener;
import com.kennyc.view.MultiStateView;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 选择群组
 */

public class PickWorkGroupFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<WorkGroup>>, BaseQuickAdapter.OnItemClickListener, View.OnClickListener {

    /**
     * Passed as pickType by newInstance. It decides which of the activity's stored selections are
     * restored and how the finish button hands the result over.
     */
    public static final int PICK_PERSON = 0;//选择人员过来的
    public static final int PICK_CONVERSATION = 1;//选择会话过来的

    @BindView(id = R.id.et_pick_search)
    private EditText et_pick_search;
    @BindView(id = R.id.rcv_selectedWorkGroups)
    private RecyclerView rcv_selectedWorkGroups;
    @BindView(id = R.id.rcv_workGroups)
    private RecyclerView rcv_workGroups;
    @BindView(id = R.id.multiStateView)
    private MultiStateView multiStateView;
    @BindView(id = R.id.divider)
    private View divider;

    private PickActivity pickActivity;
    /**
     * Kept so the anonymous search listener can pass this fragment as the loader callbacks.
     */
    private PickWorkGroupFragment mFragment;
    //选择人员/选择会话
    private int pickType;

    private PickWorkGroupListAdapter pickWorkGroupListAdapter;
    private SelectedWorkGroupListAdapter selectedWorkGroupListAdapter;

    /**
     * True while the search box holds text. A pick made during a search then clears the box, which
     * reloads the full list.
     */
    private boolean isSearching = false;

    /**
     * The type travels in the arguments bundle, so it is read back in initWidget and survives
     * fragment re-creation.
     */
    public static PickWorkGroupFragment newInstance(int pickType) {
        PickWorkGroupFragment pickWorkGroupFragment = new PickWorkGroupFragment();
        Bundle args = new Bundle();
        args.putInt("pickType", pickType);
        pickWorkGroupFragment.setArguments(args);
        return pickWorkGroupFragment;
    }

    @Override
    public void onAttach( Context context) {
        super.onAttach(context);
        // The host must be a PickActivity; any other context fails this cast.
        pickActivity = (PickActivity) context;
        mFragment = this;
    }

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pick_workgroup,null);
    }

    @Override
    protected void initWidget( View root) {
        super.initWidget(root);

        // Read before the loader starts, because selectWorkGroups and the click handlers branch on
        // it.
        pickType = getArguments().getInt("pickType");

        pickActivity.setTitle("选择群组");
        pickActivity.setLeftText("返回");
        pickActivity.setRightText("完成");
        // Both toolbar buttons are routed to this fragment's onClick, which tells them apart by
        // view id.
        pickActivity.getRightButton().setOnClickListener(this);
        pickActivity.getLeftButton().setOnClickListener(this);
        pickWorkGroupListAdapter = new PickWorkGroupListAdapter(new ArrayList<WorkGroup>());
        pickWorkGroupListAdapter.setOnItemClickListener(this);
        selectedWorkGroupListAdapter = new SelectedWorkGroupListAdapter(new ArrayList<WorkGroup>());
        // The same item-click listener serves both lists; onItemClick tells them apart by adapter
        // class.
        selectedWorkGroupListAdapter.setOnItemClickListener(this);
        rcv_selectedWorkGroups.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        rcv_selectedWorkGroups.setAdapter(selectedWorkGroupListAdapter);
        rcv_workGroups.setLayoutManager(new LinearLayoutManager(getActivity()));
        rcv_workGroups.addItemDecoration(new DividerDecoration(getActivity(), 1, DensityUtils.dip2px(getContext(), 0.5f), R.color.divider, false));
        rcv_workGroups.setAdapter(pickWorkGroupListAdapter);
        et_pick_search.addTextChangedListener(new PickSearchTextWatcher(getSearchTextChangeListener()));

        // The first load passes no bundle, so onCreateLoader hands a null search string to the
        // loader.
        getLoaderManager().initLoader(0, null, this);
    }

    private SearchTextChangeListener getSearchTextChangeListener() {
        return new SearchTextChangeListener() {
            @Override
            public void onSearchTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Emptying the box ends search mode and hides the keyboard. Any text, even a
                // single space, counts as searching.
                if(TextUtils.isEmpty(charSequence.toString())){
                    isSearching = false;
                    InputUtils.hideInput(pickActivity);
                } else {
                    isSearching = true;
                }
                // Each change shows the loading state and restarts loader 0 with the current text,
                // replacing the previous query. onLoadFinished later sets the final state.
                multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
                Bundle bundle = new Bundle();
                bundle.putString("searchContent",charSequence.toString());
                getLoaderManager().restartLoader(0, bundle, mFragment);
            }
        };
    }

    @Override
    public Loader<List<WorkGroup>> onCreateLoader(int i, final Bundle args) {
        // A null bundle, as on the first load, yields a null search string, which
        // WorkGroupListLoader receives as is.
        final String searchContent = args==null ? null : args.getString("searchContent");
        return new WorkGroupListLoader(getActivity(), searchContent);
    }

    @Override
    public void onLoadFinished(Loader<List<WorkGroup>> loader, List<WorkGroup> list) {
        // setNewData replaces only the rows, not the adapter's selected array, so previously
        // checked groups stay checked when they reappear. selectWorkGroups then adds the
        // activity's stored selection.
        pickWorkGroupListAdapter.setNewData(list);
        if(pickWorkGroupListAdapter.getData().isEmpty()){
            multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
        } else {
            multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
        }

        selectWorkGroups();
    }

    /**
     * Merges the activity's stored selection for the current pick type into the strip and the
     * checked set. A group already in the strip is skipped when contains finds it, so repeated
     * loads add no duplicates. A group absent from the loaded list is added to the strip only.
     * With any other pick type the array stays empty, and only the view update runs.
     */
    private void selectWorkGroups() {
        SparseArray<WorkGroup> sparseArray = new SparseArray<>();
        if(pickType == PICK_PERSON){
            sparseArray = pickActivity.getSelectWorkGroups4PickContact();
        } else if(pickType == PICK_CONVERSATION){
            sparseArray = pickActivity.getSelectWorkGroups4PickConversation();
        }

        for(int i=0;i<sparseArray.size();i++){
            WorkGroup workGroup = sparseArray.valueAt(i);
            if (!selectedWorkGroupListAdapter.getData().contains(workGroup)) {
                selectedWorkGroupListAdapter.addData(workGroup);
            }

            int index = pickWorkGroupListAdapter.getData().indexOf(workGroup);
            if (index != -1) {
                pickWorkGroupListAdapter.setItemChecked(workGroup, true);
                pickWorkGroupListAdapter.notifyItemChanged(index);
            }
        }
        updateSelectedWorkGroupView();
    }

    /**
     * 点击选中的群组列表 或 待选择的群组列表
     */
    @Override
    public void onItemClick(final BaseQuickAdapter baseQuickAdapter,final View view,final int position) {
        // A click on the strip removes that group from the strip and unchecks it in the list; a
        // click on the list toggles the group.
        if(baseQuickAdapter instanceof SelectedWorkGroupListAdapter){

            WorkGroup workGroup = selectedWorkGroupListAdapter.getItem(position);
            //移除已选群组的同时取消列表中的选中
            int index = pickWorkGroupListAdapter.getData().indexOf(workGroup);
            // For conversation picks, the group's conversation is also removed from the activity
            // right away, not only when the finish button is pressed.
            if(pickType == PICK_CONVERSATION){
                pickActivity.removeSelectedConversation(SQLs.getConversationByWorkGroupId(selectedWorkGroupListAdapter.getItem(position).getId()));
            }
            selectedWorkGroupListAdapter.remove(position);
            if (index != -1) {
                pickWorkGroupListAdapter.setItemChecked(workGroup, false);
                pickWorkGroupListAdapter.notifyItemChanged(index);
            }
        } else {
            WorkGroup workGroup = pickWorkGroupListAdapter.getItem(position);
            // The group id string is parsed to an int here, the same key setItemChecked uses, so
            // ids must be numeric.
            if(pickWorkGroupListAdapter.isItemChecked(Integer.valueOf(workGroup.getId()))){
                pickWorkGroupListAdapter.setItemChecked(workGroup, false);
                if(pickType == PICK_CONVERSATION){
                    pickActivity.removeSelectedConversation(SQLs.getConversationByWorkGroupId(pickWorkGroupListAdapter.getItem(position).getId()));
                }
                // Finds the strip entry by equality; -1 means the group was not in the strip.
                int index = selectedWorkGroupListAdapter.getData().indexOf(pickWorkGroupListAdapter.getItem(position));
                if (index != -1) {
                    selectedWorkGroupListAdapter.remove(index);
                }
            } else {
                pickWorkGroupListAdapter.setItemChecked(workGroup, true);
                selectedWorkGroupListAdapter.addData(pickWorkGroupListAdapter.getItem(position));
            }
            // While searching, clearing the box fires the watcher, which reloads the full list
            // with the updated checks. The single-row refresh is therefore only needed when not
            // searching.
            if(isSearching){
                et_pick_search.setText(null);
            } else {
                pickWorkGroupListAdapter.notifyItemChanged(position);
            }
        }
        // Runs after either branch, so the divider, strip width and button count match the new
        // selection.
        updateSelectedWorkGroupView();
    }

    /**
     * 更新已选群组 视图
     */
    private void updateSelectedWorkGroupView() {
        //当选择结果为空时隐藏分割线 否则展示
        if(selectedWorkGroupListAdapter.getData().isEmpty()){
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
        //已选群组的数量大于(屏幕宽度/每个item的宽度-2)时 已选群组列表容器宽度铺满屏幕，否则收缩布局
        LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) rcv_selectedWorkGroups.getLayoutParams());
        // Compares the number of selections with how many 64dp items fit across the screen, minus
        // two. Example: a 1080 px screen at 3x density gives 1080/192 = 5, minus 2 = 3. From 4
        // selections on, the strip is fixed at 1080 - 2*192 = 696 px and scrolls; with 3 or fewer
        // it wraps its content.
        if(DensityUtils.getScreenW(getContext())/DensityUtils.dip2px(getContext(),64)-2 < selectedWorkGroupListAdapter.getData().size()){
            params.width = DensityUtils.getScreenW(getContext()) - DensityUtils.dip2px(getContext(),64)*2;
        } else {
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        rcv_selectedWorkGroups.setLayoutParams(params);
        // Posted so the scroll runs after the new width and items are laid out; it is skipped at
        // 50 or more selections.
        rcv_selectedWorkGroups.post(new Runnable() {
            @Override
            public void run() {
                if(selectedWorkGroupListAdapter.getData().size() < 50){
                    //更新完成后已选群组列表滚动到最后一个item
                    rcv_selectedWorkGroups.smoothScrollToPosition(selectedWorkGroupListAdapter.getData().size());
                }
            }
        });

        // The finish button shows the count; for example, 3 selections read as the finish label
        // followed by (3).
        if(selectedWorkGroupListAdapter.getItemCount()>0){
            pickActivity.setRightText("完成(" + selectedWorkGroupListAdapter.getItemCount() + ")");
        } else {
            pickActivity.setRightText("完成");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(pickType == PICK_CONVERSATION){
            pickActivity.clearSelectedWorkGroups4PickContact();
        }
    }


    @Override
    public void onLoaderReset(Loader<List<WorkGroup>> loader) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_left:
                pickActivity.onBackPressed();
                break;
            case R.id.toolbar_right:
                // The result comes from the list adapter's selected array, keyed by numeric group
                // id, not from the strip.
                SparseArray<WorkGroup> selectedWorkGroups = pickWorkGroupListAdapter.getSelectedWorkGroups();
                if(selectedWorkGroups.size()>0){
                    if(pickType == PICK_PERSON){
                        // Builds a quoted, comma-separated id list: keys 5 and 9 give '5','9',
                        // once the trailing comma is cut below.
                        String workgroupIds = "";
                        for(int i=0;i<selectedWorkGroups.size();i++){
                            if(selectedWorkGroups.valueAt(i) != null){
                                pickActivity.addSelectedWorkGroup4PickContact(selectedWorkGroups.valueAt(i));
                                workgroupIds += "'"+selectedWorkGroups.keyAt(i)+"',";
                            }
                        }
                        // The ids feed a subquery that loads the persons related to these groups,
                        // excluding rows flagged deleted or not visible, ordered by id. The result
                        // is added to the activity's selection.
                        if(!TextUtils.isEmpty(workgroupIds) && !TextUtils.isEmpty(workgroupIds.substring(0,workgroupIds.length()-1))){
                            workgroupIds = workgroupIds.substring(0,workgroupIds.length()-1);
                            List<Person> persons = DBManager.getInstance().findAllByWhere(Person.class, " id in (select userId from relation where groupId in (" +
                                    workgroupIds + ") and deleted<>'1' ) and deleted<>'1' and visible<>'0' order by id");
                            pickActivity.addSelectedPersons(persons);
                        }

                    } else if(pickType == PICK_CONVERSATION){
                        // Each group is stored on the activity together with its conversation,
                        // looked up by group id.
                        for(int i=0;i<selectedWorkGroups.size();i++){
                            if(selectedWorkGroups.valueAt(i) != null){
                                pickActivity.addSelectedWorkGroup4PickConversation(selectedWorkGroups.valueAt(i));
                                pickActivity.addSelectedConversation(SQLs.getConversationByWorkGroupId(selectedWorkGroups.valueAt(i).getId()));
                            }
                        }
                    }

                } else {
                    // An empty selection clears both of the activity's stored work group
                    // selections.
                    pickActivity.clearSelectedWorkGroups4PickContact();
                    pickActivity.clearSelectedWorkGroups4PickConversation();
                }
                // Goes back once the selection has been handed to the activity.
                pickActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pickActivity.onBackPressed();
                    }
                });
                break;
        }
    }
}
