/*
 * Loads the current user's work groups from the local database for a picker list, optionally
 * narrowed by a search term. The constructor keeps the search text and reads the cached user id.
 * getData then builds a where clause that keeps groups linked to that user by a non-deleted
 * Relation row, drops deleted groups, and matches the search against the pinyin column, newest lut
 * first.
 */
package com.eltevel.wechat.ui.pick.workgroup;

import android.content.Context;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.eltevel.wechat.base.BaseLoader;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.WorkGroup;
import com.eltevel.wechat.utils.Cache;

import java.util.List;

public class WorkGroupListLoader extends BaseLoader<List<WorkGroup>> {
    private String currUserId;
    private String searchContent;

    public WorkGroupListLoader(Context context, String searchContent) {
        super(context);
        this.searchContent = searchContent;
        currUserId = Cache.getConstant(context, "userId");
    }

    @Override
    public List<WorkGroup> getData() {
        StringBuilder whereSQL = new StringBuilder();
        // String.valueOf turns a null cached id into the text null rather than throwing, and the
        // escaped literal keeps the id from altering the query.
        whereSQL.append("id in (select groupId from Relation where userId=" + DatabaseUtils.sqlEscapeString(String.valueOf(currUserId)) + " and deleted<>'1')");
        whereSQL.append(" and deleted<>'1'");
        // A null or empty search adds no filter, so every group the user belongs to is returned.
        if (!TextUtils.isEmpty(searchContent)) {
            // the search text is written as an escaped string literal
            whereSQL.append(" and pinyin like " + DatabaseUtils.sqlEscapeString("%" + searchContent + "%"));
        }
        return DBManager.getInstance().findAllByWhere(WorkGroup.class, whereSQL.toString(), "lut desc");
    }
}
