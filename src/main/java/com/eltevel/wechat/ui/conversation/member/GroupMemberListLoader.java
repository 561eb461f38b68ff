/*
 * Loads a work group's current members from the local database for the member screen, optionally
 * filtered by a pinyin substring and ordered by id. The owner is looked up separately, taken out
 * of the list, and put back at the top only in some modes. Both queries skip relation rows whose
 * deleted flag is '1'.
 */
package com.eltevel.wechat.ui.conversation.member;

import android.content.Context;
import android.text.TextUtils;

import com.eltevel.common.database.KJDB;
import com.eltevel.common.utils.StringUtils;
import com.eltevel.wechat.base.BaseLoader;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.utils.Cache;

import java.util.List;

public class GroupMemberListLoader extends BaseLoader<List<Person>>{
    private String workGroupId;
    private int type;
    private String searchContent;

    public GroupMemberListLoader(Context context, String workGroupId, int type, String searchContent) {
        super(context);
        this.workGroupId = workGroupId;
        this.type = type;
        this.searchContent = searchContent;
    }

    @Override
    public List<Person> getData() {
        // Both inputs are escaped before being joined into the where clauses below.
        String searchContent = StringUtils.sqlEscapeString(this.searchContent);
        String groupId = StringUtils.sqlEscapeString(workGroupId);
        // 排序：群主在前
        //查询群主
        KJDB db = DBManager.getInstance();
        List<Person> personManager = db.findAllByWhere(Person.class, " id in (select userId from relation where groupId = '" + groupId + "' and role='3' and deleted<>'1' ) limit 0,1");
        // The first owner row found, or null when the group has none.
        Person ownerPerson = personManager.isEmpty() ? null : personManager.get(0);
        //查询当前群聊的联系人
        List<Person> personsInWorkGroup = DBManager.getInstance().findAllByWhere(Person.class, " id in (select userId from relation where groupId = '" + groupId + "' and deleted<>'1' )" + (TextUtils.isEmpty(searchContent) ? "" : "and pinyin like '%" + searchContent + "%'") + " order by id");
        // Removal relies on Person equality and does nothing when the owner is null or absent; in
        // types 1 and 2 the owner therefore never appears.
        personsInWorkGroup.remove(ownerPerson);
        // Type 0 unfiltered with members 5, 7, 9 and owner 7 gives 7, 5, 9; with search text the
        // owner is left out of the results.
        if (type == 0 && TextUtils.isEmpty(searchContent) && ownerPerson != null) {
            personsInWorkGroup.add(0, ownerPerson);
        } else if (type == 200 && (ownerPerson == null ||
                !TextUtils.equals(Cache.getConstant(getContext(), "userId"), ownerPerson.getId()))){
            // Type 200 when the current user is not the owner: the current user is removed and the
            // owner goes first even when a search would not match them; when the current user is
            // the owner, the owner stays removed.
            personsInWorkGroup.remove(SQLs.me());
            if (ownerPerson != null) personsInWorkGroup.add(0, ownerPerson);
        }
        return personsInWorkGroup;
    }
}
