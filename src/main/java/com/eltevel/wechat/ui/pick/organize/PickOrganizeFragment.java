/*
 * Lets the user browse an organization tree inside PickActivity, search it, and select persons one
 * at a time or everyone under an organization. One loader (id 0) fetches OrganizeItem rows through
 * OrganizesLoader, keyed by a bundle holding an "organizeId" and an optional "searchContent". Each
 * restart replaces the list, and onLoadFinished re-checks rows from the activity's selected
 * persons and from this fragment's selectedOrganizes. Every selection is kept in three places that
 * the handlers update together: the pick adapter's checked state, the horizontal selected-items
 * strip, and PickActivity's selected persons. updateSelectedOrganizeItemsView then resizes the
 * strip and refreshes the done counter.
 */
package com.eltevel.wechat.ui.pick.organize;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.common.utils.InputUtils;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseFragment;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Organize;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.ui.organize.OrganizeItem;
import com.eltevel.wechat.ui.organize.OrganizesLoader;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.ui.pick.search.PickSearchTextWatcher;
import com.eltevel.wechat.ui.pick.search.SearchTextChangeListener;
import com.kennyc.view.MultiStateView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Serves as the loader callbacks, the item and child click listener for both adapters, and the
 * toolbar click handler, so every event on this screen arrives at one of its methods.
 */
public class PickOrganizeFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<OrganizeItem>>, BaseQuickAdapter.OnItemClickListener, View.OnClickListener, BaseQuickAdapter.OnItemChildClickListener {

    private PickActivity pickActivity;
    /**
     * Self reference set in onAttach, used inside the anonymous SearchTextChangeListener, where
     * this would mean the listener rather than the LoaderCallbacks that restartLoader needs.
     */
    private PickOrganizeFragment mFragment;
    /**
     * Organization whose children are listed; null means the root level, which the loader bundle
     * encodes as the string "null".
     */
    private Organize currentOrganize;

    /* 是否搜索*/
    private boolean isSearching = false;

    @BindView(id = R.id.multiStateView)
    private MultiStateView multiStateView;
    @BindView(id = R.id.et_pick_search)
    private EditText et_pick_search;
    @BindView(id = R.id.divider)
    private View divider;

    @BindView(id = R.id.rcv_organizes)
    private RecyclerView rcv_organizes;
    private PickOrganizeListAdapter pickOrganizeListAdapter;

    @BindView(id = R.id.rcv_selectedOrganizes)
    private RecyclerView rcv_selectedOrganizes;
    private SelectedOrganizeItemListAdapter selectedOrganizeItemListAdapter;
    /**
     * Read from the arguments in initWidget, passed to the list adapter, and compared with
     * CONTACT_MODIFY_COLLECTION to decide whether persons from the source list may be toggled.
     */
    private int pickType;
    /*选择的组织机构*/
    private List<Organize> selectedOrganizes;

    /**
     * Appends every given organization; any repeats are collapsed later, when getSelectedOrganizes
     * dedupes the list in place.
     */
    private void addSelectedOrganizes(List<Organize> organizes) {
        if (!selectedOrganizes.contains(organizes)) {
            selectedOrganizes.addAll(organizes);
        }
    }
    private void removeSelectedOrganizes(List<Organize> organizes) {
        selectedOrganizes.removeAll(organizes);
    }
    /**
     * Adds a single organization only when no equal one is held, so single adds introduce no
     * repeats.
     */
    private void addSelectedOrganize(Organize organize) {
        if (!selectedOrganizes.contains(organize)) {
            selectedOrganizes.add(organize);
        }
    }
    /**
     * List.remove(Object) drops only the first equal element.
     */
    private void removeSelectedOrganize(Organize organize) {
        selectedOrganizes.remove(organize);
    }

    /**
     * Returns the fragment's own list, deduplicated in place rather than copied, so callers that
     * change it change the selection.
     */
    public List<Organize> getSelectedOrganizes() {
        return removeDuplicate(selectedOrganizes);
    }

    /**
     * Rebuilds the list in first-seen order through a LinkedHashSet, using element equals and
     * hashCode; for example [A, B, A, C] becomes [A, B, C]. The argument is cleared and refilled,
     * so it must be mutable.
     */
    private List removeDuplicate(List list) {
        LinkedHashSet set  = new LinkedHashSet<>(list);
        list.clear();
        list.addAll(set);
        return list;
    }

    /**
     * pickType is stored in the arguments so it survives fragment recreation; initWidget reads it
     * back under the same "pickType" key.
     */
    public static PickOrganizeFragment newInstance(int pickType) {
        PickOrganizeFragment fragment = new PickOrganizeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pickType", pickType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The host must be a PickActivity; any other context throws ClassCastException on this cast.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        pickActivity = (PickActivity) context;
        mFragment = this;
    }

    @Override
    protected View inflaterView(LayoutInflater mInflater, ViewGroup mContainer, Bundle mSavedInstanceState) {
        // Inflated with no parent, so the layout_ attributes on the layout's root are not resolved
        // against a container.
        return mInflater.inflate(R.layout.fragment_pick_organize, null);
    }

    /**
     * selectedOrganizes must be created here, before the first loader result, because
     * onLoadFinished reaches it through updateSelectedOrganizeItems.
     */
    @Override
    protected void initWidget(View root) {
        super.initWidget(root);
        pickType = getArguments().getInt("pickType");
        selectedOrganizes = new ArrayList<>();
        pickActivity.setLeftText("返回");
        pickActivity.setRightText("完成");

        // Both toolbar buttons route into onClick, which tells them apart by view id.
        pickActivity.getLeftButton().setOnClickListener(this);
        pickActivity.getRightButton().setOnClickListener(this);


        pickOrganizeListAdapter = new PickOrganizeListAdapter(pickActivity, pickType, new ArrayList<OrganizeItem>());
        pickOrganizeListAdapter.setOnItemClickListener(this);
        pickOrganizeListAdapter.setOnItemChildClickListener(this);

        selectedOrganizeItemListAdapter = new SelectedOrganizeItemListAdapter(new ArrayList<OrganizeItem>());
        // The strip shares onItemClick with the main list; a tap on it is recognised because its
        // adapter is not a PickOrganizeListAdapter, and it deselects that entry.
        selectedOrganizeItemListAdapter.setOnItemClickListener(this);
        rcv_selectedOrganizes.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        rcv_selectedOrganizes.setAdapter(selectedOrganizeItemListAdapter);

        rcv_organizes.setLayoutManager(new LinearLayoutManager(getActivity()));
        rcv_organizes.addItemDecoration(new DividerDecoration(getActivity(), 1, DensityUtils.dip2px(getContext(),0.5f), R.color.divider,false));
        // Binding the adapter to the RecyclerView is what lets getViewByPosition find row
        // checkboxes in the click handlers.
        pickOrganizeListAdapter.bindToRecyclerView(rcv_organizes);

        et_pick_search.addTextChangedListener(new PickSearchTextWatcher(getSearchTextChangeListener()));

        // The first load passes the literal string "null" as organizeId to request the root,
        // matching the "null" parentId test in onClick.
        Bundle bundle = new Bundle();
        bundle.putString("organizeId","null");
        getLoaderManager().initLoader(0, bundle, this);

    }

    /**
     * Each text change restarts loader 0 with the keyword. While searching, no organizeId is put
     * in the bundle, so onCreateLoader receives null for it. When the text becomes empty, the list
     * returns to currentOrganize (or the root) and the keyboard is hidden.
     */
    private SearchTextChangeListener getSearchTextChangeListener() {
        return new SearchTextChangeListener(){
            @Override
            public void onSearchTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s.toString())) {
                    isSearching = false;
                    InputUtils.hideInput(pickActivity);
                } else {
                    isSearching = true;
                }
                // The loading state stays up until onLoadFinished switches the view to content or
                // empty.
                multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
                Bundle bundle = new Bundle();
                if (!isSearching) {
                    if (currentOrganize == null) {
                        bundle.putString("organizeId","null");
                    } else {
                        bundle.putString("organizeId",currentOrganize.getId());
                    }
                }
                bundle.putString("searchContent",s.toString());
                getLoaderManager().restartLoader(0, bundle, mFragment);
            }
        };
    }

    /**
     * Either key may be absent: a folder load carries no searchContent and a search carries no
     * organizeId, so either one arrives as null to OrganizesLoader.
     */
    @Override
    public Loader<List<OrganizeItem>> onCreateLoader(int id, Bundle args) {
        String currentOrganizeId = args.getString("organizeId");
        String searchKeyword = args.getString("searchContent");
        return new OrganizesLoader(getActivity(), true, currentOrganizeId, searchKeyword);
    }

    /**
     * Checks are cleared first because the new rows replace the old ones;
     * updateSelectedOrganizeItems then re-checks the rows that match the stored selection.
     */
    @Override
    public void onLoadFinished(Loader<List<OrganizeItem>> loader, List<OrganizeItem> data) {
        pickOrganizeListAdapter.clearSelectedChoices();
        pickOrganizeListAdapter.setNewData(data);
        if (pickOrganizeListAdapter.getData().isEmpty()) {
            multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
        } else {
            multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
        }
        // At the root, the title comes from the first row, but only when that row is of type ALL;
        // inside an organization, the title is that organization's name.
        if (null == currentOrganize) {
            if (!data.isEmpty()) {
                if (data.get(0).getItemType() == OrganizeItem.ALL) {
                    pickActivity.setTitle(data.get(0).getOrganize().getName());
                }
            }
        } else {
            pickActivity.setTitle(currentOrganize.getName());
        }
        updateSelectedOrganizeItems();
    }

    /**
     * Matching relies on OrganizeItem equality: a fresh item built from the same person or
     * organization is probed with contains or indexOf in both adapters.
     */
    private void updateSelectedOrganizeItems() {
        List<Person> selectedPersons = pickActivity.getSelectedPersons();
        // Persons selected on the activity are added to the strip when missing, and checked in the
        // list when their row is shown.
        for (Person person : selectedPersons) {
            OrganizeItem organizeItem = new OrganizeItem(person, OrganizeItem.PERSON);
            if (!selectedOrganizeItemListAdapter.getData().contains(organizeItem)) {
                selectedOrganizeItemListAdapter.addData(organizeItem);
            }

            int index = pickOrganizeListAdapter.getData().indexOf(organizeItem);
            if (index != -1) {
                pickOrganizeListAdapter.setItemChecked(organizeItem, true);
                pickOrganizeListAdapter.notifyItemChanged(index);
            }
        }

        // Organizations are only checked here and never added to the strip. One equal to the first
        // row's organization is probed as ALL, others as ORGANIZE, so the probe carries the same
        // type as the row it should find.
        List<Organize> selectedOrganizes = getSelectedOrganizes();
        for (Organize organize : selectedOrganizes) {
            OrganizeItem organizeItem;
            if (pickOrganizeListAdapter.getData().isEmpty()) {
                organizeItem = new OrganizeItem(organize, OrganizeItem.ORGANIZE);
            } else {
                Organize firstOrganize = pickOrganizeListAdapter.getData().get(0).getOrganize();
                if (firstOrganize != null && TextUtils.equals(organize.getId(), firstOrganize.getId())) {
                    organizeItem = new OrganizeItem(organize, OrganizeItem.ALL);
                } else {
                    organizeItem = new OrganizeItem(organize, OrganizeItem.ORGANIZE);
                }
            }
            int index = pickOrganizeListAdapter.getData().indexOf(organizeItem);
            if (index != -1) {
                pickOrganizeListAdapter.setItemChecked(organizeItem, true);
                pickOrganizeListAdapter.notifyItemChanged(index);
            }
        }
        updateSelectedOrganizeItemsView();
    }

    /**
     * List taps fall into four cases. An ORGANIZE row opens that organization, or selects all its
     * members while searching. An ALL row toggles every descendant organization and member. A
     * person already in the source list is ignored unless a collection is being edited. Any other
     * person toggles. Strip taps remove that person.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (adapter instanceof PickOrganizeListAdapter) {
            OrganizeItem item = pickOrganizeListAdapter.getItem(position);
            if (item.getItemType() == OrganizeItem.ORGANIZE) {
                // currentOrganize is set even in search mode, so once the search text is cleared
                // below, the reload without a keyword lists this organization's children.
                currentOrganize = item.getOrganize();
                if (isSearching) { //搜索模式下,点击组织,将组织下所有成员加入已选.
                    // Builds a quoted, comma-separated id list for an SQL IN clause; for example,
                    // ids a and b give "'a','b',", and the trailing comma is then cut, leaving
                    // "'a','b'".
                    String groupids = "";
                    List<Organize> allChildrenOrganize = SQLs.getAllChildrenOrganize(currentOrganize.getId());
                    for (Organize organize : allChildrenOrganize) {
                        groupids = groupids + "'" + organize.getId() + "',";
                    }
                    // An empty child list skips the query, so no person is added.
                    if (!TextUtils.isEmpty(groupids)) {
                        if (!TextUtils.isEmpty(groupids.substring(0, groupids.length() - 1))) {
                            groupids = groupids.substring(0, groupids.length() - 1);
                            // Selects persons related to any of those groups, skipping rows whose
                            // deleted flag is '1' and persons whose visible is '0', ordered by id.
                            String sql = " id in (select userId from relation where groupId in (" + groupids + ") and deleted<>'1' ) and deleted<>'1' and visible<>'0' order by id";
                            List<Person> persons = DBManager.getInstance().findAllByWhere(Person.class, sql);
                            for (Person person : persons) {
                                OrganizeItem organizeItem = new OrganizeItem(person, OrganizeItem.PERSON);
                                if (!selectedOrganizeItemListAdapter.getData().contains(organizeItem)) {
                                    selectedOrganizeItemListAdapter.addData(organizeItem);
                                }
                                pickActivity.addSelectedPerson(person);
                            }
                        }
                    }
                    updateSelectedOrganizeItemsView();

                    // Clearing the text leaves search mode, and the search listener then reloads
                    // the list.
                    et_pick_search.setText(null);
                } else {
                    // Outside a search, tapping an organization drills into it by restarting the
                    // loader with its id.
                    Bundle bundle = new Bundle();
                    bundle.putString("organizeId",currentOrganize.getId());
                    getLoaderManager().restartLoader(0, bundle, this);
                }
            } else if (item.getItemType() == OrganizeItem.ALL) {
                // The checkbox state before this tap sets the direction: unchecked selects
                // everything, checked deselects it. It is read once into checked, so each step
                // below goes the same way.
                CheckBox cb = ((CheckBox) adapter.getViewByPosition(position, R.id.cb_pick_organize_select));
                String groupids = "";
                boolean checked = cb.isChecked();
                // The descendants are used first to update selectedOrganizes and the visible
                // organization rows, then to collect their members.
                List<Organize> allChildrenOrganize = SQLs.getAllChildrenOrganize(item.getOrganize().getId());
                for (Organize organize : allChildrenOrganize) {
                    OrganizeItem organizeItem = new OrganizeItem(organize, OrganizeItem.ORGANIZE);
                    if (!checked) {
                        addSelectedOrganize(organize);
                    } else {
                        removeSelectedOrganize(organize);
                    }
                    int idx = pickOrganizeListAdapter.getData().indexOf(organizeItem);
                    if (idx != -1) {
                        pickOrganizeListAdapter.setItemChecked(organizeItem, !checked);
                        pickOrganizeListAdapter.notifyItemChanged(idx);
                    }
                }

                for (Organize organize : allChildrenOrganize) {
                    groupids = groupids + "'" + organize.getId() + "',";
                }
                if (!TextUtils.isEmpty(groupids)) {
                    if (!TextUtils.isEmpty(groupids.substring(0, groupids.length() - 1))) {
                        groupids = groupids.substring(0, groupids.length() - 1);
                        String sql = " id in (select userId from relation where groupId in (" + groupids + ") and deleted<>'1' ) and deleted<>'1' and visible<>'0' order by id";
                        List<Person> persons = DBManager.getInstance().findAllByWhere(Person.class, sql);
                        for (Person person : persons) {
                            OrganizeItem organizeItem = new OrganizeItem(person, OrganizeItem.PERSON);
                            // Selecting adds the person to the strip once and to the activity;
                            // deselecting removes the person from both.
                            if (!checked) {
                                if (!selectedOrganizeItemListAdapter.getData().contains(organizeItem)) {
                                    selectedOrganizeItemListAdapter.addData(organizeItem);
                                }
                                pickActivity.addSelectedPerson(person);
                            } else {
                                if (selectedOrganizeItemListAdapter.getData().contains(organizeItem)) {
                                    selectedOrganizeItemListAdapter.remove(selectedOrganizeItemListAdapter.getData().indexOf(organizeItem));
                                }
                                pickActivity.removeSelectedPerson(person);
                            }
                            int indexOf = pickOrganizeListAdapter.getData().indexOf(organizeItem);
                            if (indexOf != -1) {
                                pickOrganizeListAdapter.setItemChecked(organizeItem, !checked);
                                pickOrganizeListAdapter.notifyItemChanged(indexOf);
                            }
                        }
                    }
                }
                updateSelectedOrganizeItemsView();
                // The ALL row itself is flipped last, after its descendants.
                pickOrganizeListAdapter.setItemChecked(item, !cb.isChecked());
                pickOrganizeListAdapter.notifyItemChanged(position);
            } else if (pickActivity.getSourcePersons().contains(item.getPerson()) && pickType != Constant.pickType.CONTACT_MODIFY_COLLECTION) {
                //原有成员,不处理
            } else {
                //切换选中状态
                if (pickOrganizeListAdapter.isItemChecked(item)) {
                    // Unchecking removes the item from the strip, found by equality, and removes
                    // the person from the activity.
                    pickOrganizeListAdapter.setItemChecked(item, false);
                    int indexOf = selectedOrganizeItemListAdapter.getData().indexOf(item);
                    if (indexOf != -1) {
                        selectedOrganizeItemListAdapter.remove(indexOf);
                    }
                    pickActivity.removeSelectedPerson(item.getPerson());
                } else {
                    // No contains check is made before adding to the strip here, unlike the bulk
                    // paths.
                    pickOrganizeListAdapter.setItemChecked(item, true);
                    selectedOrganizeItemListAdapter.addData(item);
                    pickActivity.addSelectedPerson(item.getPerson());
                }
                pickOrganizeListAdapter.notifyItemChanged(position);
                updateSelectedOrganizeItemsView();
            }
        } else {
            // The row position is found by equality before the strip entry is removed. The entry
            // is treated as a person, so getPerson is what leaves the activity's selection.
            OrganizeItem item = selectedOrganizeItemListAdapter.getItem(position);
            int indexOf = pickOrganizeListAdapter.getData().indexOf(item);
            selectedOrganizeItemListAdapter.remove(position);
            if (indexOf != -1) {
                pickOrganizeListAdapter.setItemChecked(item, false);
                pickOrganizeListAdapter.notifyItemChanged(indexOf);
            }
            pickActivity.removeSelectedPerson(item.getPerson());
            updateSelectedOrganizeItemsView();
        }
    }

    /**
     * The left button climbs one level: when the current organization's parentId is not the string
     * "null", the parent is fetched by id and listed; at the root, or with nothing open, it backs
     * out of the activity. The right button also calls onBackPressed, leaving the selections held
     * in PickActivity and in selectedOrganizes.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_left:
                if (currentOrganize != null && !TextUtils.equals("null", currentOrganize.getParentId())) {
                    // The findById result is used directly, so the parent must exist in the
                    // database.
                    currentOrganize = DBManager.getInstance().findById(currentOrganize.getParentId(), Organize.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("organizeId",currentOrganize.getId());
                    getLoaderManager().restartLoader(0, bundle, this);
                } else {
                    pickActivity.onBackPressed();
                }
                break;
            case R.id.toolbar_right:
                pickActivity.onBackPressed();
                break;
        }
    }

    /**
     * Nothing is released; the adapter keeps its last rows.
     */
    @Override
    public void onLoaderReset(Loader<List<OrganizeItem>> loader) {

    }

    /**
     * Handles checkbox taps on a row. Unlike the ALL row path, the checkbox state read now selects
     * when checked and deselects when unchecked. It covers the organization's whole subtree in
     * selectedOrganizes and all members in the strip, the list and the activity.
     */
    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        if (adapter instanceof PickOrganizeListAdapter) {
            CheckBox cb = ((CheckBox) adapter.getViewByPosition(position, R.id.cb_pick_conversation_select));
            OrganizeItem item = pickOrganizeListAdapter.getItem(position);
            String groupids = "";
            List<Organize> allChildrenOrganize = SQLs.getAllChildrenOrganize(item.getOrganize().getId());
            boolean checked = cb.isChecked();
            if (checked) {
                addSelectedOrganizes(allChildrenOrganize);
            } else {
                removeSelectedOrganizes(allChildrenOrganize);
            }

            for (Organize organize : allChildrenOrganize) {
                groupids = groupids + "'" + organize.getId() + "',";
            }
            if (!TextUtils.isEmpty(groupids)) {
                if (!TextUtils.isEmpty(groupids.substring(0, groupids.length() - 1))) {
                    groupids = groupids.substring(0, groupids.length() - 1);
                    String sql = " id in (select userId from relation where groupId in (" + groupids + ") and deleted<>'1' ) and deleted<>'1' and visible<>'0' order by id";
                    List<Person> persons = DBManager.getInstance().findAllByWhere(Person.class, sql);
                    for (Person person : persons) {
                        OrganizeItem organizeItem = new OrganizeItem(person, OrganizeItem.PERSON);
                        if (checked) {
                            if (!selectedOrganizeItemListAdapter.getData().contains(organizeItem)) {
                                selectedOrganizeItemListAdapter.addData(organizeItem);
                            }
                            if (pickOrganizeListAdapter.getData().contains(organizeItem)) {
                                int indexOf = pickOrganizeListAdapter.getData().indexOf(organizeItem);
                                if (indexOf != -1) {
                                    pickOrganizeListAdapter.setItemChecked(organizeItem, true);
                                    pickOrganizeListAdapter.notifyItemChanged(indexOf);
                                }
                            }
                            pickActivity.addSelectedPerson(person);
                        } else {
                            if (selectedOrganizeItemListAdapter.getData().indexOf(organizeItem) != -1) {
                                selectedOrganizeItemListAdapter.remove(selectedOrganizeItemListAdapter.getData().indexOf(organizeItem));
                            }
                            if (pickOrganizeListAdapter.getData().indexOf(organizeItem) != -1) {
                                pickOrganizeListAdapter.setItemChecked(organizeItem, false);
                                pickOrganizeListAdapter.notifyItemChanged(pickOrganizeListAdapter.getData().indexOf(organizeItem));
                            }
                            pickActivity.removeSelectedPerson(person);
                        }
                    }
                }
            }
            updateSelectedOrganizeItemsView();
        }
    }

    /**
     * The divider shows only when the strip has entries. The screen width divided into 64dp slots,
     * minus 2, is how many entries fit before the strip is capped at the screen width minus two
     * slots. For example, a 1080px screen at 3x density has 192px slots: 1080/192 = 5, and 5 - 2 =
     * 3, so a fourth entry caps the width at 1080 - 384 = 696px.
     */
    private void updateSelectedOrganizeItemsView() {
        if (selectedOrganizeItemListAdapter.getData().isEmpty()) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }

        // 判断 RecyclerView 宽度
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rcv_selectedOrganizes.getLayoutParams();
        if (DensityUtils.getScreenW(getContext()) / DensityUtils.dip2px(getContext(), 64) - 2 < selectedOrganizeItemListAdapter.getData().size()) {
            params.width = DensityUtils.getScreenW(getContext()) - DensityUtils.dip2px(getContext(), 64) * 2;
        } else {
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        rcv_selectedOrganizes.setLayoutParams(params);
        // Scrolling is posted so it runs after the new width and items are laid out; it is skipped
        // at 50 or more entries.
        rcv_selectedOrganizes.post(new Runnable() {
            @Override
            public void run() {
                if (selectedOrganizeItemListAdapter.getData().size() < 50) {
                    rcv_selectedOrganizes.smoothScrollToPosition(selectedOrganizeItemListAdapter.getData().size());
                }
            }
        });
        // The done button shows the entry count, for example 完成(3), and the plain label when the
        // strip is empty.
        if (selectedOrganizeItemListAdapter.getItemCount() > 0) {
            pickActivity.setRightText("完成(" + String.valueOf(selectedOrganizeItemListAdapter.getItemCount()) + ")");
        } else {
            pickActivity.setRightText("完成");
        }
    }


    /**
     * The selection is dropped with the view; initWidget creates a new empty list when the view is
     * rebuilt.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != selectedOrganizes) {
            selectedOrganizes.clear();
            selectedOrganizes = null;
        }
    }

}
