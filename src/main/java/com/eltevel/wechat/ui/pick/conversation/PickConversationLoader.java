/*
 * Loads the conversations the picker can offer from the database, either those whose title
 * contains the search text or, with no search, those that have a last message time.
 */
package com.eltevel.wechat.ui.pick.conversation;

import android.content.Context;
import android.text.TextUtils;

import com.eltevel.wechat.base.BaseLoader;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Conversation;

import java.util.List;

public class PickConversationLoader extends BaseLoader<List<Conversation>> {

    private String searchContent;

    public PickConversationLoader(Context context, String searchContents) {
        super(context);
        this.searchContent = searchContents;
    }

    @Override
    public List<Conversation> getData() {
        String where;
        if (!TextUtils.isEmpty(searchContent)) {
            // double quotes are doubled so the search text stays inside the quoted literal
            where = "title like \"%" + searchContent.replace("\"", "\"\"") + "%\"";
        } else {
            where = "lastMsgTime is not null";
        }
        where += " and isVisible=='1' and deleted<>'1' and ((targetType=='3' and targetId in (select id from WorkGroup where deleted<>'1'))"
                + " or (targetType=='2') or (targetType=='1')or (targetType=='6'))";
        return DBManager.getInstance().findAllByWhere(Conversation.class, where,
                "cast(topIndex as int) desc,cast(lastMsgTime as integer) desc");
    }

}
