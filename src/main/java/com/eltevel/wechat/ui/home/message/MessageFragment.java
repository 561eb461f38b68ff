/*
 * Shows the conversation list and keeps it current by restarting one loader whenever data may have
 * changed: on resume, on three local broadcasts, on web-client online or offline changes, after a
 * swipe delete, and when the host calls updateData. Each load result replaces the adapter data,
 * and its unread total is pushed to the host's tab badge. The receiver and the listener are
 * registered in initWidget and removed in onDestroyView, so those two places must stay paired.
 * Taps open the web-client settings, the system conversation list or a chat, depending on the row.
 */
package com.eltevel.wechat.ui.home.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltevel.common.BindView;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseFragment;
import com.eltevel.wechat.broadcastreceiver.WebClientStateReceiver;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.ui.conversation.chat.ChatActivity;
import com.eltevel.wechat.ui.home.HomeActivity;
import com.eltevel.wechat.ui.systemconversation.SystemConversationActivity;
import com.eltevel.wechat.ui.webclient.WebClientSettingActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.yanzhenjie.recyclerview.swipe.SwipeItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.LinkedList;
import java.util.List;

/**
 * 消息：会话列表。新消息、发送结果和数据更新都会重新加载列表。
 */
public class MessageFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<ConversationSection>>,
        SwipeMenuItemClickListener, SwipeItemClickListener, WebClientStateReceiver.WebClientStateChangeListener {

    @BindView(id = R.id.rcv_messages)
    private SwipeMenuRecyclerView rcv_messages;
    private ConversationListAdapter conversationListAdapter;

    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message, container, false);
    }

    @Override
    protected void initWidget(View root) {
        super.initWidget(root);
        conversationListAdapter = new ConversationListAdapter(R.layout.item_frag_msg, R.layout.inc_web_online,
                new LinkedList<>());
        rcv_messages.setLayoutManager(new LinearLayoutManager(getActivity()));
        rcv_messages.addItemDecoration(new DividerDecoration(getActivity(), 1,
                DensityUtils.dip2px(getActivity(), 0.5f), R.color.divider, false));

        // The web-online banner (view type 1092) has no delete item.
        SwipeMenuCreator mSwipeMenuCreator = (leftMenu, rightMenu, viewType) -> {
            // Conversation rows, the system summary row included, each get a single delete item on
            // the right.
            if (viewType != -1 && viewType != 1092) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity())
                        .setBackground(R.drawable.selector_red)
                        .setImage(R.drawable.ic_delete)
                        .setWidth(getResources().getDimensionPixelSize(R.dimen.item_height))
                        .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                rightMenu.addMenuItem(deleteItem);
            }
        };
        rcv_messages.setSwipeItemClickListener(this);
        rcv_messages.setSwipeMenuCreator(mSwipeMenuCreator);
        rcv_messages.setSwipeMenuItemClickListener(this);
        rcv_messages.setAdapter(conversationListAdapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eltevel.wechat.action.MESSAGE_PROCESS_FINISHED");
        filter.addAction("com.eltevel.wechat.action.MESSAGE_SEND_FINISHED");
        filter.addAction("com.eltevel.wechat.action.DATA_UPDATED");
        // Each of the three actions only triggers a reload.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, filter);
        // This is a static list, so removing the entry in onDestroyView is what stops it keeping
        // this fragment reachable after its view is gone.
        WebClientStateReceiver.mListeners.add(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unread counts and drafts change in the chat screen, so the list reloads on every return.
        updateData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        WebClientStateReceiver.mListeners.remove(this);
    }

    public void updateData() {
        // Restarting loader 0 replaces any earlier load, so onLoadFinished gets results built from
        // the latest data.
        getLoaderManager().restartLoader(0, null, this);
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData();
        }
    };

    @Override
    public Loader<List<ConversationSection>> onCreateLoader(int id, Bundle args) {
        return new ConversationListLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<ConversationSection>> loader, List<ConversationSection> data) {
        conversationListAdapter.setNewData(data);
        long unread = 0;
        // Header rows carry no conversation and are skipped; the system summary row is counted, so
        // system messages add to the badge. For example rows with 3, 0 and 2 unread give a badge
        // of 5.
        for (ConversationSection section : data) {
            if (!section.isHeader)
                unread += section.t.unReadMsgCount;
        }
        // Only HomeActivity has the badge, so another host gets the list without it.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).showUnreadCount(unread);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ConversationSection>> loader) {

    }

    @Override
    public void onItemClick(SwipeMenuBridge menuBridge) {
        // The menu is closed first so the row is not left open when the list reloads.
        menuBridge.closeMenu();
        Conversation conversation = conversationListAdapter.getItem(menuBridge.getAdapterPosition()).t.conversation;
        // A null id marks the summary row, so deleting it hides each underlying system
        // conversation; rows are made invisible rather than removed.
        if (conversation.getId() == null) {
            // The summary row hides every system conversation.
            for (Conversation system : SQLs.getSystemConversations()) {
                SQLs.setConversationInvisible(system);
            }
        } else {
            SQLs.setConversationInvisible(conversation);
        }
        updateData();
    }

    @Override
    public void onItemClick(View itemView, int position) {
        ConversationSection section = conversationListAdapter.getItem(position);
        // The header opens web-client settings, the null-id summary row opens the system list, and
        // any other row opens a chat with its id under "conversationId".
        if (section.isHeader) {
            ActivityUtil.showActivity(getActivity(), WebClientSettingActivity.class);
        } else if (section.t.conversation.getId() == null) {
            ActivityUtil.showActivity(getActivity(), SystemConversationActivity.class);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("conversationId", section.t.conversation.getId());
            ActivityUtil.showActivity(getActivity(), ChatActivity.class, bundle);
        }
    }

    @Override
    public void onWebClientOnline() {
        // Both state changes reload because the loader decides whether the banner row is present.
        updateData();
    }

    @Override
    public void onWebClientOffline() {
        updateData();
    }
}
