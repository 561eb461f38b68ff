/*
 * Shows the system-message conversations in a swipeable list whose rows come from a
 * SystemConversationLoader. The loader with id 0 starts once when the widgets are set up and
 * restarts on every onRestart. Each result either replaces the adapter data or switches the
 * multi-state view to its empty state. Tapping a row opens ChatActivity for that row's
 * conversation, while the swipe menu's delete item hides the conversation through SQLs and drops
 * the row from the adapter.
 */
package com.eltevel.wechat.ui.systemconversation;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.eltevel.common.BindView;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.XConversation;
import com.eltevel.wechat.ui.conversation.chat.ChatActivity;
import com.eltevel.wechat.ui.home.message.ConversationListAdapter;
import com.eltevel.wechat.ui.home.message.ConversationSection;
import com.eltevel.wechat.utils.ActivityUtil;
import com.kennyc.view.MultiStateView;
import com.yanzhenjie.recyclerview.swipe.SwipeItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.LinkedList;
import java.util.List;

public class SystemConversationActivity extends BaseActivity implements LoaderManager
        .LoaderCallbacks<List<ConversationSection>>, SwipeMenuItemClickListener, SwipeItemClickListener {

    @BindView(id = R.id.multiStateView)
    private MultiStateView multiStateView;
    @BindView(id = R.id.rcv_system_messages)
    private SwipeMenuRecyclerView rcv_system_messages;
    /**
     * Starts with an empty list; rows arrive only through onLoadFinished and leave one at a time
     * through the swipe delete.
     */
    private ConversationListAdapter conversationListAdapter;

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("系统消息");
        initViews();
        // Loader id 0 with no arguments; onRestart uses the same id, so it restarts this loader
        // rather than creating a second one.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_system_conversation);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Restarting discards the previous result and queries again, so conversations changed
        // while another screen such as ChatActivity was on top show up when the user comes back.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    private void initViews() {
        conversationListAdapter = new ConversationListAdapter(R.layout.item_frag_msg, R.layout.inc_web_online,
                new LinkedList<>());
        rcv_system_messages.setLayoutManager(new LinearLayoutManager(this));
        // The divider height is 0.5 dp converted to pixels for the current screen density.
        rcv_system_messages.addItemDecoration(new DividerDecoration(this, 1,
                DensityUtils.dip2px(this, 0.5f), R.color.divider, false));

        // no delete item for the web-online row (view type 1092)
        SwipeMenuCreator mSwipeMenuCreator = (leftMenu, rightMenu, viewType) -> {
            // Rows of type -1 and 1092 get an empty right menu, so they cannot be swiped open;
            // every other row gets one delete item as wide as the item_height dimension and as
            // tall as the row.
            if (viewType != -1 && viewType != 1092) {
                int width = getResources().getDimensionPixelSize(R.dimen.item_height);
                SwipeMenuItem deleteItem = new SwipeMenuItem(SystemConversationActivity.this)
                        .setBackground(R.drawable.selector_red)
                        .setImage(R.drawable.ic_delete)
                        .setWidth(width)
                        .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                rightMenu.addMenuItem(deleteItem);
            }
        };
        rcv_system_messages.setSwipeItemClickListener(this);
        rcv_system_messages.setSwipeMenuCreator(mSwipeMenuCreator);
        rcv_system_messages.setSwipeMenuItemClickListener(this);
        rcv_system_messages.setAdapter(conversationListAdapter);
    }

    @Override
    public Loader<List<ConversationSection>> onCreateLoader(int id, Bundle args) {
        return new SystemConversationLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<ConversationSection>> loader, List<ConversationSection>
            data) {
        // On a null or empty result only the state view changes to empty; the adapter keeps
        // whatever rows it held before.
        if (data == null || data.isEmpty()) {
            multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
        } else {
            conversationListAdapter.setNewData(data);
            multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ConversationSection>> loader) {

    }

    @Override
    public void onItemClick(SwipeMenuBridge menuBridge) {
        // The row is looked up at the bridge's adapter position, and the same position is passed
        // to remove below, so nothing else may change the adapter between these steps.
        menuBridge.closeMenu();
        ConversationSection conversationSection = conversationListAdapter.getItem(menuBridge
                .getAdapterPosition());
        Conversation conversation = conversationSection.t.conversation;
        SQLs.setConversationInvisible(conversation);
        // The row is removed locally rather than by reloading; the next onRestart queries the
        // loader again.
        conversationListAdapter.remove(menuBridge.getAdapterPosition());
    }

    @Override
    public void onItemClick(View itemView, int position) {
        ConversationSection conversationSection = conversationListAdapter.getItem(position);
        Conversation conversation = conversationSection.t.conversation;
        Bundle bundle = new Bundle();
        // ChatActivity receives only the conversation id, under the key "conversationId".
        bundle.putString("conversationId", conversation.getId());
        ActivityUtil.showActivity(this, ChatActivity.class, bundle);
    }
}
