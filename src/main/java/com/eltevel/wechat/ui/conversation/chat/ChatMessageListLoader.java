/*
 * Loads one page of a conversation's messages from the local database for a background loader. It
 * skips messages of type 402 and remotely collected ones, sorts newest first by numeric send time
 * and message id, and applies limit and offset.
 */
package com.eltevel.wechat.ui.conversation.chat;

import android.content.Context;

import com.eltevel.wechat.base.BaseLoader;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Message;

import java.util.Collections;
import java.util.List;

public class ChatMessageListLoader extends BaseLoader<List<Message>> {

    private String conversationId;
    private int limit;
    private int offset;

    public ChatMessageListLoader(Context context, final String conversationId, int limit, int offset) {
        super(context);
        this.conversationId = conversationId;
        this.limit = limit;
        this.offset = offset;
    }

    @Override
    public List<Message> getData() {
        // quotes in the id are doubled so it stays inside the SQL string literal
        String safeConversationId = String.valueOf(this.conversationId).replace("'", "''");
        List<Message> data = DBManager.getInstance().findAllByWhere(Message.class, "type" + "<>'402' and " +
                "isRemoteCollect" + "<>'1' and " + "conversationId" + "=" + "'" + safeConversationId + "'" +
                " order by cast (sendTime as integer) desc" + "," + "cast (messageId as integer) desc " +
                "limit" + " " + limit + " offset " + offset);
        // Reversed so that the page is returned oldest first, in display order.
        Collections.reverse(data);
        return data;
    }
}
