/*
 * Loads one page of up to 15 matching messages for a conversation, newest first, by building a SQL
 * where clause for DBManager.findAllByWhere. Only rows whose type is one of the four listed values
 * and whose isRemoteCollect is not '1' are returned.
 */
package com.eltevel.wechat.ui.conversation.search;

import android.content.Context;
import android.database.DatabaseUtils;

import com.eltevel.common.utils.StringUtils;
import com.eltevel.wechat.base.BaseLoader;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Message;

import java.util.List;

/***
 *
 * 搜索一条消息
 */
public class SearchMessageContentsLoader extends BaseLoader<List<Message>> {

    private String searchText;
    private int pageIndex;
    private String conversationId;

    public SearchMessageContentsLoader(Context context, String conversationId, String searchText, int pageIndex) {
        super(context);
        this.conversationId = conversationId;
        this.searchText = searchText;
        this.pageIndex = pageIndex;
    }

    @Override
    public List<Message> getData() {
        String searchText = StringUtils.sqlEscapeString(this.searchText);
        // The search text is escaped by StringUtils and placed inside the like pattern.
        // conversationId goes through DatabaseUtils.sqlEscapeString, which quotes it. The offset
        // is pageIndex*15-15, so page 1 starts at 0 and page 2 at 15. sendTime is cast to integer
        // so the ordering is numeric.
        String sql = "content like '%" + searchText + "%' and conversationId=" + DatabaseUtils.sqlEscapeString(String.valueOf(conversationId)) + " and type in ('101','105','106','107') and isRemoteCollect<>'1' order by cast (sendTime as integer) desc limit 15"
                + " offset " + ((pageIndex * 15) - 15);
        return DBManager.getInstance().findAllByWhere(Message.class, sql);
    }
}
