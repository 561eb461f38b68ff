/*
 * Loads one page of up to 20 work groups that the current user belongs to, newest lut first. Both
 * the Relation and WorkGroup rows must not be marked deleted, and results are optionally filtered
 * by a pinyin substring. For each group a second query counts its non-deleted member relations
 * before an XWorkGroup is built. An SQLException is logged and the rows built so far are returned,
 * so callers get an empty or partial list, never null.
 */
package com.eltevel.wechat.ui.workgroup;

import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;
import android.util.Log;

import com.eltevel.common.database.DbModel;
import com.eltevel.wechat.base.BaseLoader;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.XWorkGroup;
import com.eltevel.wechat.utils.Cache;

import java.util.ArrayList;
import java.util.List;

public class WorkGroupListLoader extends BaseLoader<List<XWorkGroup>> {

    private String currUserId;

    private String searchContent;

    private int pageIndex = 1;

    public WorkGroupListLoader(Context context, int pageIndex, String searchContent) {
        super(context);
        this.currUserId = Cache.getConstant(context, "userId");
        this.pageIndex = pageIndex;
        this.searchContent = searchContent;
    }

    @Override
    public List<XWorkGroup> getData() {
        List<XWorkGroup> workGroups = new ArrayList<>();
        try {
            String querySql = "select b.name,b.id,b.avatarUrl,a.role from Relation a,WorkGroup b where a.userId='" + currUserId + "' and a.groupId=b.id and a.deleted<>'1' and b.deleted<>'1' ";
            if (!TextUtils.isEmpty(searchContent)) {
                // escape quotes so the search text stays inside the SQL literal
                querySql += "and b.pinyin like '%" + searchContent.replace("'", "''") + "%'";
            }
            // The offset is (pageIndex − 1) × 20: page 1 starts at row 0, page 3 at row 40.
            querySql += " order by b.lut desc  limit 20 offset " + (pageIndex * 20 - 20);
            List<DbModel> results = DBManager.getInstance().findDbModelListBySQL(querySql);
            for (DbModel dbModel : results) {
                long memberCount = DBManager.getInstance()
                        .findDbModelBySQL("select count(*) from Relation where groupId='" + dbModel.getString("id") + "' and deleted<>'1'")
                        .getLong("count(*)");
                // isCreator is true only when the relation's role column equals "3".
                workGroups.add(new XWorkGroup(dbModel.getString("name"), dbModel.getString("id"), dbModel.getString("avatarUrl"), TextUtils.equals(dbModel.getString("role"), "3"), memberCount));
            }
        } catch (SQLException e) {
            Log.e("WorkGroupListLoader", "Failed to load work groups", e);
        }
        return workGroups;
    }
}
