/*
 * Builds the message tab's row list on a loader: an optional web-client header row, then each
 * common conversation wrapped with its unread count, with one synthetic system row merged in by
 * time. The system row goes just before the first unpinned conversation whose last message is
 * older than the latest system message, or at the end when none is, and is left out when there is
 * no system message.
 */
package com.eltevel.wechat.ui.home.message;

import android.content.Context;
import android.text.TextUtils;

import com.eltevel.wechat.base.BaseLoader;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.db.models.XConversation;
import com.eltevel.wechat.utils.Cache;

import java.util.ArrayList;
import java.util.List;

/**
 * The message tab's rows: the web-client banner when the web client is online, then the common
 * conversations (pinned first, newest first) with one summary row for all system conversations
 * placed by its latest message.
 */
public class ConversationListLoader extends BaseLoader<List<ConversationSection>> {

    public ConversationListLoader(Context context) {
        super(context);
    }

    @Override
    public List<ConversationSection> getData() {
        List<ConversationSection> tempList = new ArrayList<>();
        String userId = Cache.getConstant(getContext(), "userId");
        // The banner appears only when the cached web-client id equals a non-empty user id.
        if (!TextUtils.isEmpty(userId) && TextUtils.equals(userId, Cache.getConstant(getContext(), "onlineWebClientId"))) {
            tempList.add(new ConversationSection(true, "Web版微信已登录"));
        }

        Message latestSystemMessage = SQLs.hasSystemMessage() ? SQLs.getLatestSystemMessage() : null;
        // With no system message the row counts as already placed, so it is never added.
        boolean systemAdded = latestSystemMessage == null;
        for (Conversation conversation : SQLs.getCommonConversations()) {
            boolean pinned = !TextUtils.isEmpty(conversation.getTopIndex()) && Integer.valueOf(conversation.getTopIndex()) > 0;
            // Pinned rows are never split, so the system row lands after them; for example pinned
            // P, then B at 500 and C at 300, with the latest system message at 400, gives P, B,
            // system, C.
            if (!systemAdded && !pinned && latestSystemMessage.getSendTime() != null
                    && conversation.getLastMsgTime() < latestSystemMessage.getSendTime()) {
                tempList.add(systemSection(latestSystemMessage));
                systemAdded = true;
            }
            tempList.add(new ConversationSection(new XConversation(conversation,
                    SQLs.getUnreadMsgCntByConversation(conversation))));
        }
        // No older unpinned conversation was found, so the system row goes last.
        if (!systemAdded) {
            tempList.add(systemSection(latestSystemMessage));
        }
        return tempList;
    }

    /**
     * A conversation without id stands for all system conversations.
     */
    private ConversationSection systemSection(Message latestSystemMessage) {
        // Its unread count is the total over all system conversations, not one conversation's
        // count.
        Conversation system = new Conversation("系统消息", null, "4", "0");
        system.setLastMsgTime(latestSystemMessage.getSendTime());
        return new ConversationSection(new XConversation(system, SQLs.getUnReadSystemMsgCnt()));
    }
}
