/*
 * Builds the conversation's file list as a flat sequence of month headers, each followed by that
 * month's attachments. getData first fetches the distinct local year-month labels of qualifying
 * messages. Then, for each label, it adds a header and runs a join query for that month's
 * attachments. Both queries share the same filters and month expression.
 */
package com.eltevel.wechat.ui.conversation.chatfile;

import android.content.Context;
import android.text.TextUtils;

import com.eltevel.common.database.DbModel;
import com.eltevel.wechat.base.BaseLoader;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Attachment;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.utils.DateTimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChaFilesLoader extends BaseLoader<List<ChatFileSection>> {
    private String conversationId;

    public ChaFilesLoader(Context context, String conversationId) {
        super(context);
        this.conversationId = conversationId;
    }

    // Doubles single quotes so the value can be embedded in a quoted SQL literal.
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public List<ChatFileSection> getData() {
        List<ChatFileSection> chatFileSections = new ArrayList<>();
        String safeConversationId = escapeSql(conversationId);
        // sendTime is read as epoch milliseconds, divided by 1000, shifted to local time and
        // formatted as a year-month label, and grouping yields one label per month. Only messages
        // of type '103' with isRemoteCollect other than '1' and a non-null sendTime count.
        List<String> years = DBManager.getInstance().getChatFileYearMonths("select strftime('%Y年%m月', datetime(cast (sendTime as long)/1000, 'unixepoch', 'localtime')) from message where type='103' and isRemoteCollect<>'1' and conversationId='" + safeConversationId + "' and sendTime is not null " +
                "group by strftime('%Y年%m月', datetime(cast (sendTime as long)/1000, 'unixepoch', 'localtime'))", Message.class);
        for (String year : years) {
            // The current date is formatted with the same pattern, so a matching label gets a
            // fixed header text instead of the date.
            if (TextUtils.equals(DateTimeUtil.formatDateTime("yyyy年MM月", new Date()).toString(), year))
                chatFileSections.add(new ChatFileSection(true, "本月"));
            else
                chatFileSections.add(new ChatFileSection(true, year));

            // Rows are ordered by send time, with ties broken by messageId, both compared as
            // integers.
            List<DbModel> files = DBManager.getInstance().findDbModelListBySQL("select a.id,a.name, a.attachmentType, a.localPath, a.url, a.width,a.height,a.original,m.id,m.senderId,m.messageId from Attachment a,Message m where a.messageId=m.id and m.type='103' and m.isRemoteCollect<>'1' and m.conversationId='" + safeConversationId + "' and m.sendTime is not null and strftime('%Y年%m月', datetime(cast (m.sendTime as long)/1000, 'unixepoch', 'localtime'))='" + escapeSql(year) + "' order by cast (m.sendTime as integer) asc, cast (m.messageId as integer) asc");
            for (DbModel dm : files) {
                // Null rows are skipped, so a header may end up with no items after it.
                if (dm != null) {
                    Attachment attachment = new Attachment(dm.getInt("id"), dm.getString("name"), dm.getString("attachmentType"), dm.getString("localPath"), dm.getString("url"), dm.getFloat("width"), dm.getFloat("height"), dm.getInt("original"), dm.getString("id_8"));
                    chatFileSections.add(new ChatFileSection(new ChatFile(dm.getString("senderId"), dm.getString("messageId"), attachment)));
                }
            }
        }

        return chatFileSections;
    }
}
