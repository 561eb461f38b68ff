package com.eltevel.wechat.ui.systemconversation;

import android.content.Context;

import com.eltevel.wechat.base.BaseLoader;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.db.models.XConversation;
import com.eltevel.wechat.ui.home.message.ConversationSection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Produces one ConversationSection per system conversation, each carrying its unread count.
 */
public class SystemConversationLoader extends BaseLoader<List<ConversationSection>> {
    public SystemConversationLoader(Context context) {
        super(context);
    }

    @Override
    public List<ConversationSection> getData() {
        List<ConversationSection> tempList = new ArrayList<>();
        // Counts messages per conversation whose state is '4' and whose isRemoteCollect is not
        // '1'. Only conversations of targetType '4' or '5' are counted.
        String sql = "select conversationId,count(*) from Message where isRemoteCollect<>'1' and " +
                "conversationId in " +
                "(select id from Conversation where targetType='4' or targetType='5'"
                + " and isVisible<>'0') and Message.state='4' group by conversationId";
        Map<String, Long> countMap = DBManager.getInstance().getReadyCountGroupById(sql, Message.class);

        // Sections keep the order returned by getSystemConversations.
        List<Conversation> queryData = SQLs.getSystemConversations();
        for (Conversation conversation : queryData) {
            long unReadCount = 0;
            // A conversation with no entry in countMap gets 0. For example, with countMap {a=3},
            // conversations a and b get 3 and 0.
            if (countMap.containsKey(conversation.getId())) {
                unReadCount = countMap.get(conversation.getId());
            }
            tempList.add(new ConversationSection(new XConversation(conversation, unReadCount)));
        }
        return tempList;
    }
}
