/*
 * Lets the user pick conversations from the recent list, or from a title search, and then either
 * returns them to the calling activity as a result or sends shared app content to them.
 * PickConversationLoader supplies the list and is restarted with the search text on every edit,
 * and onLoadFinished refills the list and re-applies the selection. The selection is kept in three
 * places that onItemClick keeps in step: the list adapter's checked ids, the horizontal strip of
 * selected conversations, and PickActivity's list, which other pick fragments also read and write.
 * The toolbar's right button confirms through a dialog whose action depends on pickType.
 */
package com.eltevel.wechat.ui.pick.conversation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.utils.ActivityUtils;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.common.utils.InputUtils;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseFragment;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.service.MessageSendService;
import com.eltevel.wechat.ui.home.HomeActivity;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.ui.pick.contact.PickContactFragment;
import com.eltevel.wechat.ui.pick.search.PickSearchTextWatcher;
import com.eltevel.wechat.ui.pick.search.SearchTextChangeListener;
import com.eltevel.wechat.ui.pick.workgroup.PickWorkGroupFragment;
import com.eltevel.wechat.utils.ActivityUtil;
import com.kennyc.view.MultiStateView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the loader callbacks for the conversation list, as the item-click listener for both
 * adapters (told apart by adapter type), and as the click listener for both toolbar buttons (told
 * apart by view id).
 */
public class PickConversationFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Conversation>>,
        BaseQuickAdapter.OnItemClickListener, View.OnClickListener {

    /**
     * pickType goes into the arguments so it survives fragment re-creation; initWidget reads it
     * back, and it decides what confirming the selection does.
     */
    public static PickConversationFragment newInstance(int pickType) {
        PickConversationFragment fragment = new PickConversationFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pickType", pickType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @BindView(id = R.id.et_pick_search)
    private EditText et_pick_search;
    @BindView(id = R.id.rcv_selectedConversations)
    private RecyclerView rcv_selectedConversations;
    @BindView(id = R.id.rcv_recentConversations)
    private RecyclerView rcv_recentConversations;
    @BindView(id = R.id.multiStateView)
    private MultiStateView multiStateView;
    @BindView(id = R.id.divider)
    private View divider;

    private PickConversationListAdapter pickConversationListAdapter;
    private SelectedConversationListAdapter selectedConversationListAdapter;
    private PickActivity pickActivity;
    /**
     * Holds this fragment so the anonymous search listener can pass it to restartLoader as the
     * callbacks.
     */
    private PickConversationFragment mFragment;
    private int pickType;
    /**
     * True while the search box is non-empty. It decides whether header rows are shown and so
     * whether adapter positions are one ahead of data indexes.
     */
    private boolean isSearching = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a PickActivity, or the cast throws ClassCastException; the toolbar,
        // title and shared selection all go through it.
        this.pickActivity = (PickActivity) context;
        this.mFragment = this;
    }

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pick_conversation, null);
    }

    @Override
    protected void initWidget(View view) {
        super.initWidget(view);
        pickActivity.setLeftText("取消");
        pickActivity.setTitle("选择会话");
        pickActivity.setRightText("完成");
        pickActivity.getRightButton().setOnClickListener(this);
        pickActivity.getLeftButton().setOnClickListener(this);
        pickType = getArguments().getInt("pickType");
        pickConversationListAdapter = new PickConversationListAdapter(new ArrayList<Conversation>());
        pickConversationListAdapter.setOnItemClickListener(this);
        selectedConversationListAdapter = new SelectedConversationListAdapter(new ArrayList<Conversation>());
        selectedConversationListAdapter.setOnItemClickListener(this);
        rcv_selectedConversations.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false));
        rcv_selectedConversations.setAdapter(selectedConversationListAdapter);
        rcv_recentConversations.setLayoutManager(new LinearLayoutManager(getActivity()));
        rcv_recentConversations.addItemDecoration(new DividerDecoration(getActivity(), 1,
                DensityUtils.dip2px(getContext(), 0.5f), R.color.divider, false));
        rcv_recentConversations.setAdapter(pickConversationListAdapter);
        et_pick_search.addTextChangedListener(new PickSearchTextWatcher(getSearchTextChangeListener()));
        // No arguments are passed here, so onCreateLoader gets a null search and the first load
        // shows recent conversations.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Type 1 gives the "new chat" row and any other type gives the "my groups" row. The type is
     * stored as the view tag so one listener can tell the rows apart.
     */
    private View getHeaderView(int type, View.OnClickListener listener) {
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.item_pick_conversation_header,
                (ViewGroup) rcv_recentConversations.getParent(), false);
        TextView tv = (TextView) headerView.findViewById(R.id.tv_pick_conversation_header);
        if (type == 1) {
            tv.setText("创建新的聊天");
        } else {
            tv.setText("我的群组");
        }
        headerView.setTag(type);
        headerView.setOnClickListener(listener);
        return headerView;
    }

    private View.OnClickListener getHeaderListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag 1 opens the contact picker with this fragment's pickType; any other tag
                // opens the work group picker with argument 1. Both are placed in the fl_self_info
                // container.
                if ((int) v.getTag() == 1) {
                    ActivityUtils.addFragmentToActivity(getFragmentManager(),
                            PickContactFragment.newInstance(pickType), R.id.fl_self_info, true);
                } else {
                    ActivityUtils.addFragmentToActivity(getFragmentManager(),
                            PickWorkGroupFragment.newInstance(1), R.id.fl_self_info, true);
                }
            }
        };
    }

    private SearchTextChangeListener getSearchTextChangeListener() {
        return new SearchTextChangeListener() {
            @Override
            public void onSearchTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the text ends search mode and hides the keyboard. Every change,
                // clearing included, restarts the loader with the current text, so clearing brings
                // back the recent list. The loading state stays until onLoadFinished.
                if (TextUtils.isEmpty(s.toString())) {
                    isSearching = false;
                    InputUtils.hideInput(pickActivity);
                } else {
                    isSearching = true;
                }
                multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
                Bundle bundle = new Bundle();
                bundle.putString("searchContent", s.toString());
                getLoaderManager().restartLoader(0, bundle, mFragment);
            }
        };
    }

    @Override
    public Loader<List<Conversation>> onCreateLoader(int i, Bundle bundle) {
        // A null bundle, from the initial load, gives a null search, which the loader treats as
        // "recent conversations".
        String searchContent = (bundle == null) ? null : bundle.getString("searchContent");
        return new PickConversationLoader(getActivity(), searchContent);
    }

    @Override
    public void onLoadFinished(Loader<List<Conversation>> loader, List<Conversation> conversations) {
        // During a search all headers are removed, so data rows start at adapter position 0.
        // Otherwise the two tappable headers and the contact header are added ahead of the data.
        if (isSearching) {
            pickConversationListAdapter.removeAllHeaderView();
        } else {
            pickConversationListAdapter.addHeaderView(getHeaderView(1, getHeaderListener()));
            pickConversationListAdapter.addHeaderView(getHeaderView(2, getHeaderListener()));
            pickConversationListAdapter.addHeaderView(LayoutInflater.from(getContext())
                    .inflate(R.layout.item_contact_header, null), 3);
        }
        pickConversationListAdapter.setNewData(conversations);
        // getItemCount also counts the header rows, so outside a search the content state shows
        // even when no conversation matched.
        if (pickConversationListAdapter.getItemCount() > 0) {
            multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
        } else {
            multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
        }
        // Conversations selected elsewhere, such as in the contact picker, exist only in
        // PickActivity's list; this copies them into the strip and the checkboxes after each load.
        selectedConversations();
    }

    @Override
    public void onLoaderReset(Loader<List<Conversation>> loader) {
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // A tap on a chip in the strip removes it and, if that conversation is in the current
        // list, unchecks its row and redraws it. The redraw is one position later when the header
        // row is present.
        if (adapter instanceof SelectedConversationListAdapter) {
            Conversation conversation = selectedConversationListAdapter.getItem(position);
            int conversationIndex = pickConversationListAdapter.getData().indexOf(conversation);
            selectedConversationListAdapter.remove(position);
            if (conversationIndex != -1) {
                pickConversationListAdapter.setItemChecked(Integer.valueOf(conversation.getId()), false);
                pickConversationListAdapter.notifyItemChanged(conversationIndex + (isSearching ? 0 : 1));
            }
            pickActivity.removeSelectedConversation(conversation);
        } else {
            // A tap on a list row toggles it. Checked rows are removed from the strip and the
            // activity; unchecked rows are checked and appended to both. Position here is a data
            // index, so getItem needs no header offset.
            Conversation conversation = pickConversationListAdapter.getItem(position);
            if (pickConversationListAdapter.isItemChecked(Integer.valueOf(conversation.getId()))) {
                pickConversationListAdapter.setItemChecked(Integer.valueOf(conversation.getId()), false);
                int index = selectedConversationListAdapter.getData().indexOf(conversation);
                if (index != -1) {
                    selectedConversationListAdapter.remove(index);
                }
                pickActivity.removeSelectedConversation(pickConversationListAdapter.getItem(position));
            } else {
                pickConversationListAdapter.setItemChecked(Integer.valueOf(conversation.getId()), true);
                selectedConversationListAdapter.addData(conversation);
                pickActivity.addSelectedConversation(conversation);
            }
            // After a pick made during a search, clearing the text fires the watcher, which ends
            // search mode and reloads the recent list. Outside a search only the tapped row is
            // redrawn, at position + 1 past the header row.
            if (isSearching) {
                et_pick_search.setText(null);
            } else {
                pickConversationListAdapter.notifyItemChanged(position + 1);
            }
        }
        updateSelectedConversationsView();
    }

    /**
     * Adds each activity-held conversation that the strip does not yet contain (matched with
     * contains), then checks its row if it is in the loaded list and redraws it at index + 1.
     */
    private void selectedConversations() {
        for (Conversation conversation : pickActivity.getSelectedConversations()) {
            if (!selectedConversationListAdapter.getData().contains(conversation)) {
                selectedConversationListAdapter.addData(conversation);
            }
            int index = pickConversationListAdapter.getData().indexOf(conversation);
            if (index != -1) {
                pickConversationListAdapter.setItemChecked(Integer.valueOf(conversation.getId()), true);
                pickConversationListAdapter.notifyItemChanged(index + 1);
            }
        }
        updateSelectedConversationsView();
    }

    /**
     * The divider shows only while something is selected. The strip is capped once it holds more
     * chips than fit, taken as screen width / 64dp - 2. For example, on a 1080px screen where 64dp
     * is 192px, that is 1080 / 192 = 5 (integer division) - 2 = 3, so with 4 chips the width
     * becomes 1080 - 384 = 696px and the strip scrolls; with 3 or fewer it wraps its content.
     */
    private void updateSelectedConversationsView() {
        if (selectedConversationListAdapter.getData().isEmpty()) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                rcv_selectedConversations.getLayoutParams();
        if (DensityUtils.getScreenW(getContext()) / DensityUtils.dip2px(getContext(), 64) - 2 <
                selectedConversationListAdapter.getData().size()) {
            layoutParams.width = DensityUtils.getScreenW(getContext()) - DensityUtils.dip2px(getContext(), 64) * 2;
        } else {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        rcv_selectedConversations.setLayoutParams(layoutParams);
        // Posted so the scroll runs after the new layout params take effect; it is skipped once 50
        // or more are selected.
        rcv_selectedConversations.post(new Runnable() {
            @Override
            public void run() {
                if (selectedConversationListAdapter.getData().size() < 50) {
                    rcv_selectedConversations.smoothScrollToPosition(selectedConversationListAdapter.getData().size());
                }
            }
        });
        // The right button shows the count, for example "完成(3)" with three selected.
        if (selectedConversationListAdapter.getItemCount() > 0) {
            pickActivity.setRightText("完成(" + selectedConversationListAdapter.getItemCount() + ")");
        } else {
            pickActivity.setRightText("完成");
        }
    }

    @Override
    public void onClick(View v) {
        // Left cancels by going back. Right opens the confirm dialog only when at least one
        // conversation is selected; with none it does nothing.
        switch (v.getId()) {
            case R.id.toolbar_left:
                pickActivity.onBackPressed();
                break;
            case R.id.toolbar_right:
                if (pickActivity.getSelectedConversations().size() > 0) {
                    MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                            .title("确定发送给：")
                            .content(getSelectedConversationName(pickActivity.getSelectedConversations()) + "?")
                            .canceledOnTouchOutside(false)
                            .negativeText(R.string.cancel)
                            .negativeColorRes(R.color.active)
                            .positiveText(R.string.confirm)
                            .positiveColorRes(R.color.active)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // These types, 108 included, hand the selection back to the
                                    // caller under "selectedConversations" and finish.
                                    // CONVERSATION_SHARE_APP sends directly. Any other type does
                                    // nothing on confirm.
                                    if (pickType == Constant.pickType.CONVERSATION_SHARE_QRCODE
                                            || pickType == Constant.pickType.CONVERSATION_SHARE_URL
                                            || pickType == Constant.pickType.CONVERSATION_RELAY_MESSAGE
                                            || pickType == 108
                                            || pickType == Constant.pickType.CONVERSATION_SHARE_NETDISK_FILE) {
                                        Intent intent = new Intent();
                                        // The cast needs getSelectedConversations to return an
                                        // ArrayList whose elements are Parcelable, or it throws
                                        // ClassCastException.
                                        intent.putParcelableArrayListExtra("selectedConversations",
                                                (ArrayList<? extends Parcelable>) pickActivity.getSelectedConversations());
                                        pickActivity.setResult(Activity.RESULT_OK, intent);
                                        pickActivity.finish();
                                    } else if (pickType == Constant.pickType.CONVERSATION_SHARE_APP) {
                                        sendAppShareMessage(pickActivity.getSelectedConversations());
                                    }
                                }
                            })
                            .build();
                    dialog.show();
                }
                break;
        }
    }

    /**
     * Sends the content shared by an external app (from the external share uri) to the selected conversations.
     */
    private void sendAppShareMessage(List<Conversation> selectedConversations) {
        try {
            // Sending happens only when the external uri's scheme equals the "scheme" meta-data of
            // this app's manifest and its host is "share"; otherwise nothing is sent and no dialog
            // appears.
            if (TextUtils.equals(pickActivity.getPackageManager().getApplicationInfo(pickActivity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("scheme"), pickActivity.getExternalUri().getScheme())
                    && TextUtils.equals("share", pickActivity.getExternalUri().getHost())) {
                String data = pickActivity.getExternalUri().getQueryParameter("data");
                String appName = pickActivity.getExternalUri().getQueryParameter("appName");
                for (Conversation conversation : selectedConversations) {
                    // A null message skips that conversation. Otherwise the conversation is
                    // updated and the send service gets the message along with its stored
                    // attachments.
                    Message message = Message.createAppShareSendMsg(conversation.getId(), data);
                    if (message != null) {
                        SQLs.updateConversation(conversation.getId());
                        MessageSendService.startSendMessage(pickActivity, message, SQLs.getAttachments(message.getId()));
                    }
                }
                // "Back to appName" just finishes the picker, returning to the sharing app; "stay"
                // opens HomeActivity instead.
                MaterialDialog dialog = new MaterialDialog.Builder(pickActivity)
                        .content("已发送")
                        .canceledOnTouchOutside(false)
                        .negativeText("返回" + appName)
                        .negativeColorRes(R.color.active)
                        .positiveText("留在" + getResources().getString(R.string.app_name))
                        .positiveColorRes(R.color.active)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                ActivityUtil.skipActivity(pickActivity, HomeActivity.class);
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                pickActivity.finish();
                            }
                        })
                        .build();
                dialog.show();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Raised only if this app's own package info is not found; it is logged and nothing is
            // sent.
            e.printStackTrace();
        }
    }

    /**
     * Joins titles with commas by putting a comma before each one and dropping the first
     * character, for example [A, B] gives ",A,B" and then "A,B". On an empty list substring(1)
     * throws, so callers must pass at least one conversation; onClick checks this.
     */
    public static String getSelectedConversationName(List<Conversation> selectedConversations) {
        StringBuffer stringBuffer = new StringBuffer();
        for (Conversation conversation : selectedConversations) {
            stringBuffer.append(',');
            stringBuffer.append(conversation.getTitle());
        }
        return stringBuffer.substring(1);
    }
}
