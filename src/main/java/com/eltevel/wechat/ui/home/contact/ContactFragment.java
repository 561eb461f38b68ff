/*
 * Shows the contact home screen: a search bar, a sectioned contact list and a letter sidebar. The
 * list is built by ContactLoader through the LoaderManager, and onLoadFinished swaps the adapter
 * data, sets the state view and rebuilds the footer. Row taps go through a ContactClickListener
 * that opens the screen for the tapped row's type. Screens started with request code 101 trigger a
 * reload when they return, and becoming visible again also reloads once a first result has
 * arrived.
 */
package com.eltevel.wechat.ui.home.contact;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseFragment;
import com.eltevel.wechat.ui.PersonInfoActivity;
import com.eltevel.wechat.ui.organize.OrganizeListActivity;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.ui.search.SearchActivity;
import com.eltevel.wechat.ui.workgroup.WorkGroupListActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.widget.LetterSortSideBar;
import com.kennyc.view.MultiStateView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Map<String, Object>>, BaseQuickAdapter.OnItemClickListener, LetterSortSideBar.OnTouchingLetterChangedListener {

    @BindView(id = R.id.multiStateView)
    private MultiStateView multiStateView;
    @BindView(id = R.id.rl_search_query)
    private RelativeLayout rlSearchQuery;
    @BindView(id = R.id.rcv_contacts)
    private RecyclerView rcv_contacts;
    private ContactAdapter contactsAdapter;
    @BindView(id = R.id.sidebar_contacts)
    private LetterSortSideBar sidebar_contacts;

    /**
     * Extra key for the bundle passed to WorkGroupListActivity.
     */
    private final String GROUP_TYPE = "groupType";
    private ContactClickListener contactClickListener;
    /**
     * Set after the first onLoadFinished. Until then, visibility changes don't restart the loader,
     * which leaves the first load to initLoader in initData.
     */
    public boolean hasLoaded = false;

    public static ContactFragment newInstance() {
        return new ContactFragment();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // restartLoader discards the previous result and queries again, so each return to this
        // page rereads the contacts.
        if (getUserVisibleHint() && hasLoaded) {
            updateData();
        }
    }

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact, container, false);
    }

    @Override
    protected void initData() {
        super.initData();
        // The adapter starts with an empty list, and rows arrive through setNewData in
        // onLoadFinished.
        contactsAdapter = new ContactAdapter(R.layout.item_contact_header, new ArrayList<ContactSection>());
        contactsAdapter.setOnItemClickListener(this);
        contactClickListener = getContactClickListener();
        // Loader id 0 is the only loader here, and updateData restarts the same id.
        getLoaderManager().initLoader(0, null, this);
    }

    public void updateData() {
        // Unlike initLoader, restartLoader drops any kept result, so this reruns
        // ContactLoader.getData.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void initWidget(View root) {
        super.initWidget(root);
        rcv_contacts.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Divider 0.5dp thick, converted to pixels for the screen density.
        rcv_contacts.addItemDecoration(new DividerDecoration(getActivity(), 1, DensityUtils.dip2px(getContext(), 0.5f), R.color.divider, false));
        rcv_contacts.setAdapter(contactsAdapter);
        sidebar_contacts.setOnTouchingLetterChangedListener(this);

        rlSearchQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("searchType", Constant.searchType.ALL);
                ActivityUtil.showActivity(getActivity(), SearchActivity.class, bundle);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Both PersonInfoActivity and OrganizeListActivity are started with 101, and returning
            // from either reloads the list whatever the result code.
            case 101:
                updateData();
                break;
        }
    }

    @Override
    public Loader<Map<String, Object>> onCreateLoader(int id, Bundle args) {
        return new ContactLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Map<String, Object>> loader, Map<String, Object> data) {
        // The casts must match what ContactLoader.getData puts in the map: a List of
        // ContactSection under receiverList and an Integer under personCount.
        if (!data.isEmpty()) {
            List<ContactSection> receiverList = (List<ContactSection>) data.get("receiverList");
            contactsAdapter.setNewData(receiverList);
            multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
            int personCount = (int) data.get("personCount");
            // Existing footers are removed first so repeated loads don't stack one footer per
            // load.
            contactsAdapter.removeAllFooterView();
            LinearLayout footView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_contact_footer, null);
            // With no collected persons, the count text is left as the footer layout defines it.
            if (personCount > 0) {
                TextView tvPersonCount = (TextView) footView.findViewById(R.id.tv_contacts_personCount);
                tvPersonCount.setText(personCount + "位常用联系人");
            }
            contactsAdapter.addFooterView(footView);
        } else {
            multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
        }

        hasLoaded = true;
    }

    @Override
    public void onLoaderReset(Loader<Map<String, Object>> loader) {
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        ContactSection contactSection = contactsAdapter.getItem(position);
        if (contactSection != null && !contactSection.isHeader) {
            // Types 0 to 2 are the three organization rows, and all of them open the department
            // list for their organize id.
            if (contactSection.getItemType() < Contact.TYPE_WORK_GROUP) {
                contactClickListener.onClickOrganize(contactSection.t.organize.getId());
            } else if (contactSection.getItemType() == Contact.TYPE_WORK_GROUP) {
                contactClickListener.onClickMyWorkGroup();
            } else if (contactSection.getItemType() == Contact.TYPE_COMMON_SERVICE) {
                contactClickListener.onClickCommonPhone();
            } else if (contactSection.getItemType() == Contact.TYPE_FREQUENT_PERSON) {
                contactClickListener.onClickCommonPerson();
            } else if (contactSection.getItemType() == Contact.TYPE_PERSON) {
                contactClickListener.onClickPerson(contactSection.t.person.getId());
            }
        }
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        // '#' scrolls to the last adapter position, after the '#' group that the loader appends at
        // the end. '↑' goes to the top, and any other letter scrolls to its matching header.
        if (TextUtils.equals("#", s)) {
            ((LinearLayoutManager) rcv_contacts.getLayoutManager()).scrollToPositionWithOffset(contactsAdapter.getItemCount() - 1, 0);
        } else if (TextUtils.equals("↑", s)) {
            ((LinearLayoutManager) rcv_contacts.getLayoutManager()).scrollToPositionWithOffset(0, 0);
        } else {
            // Headers are matched by exact text, so s must equal the header text ContactLoader
            // builds from a name's first spelling.
            int position = contactsAdapter.getPositionForSection(s);
            ((LinearLayoutManager) rcv_contacts.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }
    }

    /**
     * Each callback builds the extras its target screen reads. The person and organization screens
     * use request code 101, so onActivityResult reloads the list after them.
     */
    private ContactClickListener getContactClickListener() {
        return new ContactClickListener() {
            @Override
            public void onClickPerson(String personId) {
                Bundle bundle = new Bundle();
                bundle.putString("personId", personId);
                Intent intent = new Intent();
                intent.setClass(getActivity(), PersonInfoActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, 101);
            }

            @Override
            public void onClickOrganize(String organizeId) {
                Bundle bundle = new Bundle();
                bundle.putString("organizeId", organizeId);
                Intent intent = new Intent();
                intent.setClass(getActivity(), OrganizeListActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, 101);
            }

            @Override
            public void onClickMyWorkGroup() {
                Bundle bundle = new Bundle();
                bundle.putString(GROUP_TYPE, "workGroup");
                ActivityUtil.showActivity(getActivity(), WorkGroupListActivity.class, bundle);
            }

            @Override
            public void onClickCommonPhone() {
                // Opens the public service phone page through ARouter's /app/openUrl route,
                // passing the page address as the rootUrl extra.
                ARouter.getInstance().build("/app/openUrl").withString("rootUrl", "https://contacts.example/api/content/yellowPages").navigation();
            }

            @Override
            public void onClickCommonPerson() {
                Bundle bundle = new Bundle();
                // CONTACT_MODIFY_COLLECTION is passed both as the pickType extra and to
                // showActivity, which opens PickActivity in that pick mode.
                bundle.putInt("pickType", Constant.pickType.CONTACT_MODIFY_COLLECTION);
                ActivityUtil.showActivity(getActivity(), PickActivity.class, Constant.pickType.CONTACT_MODIFY_COLLECTION, bundle);
            }
        };
    }

    /**
     * One method per clickable row kind, dispatched by onItemClick from the row's Contact type.
     */
    interface ContactClickListener {
        void onClickPerson(String personId);

        void onClickOrganize(String organizeId);

        void onClickMyWorkGroup();

        void onClickCommonPhone();

        void onClickCommonPerson();
    }
}
