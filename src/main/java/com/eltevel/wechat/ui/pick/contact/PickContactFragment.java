/*
 * Lets the user pick contacts inside PickActivity, showing a searchable, expandable contact list
 * above which a horizontal strip shows the current selection. A loader (id 0) fills the list, and
 * each search restarts it with the query text. Clicks on list rows, the strip, the group entry
 * rows and the toolbar buttons all pass through this fragment. It mirrors every selection change
 * into PickActivity's selected persons, which are the shared state. On "完成", the pickType decides
 * whether the result goes back through an activity result or through PickContactPresenter calls.
 * onAttach must run before initWidget, because initWidget uses pickActivity straight away.
 */
package com.eltevel.wechat.ui.pick.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.eltevel.common.BindView;
import com.eltevel.common.database.KJDB;
import com.eltevel.common.utils.ActivityUtils;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.common.utils.InputUtils;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseFragment;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Organize;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.db.models.WorkGroup;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.ui.pick.organize.PickOrganizeFragment;
import com.eltevel.wechat.ui.pick.search.PickSearchTextWatcher;
import com.eltevel.wechat.ui.pick.search.SearchTextChangeListener;
import com.eltevel.wechat.ui.pick.workgroup.PickWorkGroupFragment;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.widget.LetterSortSideBar;
import com.eltevel.wechat.widget.StickyHeadContainer;
import com.eltevel.wechat.widget.StickyItemDecoration;
import com.kennyc.view.MultiStateView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own item, child-click, loader, sidebar and toolbar listener, so onItemClick must
 * tell the contact adapter and the selected-strip adapter apart.
 */
public class PickContactFragment extends BaseFragment implements PickContactContract.View,
        BaseQuickAdapter.OnItemClickListener, LoaderManager.LoaderCallbacks<List<MultiItemEntity>>
        , LetterSortSideBar.OnTouchingLetterChangedListener, View.OnClickListener,
        BaseQuickAdapter.OnItemChildClickListener {

    /**
     * Host activity, set in onAttach by casting the context, so the fragment can only be attached
     * to a PickActivity; it holds the shared selection lists.
     */
    private PickActivity pickActivity;

    @BindView(id = R.id.rcv_selectedContacts)
    private RecyclerView rcv_selectedContacts;

    @BindView(id = R.id.rcv_contacts)
    private RecyclerView rcv_contacts;
    @BindView(id = R.id.sidebar_contacts)
    private LetterSortSideBar sidebar_contacts;
    @BindView(id = R.id.et_pick_search)
    private EditText et_pick_search;

    @BindView(id = R.id.multiStateView)
    private MultiStateView multiStateView;

    /**
     * True while the search box is non-empty; onLoadFinished reads it to decide whether the two
     * group entry rows are shown and whether the activity's selection is reapplied.
     */
    private boolean isSearching = false;

    @BindView(id = R.id.divider)
    private View divider;
    //整个联系人列表
    private PickContactAdapter pickContactListAdapter;
    //选中后的人员列表
    private SelectedContactListAdapter selectedContactListAdapter;

    private PickContactPresenter pickContactPresenter;
    /**
     * Points to this fragment, so that the anonymous search listener can pass it to restartLoader
     * as the LoaderCallbacks, where plain `this` would be the listener itself.
     */
    private PickContactFragment mFragment;

    /**
     * Read from the arguments in initWidget; it decides which rows can be toggled, when a member
     * dialog appears, and which branch confirm() takes.
     */
    private int pickType;

    @BindView(id = R.id.shc_header)
    private StickyHeadContainer stickyHeadContainer;
    @BindView(id = R.id.item_pick_contact_sticky_header)
    private LinearLayout item_pick_contact_sticky_header;
    @BindView(id = R.id.tv_pick_contact_sticky_header)
    private TextView stickyHeaderTitle;
    @BindView(id = R.id.tv_pick_contact_sticky_more)
    private TextView stickyHeaderMore;

    /**
     * Stores pickType in the arguments bundle under "pickType", which initWidget reads back, so
     * the value survives fragment re-creation.
     */
    public static PickContactFragment newInstance(int pickType) {
        PickContactFragment pickContactFragment = new PickContactFragment();
        Bundle args = new Bundle();
        args.putInt("pickType", pickType);
        pickContactFragment.setArguments(args);
        return pickContactFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A ClassCastException is thrown here if the host is not a PickActivity.
        this.pickActivity = (PickActivity) context;
        mFragment = this;
    }

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pick_contact, null);
    }

    /**
     * Sets up the toolbar, both adapters, both RecyclerViews, the sticky header, the sidebar and
     * the search watcher, then starts the loader, whose result arrives in onLoadFinished.
     */
    @Override
    protected void initWidget(View root) {
        super.initWidget(root);
        pickActivity.setLeftText("取消");
        pickActivity.setTitle("选择联系人");
        pickActivity.setRightText("完成");
        //设置监听
        pickActivity.getRightButton().setOnClickListener(this);
        pickActivity.getLeftButton().setOnClickListener(this);

        //初始化数据
        pickContactPresenter = new PickContactPresenter(this);
        // Must be read before the adapter is built, because PickContactAdapter takes pickType in
        // its constructor.
        pickType = getArguments().getInt("pickType");
        //初始化联系人列表
        pickContactListAdapter = new PickContactAdapter(pickActivity, pickType, new ArrayList<MultiItemEntity>());
        pickContactListAdapter.setOnItemClickListener(this);

        //初始化选中的联系人列表
        selectedContactListAdapter = new SelectedContactListAdapter(new ArrayList<ContactItem>());
        // Shares this fragment as click listener with the contact adapter; onItemClick tells them
        // apart with instanceof.
        selectedContactListAdapter.setOnItemClickListener(this);
        //设置横向,不反转
        rcv_selectedContacts.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        rcv_selectedContacts.setAdapter(selectedContactListAdapter);

        rcv_contacts.setLayoutManager(new LinearLayoutManager(getActivity()));
        rcv_contacts.addItemDecoration(new DividerDecoration(getActivity(), LinearLayoutManager.VERTICAL, DensityUtils.dip2px(getContext(), 0.5f), R.color.divider, false));
        rcv_contacts.setAdapter(pickContactListAdapter);
        pickContactListAdapter.setOnItemChildClickListener(this);
        //初始化悬浮header
        rcv_contacts.addItemDecoration(new StickyItemDecoration(stickyHeadContainer, new int[]{2, 3, 1}));
        //悬浮header滚动回调
        stickyHeadContainer.setDataCallback(new StickyHeadContainer.DataCallback() {
            @Override
            public void onDataChange(final int pos) {
                if (!pickContactListAdapter.getData().isEmpty()) {
                    final MultiItemEntity multiItemEntity = pickContactListAdapter.getData().get(pos);
                    if (multiItemEntity.getItemType() == PickContactAdapter.TYPE_HEADER_ORGANIZE) {
                        item_pick_contact_sticky_header.setVisibility(View.VISIBLE);
                        final OrganizeHeaderItem organizeHeaderItem = (OrganizeHeaderItem) multiItemEntity;
                        stickyHeaderTitle.setText(organizeHeaderItem.title);
                        if (organizeHeaderItem.getSubItems() != null && !organizeHeaderItem.getSubItems().isEmpty()) {
                            stickyHeaderMore.setVisibility(View.VISIBLE);
                            stickyHeaderMore.setCompoundDrawablesWithIntrinsicBounds(organizeHeaderItem.isExpanded() ? R.drawable.up_arrow : R.drawable.down_arrow, 0, 0, 0);
                            // The listener is replaced on every callback and captures this pos, so
                            // the toggle always acts on the header that is currently pinned.
                            stickyHeaderMore.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (organizeHeaderItem.isExpanded()) {
                                        pickContactListAdapter.collapse(pos, false);
                                    } else {
                                        pickContactListAdapter.expand(pos, false);
                                    }
                                }
                            });
                        } else {
                            stickyHeaderMore.setVisibility(View.INVISIBLE);
                        }
                    } else if (multiItemEntity.getItemType() == PickContactAdapter.TYPE_HEADER_WORKGROUP) {
                        item_pick_contact_sticky_header.setVisibility(View.VISIBLE);
                        final WorkGroupHeaderItem workGroupHeaderItem = (WorkGroupHeaderItem) multiItemEntity;
                        stickyHeaderTitle.setText(workGroupHeaderItem.title);
                        if (workGroupHeaderItem.getSubItems() != null && !workGroupHeaderItem.getSubItems().isEmpty()) {
                            stickyHeaderMore.setVisibility(View.VISIBLE);
                            stickyHeaderMore.setCompoundDrawablesWithIntrinsicBounds(workGroupHeaderItem.isExpanded() ? R.drawable.up_arrow : R.drawable.down_arrow, 0, 0, 0);
                            stickyHeaderMore.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (workGroupHeaderItem.isExpanded()) {
                                        pickContactListAdapter.collapse(pos, false);
                                    } else {
                                        pickContactListAdapter.expand(pos, false);
                                    }
                                }
                            });
                        } else {
                            stickyHeaderMore.setVisibility(View.INVISIBLE);
                        }
                    } else if (multiItemEntity.getItemType() == PickContactAdapter.TYPE_HEADER_PERSON) {
                        item_pick_contact_sticky_header.setVisibility(View.VISIBLE);
                        final PersonHeaderItem personHeaderItem = (PersonHeaderItem) multiItemEntity;
                        stickyHeaderTitle.setText(personHeaderItem.title);
                        if (personHeaderItem.getSubItems() != null && !personHeaderItem.getSubItems().isEmpty()) {
                            stickyHeaderMore.setVisibility(View.VISIBLE);
                            stickyHeaderMore.setCompoundDrawablesWithIntrinsicBounds(personHeaderItem.isExpanded() ? R.drawable.up_arrow : R.drawable.down_arrow, 0, 0, 0);
                            stickyHeaderMore.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (personHeaderItem.isExpanded()) {
                                        pickContactListAdapter.collapse(pos, false);
                                    } else {
                                        pickContactListAdapter.expand(pos, false);
                                    }
                                }
                            });
                        } else {
                            stickyHeaderMore.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        item_pick_contact_sticky_header.setVisibility(View.GONE);
                    }
                } else {
                    item_pick_contact_sticky_header.setVisibility(View.GONE);
                }


            }
        });
        sidebar_contacts.setOnTouchingLetterChangedListener(this);
        // Every text change goes to the listener built in getSearchTextChangeListener, which
        // restarts the loader with the new query.
        et_pick_search.addTextChangedListener(new PickSearchTextWatcher(getSearchTextChangeListener()));

        // Loader id 0 with null args, so onCreateLoader passes a null query for the first,
        // unfiltered load; restartLoader later reuses id 0, so each search replaces this loader.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the presenter's pending work once the fragment is destroyed.
        pickContactPresenter.unSubscribe();
    }

    /**
     * Builds one of the two entry rows placed above the contact list: type 1 is the organization
     * entry, and any other value is the work group entry. The type is stored as the view tag, and
     * getHeaderListener reads it back to choose which fragment to open.
     */
    private View getHeaderView(int type, View.OnClickListener listener) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_pick_contact_header, (ViewGroup) rcv_contacts.getParent(), false);
        TextView tv_pick_contact_header_name = view.findViewById(R.id.tv_pick_contact_header_name);
        ImageView iv_pick_contact_header_avatar = view.findViewById(R.id.iv_pick_contact_header_avatar);
        if (type == 1) {
            tv_pick_contact_header_name.setText("部门");
            iv_pick_contact_header_avatar.setImageResource(R.drawable.default_avatar_organize);
        } else {
            tv_pick_contact_header_name.setText("我的群组");
            iv_pick_contact_header_avatar.setImageResource(R.drawable.default_avatar_workgroup);
        }
        view.setTag(type);
        view.setOnClickListener(listener);
        return view;
    }

    private View.OnClickListener getHeaderListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag was boxed from an int in getHeaderView, so this unboxing cast matches;
                // any view without that tag would throw here.
                if ((int) v.getTag() == 1) {
                    // Opens the organization picker in the fl_self_info container and passes on
                    // this fragment's pickType; the work group picker below always gets 0.
                    ActivityUtils.addFragmentToActivity(getFragmentManager(), PickOrganizeFragment.newInstance(pickType), R.id.fl_self_info, true);
                } else {
                    ActivityUtils.addFragmentToActivity(getFragmentManager(), PickWorkGroupFragment.newInstance(0), R.id.fl_self_info, true);
                }
            }
        };
    }

    private SearchTextChangeListener getSearchTextChangeListener() {
        return new SearchTextChangeListener() {
            @Override
            public void onSearchTextChanged(CharSequence s, int start, int before, int count) {
                // An empty query turns search mode off, shows the letter sidebar again and hides
                // the keyboard; any other text hides the sidebar, because letter jumps only make
                // sense on the full list.
                if (TextUtils.isEmpty(s.toString())) {
                    isSearching = false;
                    sidebar_contacts.setVisibility(View.VISIBLE);
                    InputUtils.hideInput(pickActivity);
                } else {
                    isSearching = true;
                    sidebar_contacts.setVisibility(View.GONE);
                }
                // Shows the loading state until onLoadFinished switches it to content or empty.
                multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);

                Bundle bundle = new Bundle();
                bundle.putString("searchContent", s.toString());
                // Restarting with a bundle means onCreateLoader receives the query; an empty
                // string is passed through as an empty query, not as null.
                getLoaderManager().restartLoader(0, bundle, mFragment);
            }
        };
    }

    /**
     * 转义SQL字符串中的单引号
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so that an id can sit inside a single-quoted SQL literal, for
        // example a'b becomes a''b; null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Handles clicks on both lists. In the strip, a click removes that person. In the contact
     * list, a click either toggles a contact or adds a whole group, organization or person to the
     * activity's selection. Both paths end by refreshing the strip width, divider and done-button
     * count.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (adapter instanceof SelectedContactListAdapter) {
            //点击移除选中的
            ContactItem item = selectedContactListAdapter.getItem(position);
            // Looked up before the removal, because the same ContactItem object is used to find
            // the matching row in the contact list; indexOf relies on ContactItem equality.
            int index = pickContactListAdapter.getData().indexOf(item);
            //比人员选中列表中的位置小1
            selectedContactListAdapter.remove(position);
            if (index != -1) {
                // Only unchecked when the person is in the loaded list, which may not hold during
                // a search, but the activity's selection is always updated below.
                pickContactListAdapter.setItemChecked(item.person, false);
                // Offset by the header rows in front of the data items.
                pickContactListAdapter.notifyItemChanged(index + pickContactListAdapter.getHeaderLayoutCount());
            }
            pickActivity.removeSelectedPerson(item.person);
        } else {
            //点击选中或取消的

            if (pickContactListAdapter.getItem(position).getItemType() != 0) {
                if (pickContactListAdapter.getItem(position).getItemType() == PickContactAdapter.TYPE_CONTACT) {
                    //点击人员
                    ContactItem item = (ContactItem) pickContactListAdapter.getItem(position);
                    // Contacts already in the source list are locked, except in
                    // CONTACT_MODIFY_COLLECTION mode, where taking one out is how it gets removed
                    // from the collection.
                    if (!pickActivity.getSourcePersons().contains(item.person) || pickType == Constant.pickType.CONTACT_MODIFY_COLLECTION) {
                        Person person = item.person;
                        //判断联系人列表中是否选中了
                        if (pickContactListAdapter.isItemChecked(Integer.valueOf(person.getId()))) {
                            //已选中,就取消
                            pickContactListAdapter.setItemChecked(person, false);
                            //已选中列表中将这一项删除
                            int selectedContactsPos = selectedContactListAdapter.getData().indexOf(item);
                            if (selectedContactsPos != -1) {
                                selectedContactListAdapter.remove(selectedContactsPos);
                            }
                            pickActivity.removeSelectedPerson(person);
                        } else {
                            //未选中,就选中
                            pickContactListAdapter.setItemChecked(person, true);
                            selectedContactListAdapter.addData(item);
                            pickActivity.addSelectedPerson(person);
                        }
                        // Adapter positions count the header rows, so the header count is added to
                        // the data position to refresh the right row.
                        pickContactListAdapter.notifyItemChanged(position + pickContactListAdapter.getHeaderLayoutCount());
                    }
                } else {
                    if (pickContactListAdapter.getItem(position).getItemType() == PickContactAdapter.TYPE_PERSON) {
                        //点击的是微信id
                        Person item = (Person) pickContactListAdapter.getItem(position);
                        // In CONTACT_ADD_WORKGROUP_PERSON mode, picking someone already in the
                        // source list only shows a notice; in every other case the person is added
                        // to the activity's selection, but not to the strip.
                        if (pickActivity.getSourcePersons().contains(item) && pickType == Constant.pickType.CONTACT_ADD_WORKGROUP_PERSON) {
                            //点击的是微信id且联系人已经存在,不能选择
                            new MaterialDialog.Builder(pickActivity)
                                    .content("该成员已在该群组中")
                                    .canceledOnTouchOutside(false)
                                    .positiveText("确定")
                                    .positiveColorRes(R.color.active)
                                    .build().show();
                        } else {
                            //点击的是微信id,选择
                            pickActivity.addSelectedPerson(item);
                        }
                    } else if (pickContactListAdapter.getItem(position).getItemType() == PickContactAdapter.TYPE_WORKGROUP) {
                        WorkGroup item = (WorkGroup) pickContactListAdapter.getItem(position);
                        KJDB globalDB = DBManager.getInstance();
                        String id = escapeSql(item.getId());
                        // Adds every member of the group found through the relation table, leaving
                        // out deleted relations and deleted or invisible persons, ordered by id.
                        List<Person> personList = globalDB.findAllByWhere(Person.class, " id in (select userId from relation where groupId ='" + id + "' and deleted<>'1' ) and deleted<>'1' and visible<>'0' order by id");
                        pickActivity.addSelectedPersons(personList);
                    } else if (pickContactListAdapter.getItem(position).getItemType() == PickContactAdapter.TYPE_ORGANIZE) {
                        Organize organize = (Organize) pickContactListAdapter.getItem(position);
                        // Builds a quoted, comma-separated id list from the child organizations,
                        // e.g. ids 7 and 9 give '7','9', and drops the trailing comma. When there
                        // are no children, ids stays empty and no query runs.
                        List<Organize> allChildrenOrganize = SQLs.getAllChildrenOrganize(organize.getId());
                        String ids = "";
                        for (Organize o : allChildrenOrganize) {
                            ids = ids + "'" + escapeSql(o.getId()) + "',";
                        }
                        if (!TextUtils.isEmpty(ids) && !TextUtils.isEmpty(ids.substring(0, ids.length() - 1))) {
                            ids = ids.substring(0, ids.length() - 1);
                            KJDB globalDB = DBManager.getInstance();

                            List<Person> personList = globalDB.findAllByWhere(Person.class, " id in (select userId from relation where groupId in (" + ids + ") and deleted<>'1' ) and deleted<>'1' and visible<>'0' order by id");
                            pickActivity.addSelectedPersons(personList);
                        }
                    }
                    // Clearing the search box sends an empty query through the search listener,
                    // which reloads the full list; onLoadFinished then calls selectPersons, and
                    // that is how group-added persons reach the strip.
                    et_pick_search.setText(null);
                }
            }
        }
        updateSelectedContactsView();
    }

    /**
     * Brings the strip, the divider and the done-button label in line with the strip adapter's
     * data; each selection change ends by calling it.
     */
    private void updateSelectedContactsView() {
        //判断已选中列表是否为空,决定是否显示分割线
        if (selectedContactListAdapter.getData().isEmpty()) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }

        //调整已选联系人列表的长度,如果全部铺开超出能显示的,就显示到屏幕宽度的位置,然后滚动
        //获取布局参数
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rcv_selectedContacts.getLayoutParams();
        // Uses integer division to count how many 64dp avatars fit across the screen, minus two.
        // For example, on a 1080px screen at 3x density, 64dp is 192px, 1080/192 is 5 and 5-2 is
        // 3, so more than 3 selections fix the width at 1080-384=696px and the strip scrolls;
        // otherwise it wraps its content.
        if (DensityUtils.getScreenW(getContext()) / DensityUtils.dip2px(getContext(), 64) - 2 < selectedContactListAdapter.getData().size()) {
            //如果超过能显示的头像数,设置宽度(屏幕宽度-两个头像)
            layoutParams.width = DensityUtils.getScreenW(getContext()) - (DensityUtils.dip2px(getContext(), 64)) * 2;
        } else {
            //不超过,加载全部头像
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        rcv_selectedContacts.setLayoutParams(layoutParams);

        //滚动到已选联系人列表末尾
        rcv_selectedContacts.post(new Runnable() {
            @Override
            public void run() {
                if (selectedContactListAdapter.getData().size() < 50) {
                    rcv_selectedContacts.smoothScrollToPosition(selectedContactListAdapter.getData().size());
                }
            }
        });

        if (selectedContactListAdapter.getItemCount() > 0) {
            // Shows the count in the label, e.g. three selections give "完成(3)".
            pickActivity.setRightText("完成" + "(" + selectedContactListAdapter.getItemCount() + ")");
        } else {
            pickActivity.setRightText("完成");
        }
    }

    @Override
    public Loader<List<MultiItemEntity>> onCreateLoader(int id, Bundle args) {
        // Null args come only from the first initLoader call; searches always pass a bundle.
        String searchContent = (args == null ? null : args.getString("searchContent"));
        return new PickContactLoader(getActivity(), searchContent);
    }

    /**
     * Swaps in the loaded rows, then sets content or empty state. Outside search, it also adds the
     * organization and work group entry rows and reapplies the activity's selection, so persons
     * picked elsewhere show up checked and in the strip.
     */
    @Override
    public void onLoadFinished(Loader<List<MultiItemEntity>> loader, List<MultiItemEntity> data) {
        if (isSearching) {
            pickContactListAdapter.removeAllHeaderView();
        } else {
            pickContactListAdapter.addHeaderView(getHeaderView(1, getHeaderListener()));
            pickContactListAdapter.addHeaderView(getHeaderView(2, getHeaderListener()));
        }
        pickContactListAdapter.setNewData(data);

        // getItemCount includes header rows, so outside search the content state is shown even
        // when no contacts were loaded.
        if (pickContactListAdapter.getItemCount() > 0) {
            multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
        } else {
            item_pick_contact_sticky_header.setVisibility(View.GONE);
            multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
        }
        if (!isSearching) {
            selectPersons();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<MultiItemEntity>> loader) {

    }

    /**
     * 根据已经选中的人员更新
     */
    private void selectPersons() {
        List<Person> selectedPersons = pickActivity.getSelectedPersons();
        for (Person person : selectedPersons) {
            ContactItem contactItem = new ContactItem(person);
            if (!selectedContactListAdapter.getData().contains(contactItem)) {
                selectedContactListAdapter.addData(contactItem);
            }
            int index = pickContactListAdapter.getData().indexOf(contactItem);
            if (index != -1) {
                //在联系人列表中选中对应联系人
                pickContactListAdapter.setItemChecked(person, true);
                pickContactListAdapter.notifyItemChanged(index + 1);
            }
        }
        updateSelectedContactsView();
    }

    @Override
    public void onTouchingLetterChanged(String letter) {
        if (TextUtils.equals("#", letter)) {
            ((LinearLayoutManager) rcv_contacts.getLayoutManager()).scrollToPositionWithOffset(pickContactListAdapter.getItemCount() - 1, 0);
        } else if (TextUtils.equals("↑", letter)) {
            ((LinearLayoutManager) rcv_contacts.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        } else {
            int position = pickContactListAdapter.getPositionForSection(letter);
            ((LinearLayoutManager) rcv_contacts.getLayoutManager()).scrollToPositionWithOffset(position + 1, 0);
        }
    }

    @Override
    public void showToast(final String content) {
        // Posted to the UI thread so the toast can be requested from any thread.
        pickActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(pickActivity, content, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void showProgressDialog(String content) {
        pickActivity.showProgressDialog(content);
    }

    @Override
    public void hideProgressDialog() {
        pickActivity.hideProgressDialog();
    }

    @Override
    public void addConversation(Conversation conversation) {
        // A null conversation is ignored; otherwise it is handed to the activity's selected
        // conversations.
        if (conversation != null) {
            pickActivity.addSelectedConversation(conversation);
        }
    }

    @Override
    public void back() {
        // Clears the activity's selected work groups and persons before going back, the same as
        // the left toolbar button, so that no half-made selection is left behind.
        pickActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pickActivity.clearSelectedWorkGroups4PickContact();
                pickActivity.clearSelectedPerson();
                pickActivity.onBackPressed();
            }
        });
    }

    @Override
    public void finish() {
        // Returns RESULT_OK with no data Intent, unlike confirm(), which attaches
        // selectedPersonIds.
        pickActivity.setResult(Activity.RESULT_OK);
        pickActivity.finish();
    }

    /**
     * Handles the arrow inside a list header row. It collapses the header when expanded and
     * expands it when not; expanding an organize or workgroup header also scrolls it to the top,
     * while person headers stay where they are.
     */
    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        switch (view.getId()) {
            case R.id.tv_pick_contact_sticky_more: {
                final MultiItemEntity multiItemEntity = pickContactListAdapter.getData().get(position);
                if (multiItemEntity.getItemType() == PickContactAdapter.TYPE_HEADER_ORGANIZE) {
                    final OrganizeHeaderItem organizeHeaderItem = (OrganizeHeaderItem) multiItemEntity;
                    if (organizeHeaderItem.isExpanded()) {
                        pickContactListAdapter.collapse(position, false);
                    } else {
                        pickContactListAdapter.expand(position, false);
                        ((LinearLayoutManager) rcv_contacts.getLayoutManager()).scrollToPositionWithOffset(position, 0);
                    }
                } else if (multiItemEntity.getItemType() == PickContactAdapter.TYPE_HEADER_WORKGROUP) {
                    final WorkGroupHeaderItem workGroupHeaderItem = (WorkGroupHeaderItem) multiItemEntity;
                    if (workGroupHeaderItem.isExpanded()) {
                        pickContactListAdapter.collapse(position, false);
                    } else {
                        pickContactListAdapter.expand(position, false);
                        ((LinearLayoutManager) rcv_contacts.getLayoutManager()).scrollToPositionWithOffset(position, 0);

                    }
                } else if (multiItemEntity.getItemType() == PickContactAdapter.TYPE_HEADER_PERSON) {
                    final PersonHeaderItem personHeaderItem = (PersonHeaderItem) multiItemEntity;
                    if (personHeaderItem.isExpanded()) {
                        pickContactListAdapter.collapse(position, false);
                    } else {
                        pickContactListAdapter.expand(position, false);
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The left button drops the selection and goes back. The right button gathers the mobile
        // numbers of selected persons whose hasInstalled is "0", each with a leading comma, so A
        // and B give ",A,B". With no such persons it confirms at once; otherwise it shows the
        // install hint first.
        switch (v.getId()) {
            case R.id.toolbar_left:
                pickActivity.clearSelectedWorkGroups4PickContact();
                pickActivity.clearSelectedPerson();
                pickActivity.onBackPressed();
                break;
            case R.id.toolbar_right:
                //完成
                StringBuffer phones = new StringBuffer();
                for (Person person : pickActivity.getSelectedPersons()) {
                    if (TextUtils.equals("0", person.getHasInstalled())) {
                        phones.append(',');
                        phones.append(person.getMobilePhone());
                    }
                }
                if (TextUtils.isEmpty(phones.toString())) {
                    confirm();
                } else {
                    showInstallHint(phones.toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 显示安装提示
     */
    public void showInstallHint(final String phones) {
        String message = SQLs.getGlobalSettingValueByName("notInstalledMsg");
        new MaterialDialog.Builder(getActivity())
                .content(message)
                .canceledOnTouchOutside(false)
                .negativeText(R.string.cancel)
                .negativeColorRes(R.color.active)
                .positiveText(R.string.confirm)
                .positiveColorRes(R.color.active)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        //发送短信
                        String msg = SQLs.getGlobalSettingValueByName("installInvitationMsg");
                        if (!TextUtils.isEmpty(msg)) {
                            // substring(1) drops the leading comma built in onClick, so ",A,B"
                            // becomes "A,B"; "{姓名}" in the template is replaced with the cached
                            // userName. No SMS is sent when the template is empty.
                            ActivityUtil.sendSms(getActivity(), phones.substring(1), msg.replace("{姓名}", Cache.getConstant(getActivity(), "userName")), 101);
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        confirm();
                    }
                })
                .build()
                .show();

    }

    /**
     * Finishes according to pickType. Work group and web modes return the selected ids as an
     * activity result and need at least one person. Collection editing sends the difference to the
     * presenter. Share and relay modes open one conversation for a single person or a group for
     * several, and go back when nothing is selected.
     */
    private void confirm() {
        //判断从哪启动
        if (pickType == Constant.pickType.CONTACT_ADD_WORKGROUP
                || pickType == Constant.pickType.CONTACT_ADD_WORKGROUP_PERSON
                || pickType == Constant.pickType.CONTACT_FOR_WEB_JSBRIDGE
                || pickType == Constant.pickType.CONTACT_FOR_WEB) {
            if (pickActivity.getSelectedPersons().isEmpty()) {
                showToast("请选择联系人");
            } else {
                Intent data = new Intent();
                data.putExtra("selectedPersonIds", pickActivity.getSelectedPersonIds());
                pickActivity.setResult(Activity.RESULT_OK, data);
                pickActivity.finish();
            }
        } else if (pickType == Constant.pickType.CONTACT_MODIFY_COLLECTION) {
            // needDelete is the original persons that are no longer selected; the selection then
            // has the original persons removed, leaving only the new ones. For example, source
            // {A,B} and selected {B,C} give delete {A} and add {C}; if both are empty, nothing
            // changed, so it just goes back.
            List<Person> needDelete = new ArrayList<>();
            needDelete.addAll(pickActivity.getSourcePersons());
            needDelete.removeAll(pickActivity.getSelectedPersons());
            pickActivity.getSelectedPersons().removeAll(pickActivity.getSourcePersons());
            if (needDelete.isEmpty() && pickActivity.getSelectedPersons().isEmpty()) {
                pickActivity.onBackPressed();
            } else {
                pickContactPresenter.modifyCollections(needDelete, pickActivity.getSelectedPersons());
            }
        } else if (pickType == Constant.pickType.CONVERSATION_SHARE_QRCODE
                || pickType == Constant.pickType.CONVERSATION_RELAY_MESSAGE
                || pickType == Constant.pickType.CONVERSATION_SHARE_URL
                || pickType == Constant.pickType.CONVERSATION_SHARE_NETDISK_FILE
                || pickType == Constant.pickType.CONVERSATION_SHARE_APP) {
            if (pickActivity.getSelectedPersons().isEmpty()) {
                pickActivity.onBackPressed();
            } else if (pickActivity.getSelectedPersons().size() == 1) {
                String userId = pickActivity.getSelectedPersons().get(0).getId();
                pickContactPresenter.addConversation(userId);
            } else {
                pickContactPresenter.addWorkGroup(pickActivity.getSelectedPersons());
            }

        }
    }
}
