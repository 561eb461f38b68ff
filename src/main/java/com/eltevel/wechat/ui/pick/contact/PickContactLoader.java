/*
 * Builds the contact picker rows from the local database. With no search text it lists collected
 * persons under first-letter section headers and puts names without a letter under one "#" header
 * at the end. With search text it queries persons, organizations and work groups. Each non-empty
 * result list gets an expandable header, followed by its first three hits, and any later hits are
 * stored inside that header as sub-items.
 */
package com.eltevel.wechat.ui.pick.contact;

import android.content.Context;
import android.text.TextUtils;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.eltevel.common.utils.PingYinUtil;
import com.eltevel.wechat.base.BaseLoader;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Organize;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.db.models.WorkGroup;

import java.util.ArrayList;
import java.util.List;

public class PickContactLoader extends BaseLoader<List<MultiItemEntity>> {
    private String searchContent;

    public PickContactLoader(Context context, String searchContent) {
        super(context);
        this.searchContent = searchContent;
    }

    @Override
    public List<MultiItemEntity> getData() {
        List<MultiItemEntity> data = new ArrayList<>();
        // Holds the "#" group apart so it can be appended after every letter group.
        List<MultiItemEntity> data1 = new ArrayList<>();
        if (TextUtils.isEmpty(searchContent)) {
            //获取个人收藏人员
            String persons = "id in(select targetId from Collection where collectionType='101') and deleted<>'1' and visible<>'0' ORDER BY pinyin";
            List<Person> personList = DBManager.getInstance().findAllByWhere(
                    Person.class, persons);
            SectionHeaderItem headerItem;
            for (Person person : personList) {
                String fl = PingYinUtil.getFirstSpell(person.getName());
                // An empty first spell or a non-letter first character sends the person to "#";
                // contains relies on SectionHeaderItem equality to add each header only once.
                if (TextUtils.isEmpty(fl) || !Character.isLetter(fl.charAt(0))) {
                    headerItem = new SectionHeaderItem("#");
                    if (!data1.contains(headerItem))
                        data1.add(headerItem);
                    data1.add(new ContactItem(person));
                } else {
                    headerItem = new SectionHeaderItem(fl);
                    if (!data.contains(headerItem))
                        data.add(headerItem);
                    data.add(new ContactItem(person));
                }
            }
            data.addAll(data1);
        } else {
            // 转义双引号，避免搜索内容破坏查询语句
            String searchContent = this.searchContent.replace("\"", "\"\"");
            // Each field is matched as a substring with LIKE, and the search text sits inside
            // double-quoted literals.
            String sql = "(pinyin like \"%" + searchContent + "%\" or mobilePhone like \"%"
                    + searchContent + "%\" or workPhone like \"%" + searchContent
                    + "%\" or shortPhone like \"%"
                    + searchContent + "%\" or jobNum like \"%" + searchContent + "%\") and visible<>'0' and deleted<>'1' ";
            List<Person> personList = DBManager.getInstance().findAllByWhere(Person.class, sql, "lut");
            if (!personList.isEmpty()) {
                PersonHeaderItem headerItem = new PersonHeaderItem("联系人");
                // Example: five person hits put hits four and five in the header as sub-items, and
                // hits one to three are added right after the header.
                for (int i = 0; i < personList.size(); i++) {
                    if (i > 2) {
                        headerItem.addSubItem(personList.get(i));
                    }
                }
                data.add(headerItem);
                // subList gives a view of the first three hits; with three or fewer hits the whole
                // list is added.
                data.addAll(personList.size() > 2 ? personList.subList(0, 3) : personList);
            }
            sql = "pinyin like \"%" + searchContent + "%\" and id<>'4' and deleted<>'1' and visible<>'0'";//过滤id为4的部门
            List<Organize> organizeList = DBManager.getInstance().findAllByWhere(Organize.class, sql, "lut");
            if (!organizeList.isEmpty()) {
                OrganizeHeaderItem headerItem = new OrganizeHeaderItem("部门");
                for (int i = 0; i < organizeList.size(); i++) {
                    if (i > 2) {
                        headerItem.addSubItem(organizeList.get(i));
                    }
                }
                data.add(headerItem);
                data.addAll(organizeList.size() > 2 ? organizeList.subList(0, 3) : organizeList);
            }
            // Work groups are filtered only on deleted='0', with no visible check.
            List<WorkGroup> workGroupList = DBManager.getInstance().findAllByWhere(WorkGroup.class, " deleted='0' and pinyin like \"%" + searchContent + "%\"", "lut");
            if (!workGroupList.isEmpty()) {
                WorkGroupHeaderItem headerItem = new WorkGroupHeaderItem("群组");
                for (int i = 0; i < workGroupList.size(); i++) {
                    if (i > 2) {
                        headerItem.addSubItem(workGroupList.get(i));
                    }
                }
                data.add(headerItem);
                data.addAll(workGroupList.size() > 2 ? workGroupList.subList(0, 3) : workGroupList);
            }
        }
        return data;
    }
}
