/*
 * Builds the row list for an organization screen in one of two modes. Without search text it lists
 * the persons under organizeId, then its direct child organizations. In pick mode it also puts an
 * ALL row for the organization itself at the top. With search text it returns matching
 * organizations only, in index order.
 */
package com.eltevel.wechat.ui.organize;

import android.content.Context;
import android.text.TextUtils;

import com.eltevel.wechat.base.BaseLoader;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Organize;
import com.eltevel.wechat.db.models.Person;

import java.util.ArrayList;
import java.util.List;

public class OrganizesLoader extends BaseLoader<List<OrganizeItem>> {

    private String organizeId;
    private String searchContent;
    /**
     * When true, the result starts with a row that selects the whole organization.
     */
    private boolean isPick;

    public OrganizesLoader(Context context, boolean isPick, String organizeId, String searchContent) {
        super(context);
        this.organizeId = organizeId;
        this.isPick = isPick;
        this.searchContent = searchContent;
    }

    @Override
    public List<OrganizeItem> getData() {
        List<OrganizeItem> datas = new ArrayList<>();
        if (TextUtils.isEmpty(searchContent)) {
            // Persons are added first, so they appear above the child organizations in the list.
            List<Person> persons = SQLs.getAllChildrenPerson(this.organizeId);
            for (Person person : persons) {
                OrganizeItem organizePerson = new OrganizeItem(person, OrganizeItem.PERSON);
                datas.add(organizePerson);
            }
            Organize organize;
            // The literal string "null" stands for the top of the tree: the first non-deleted
            // organization whose parentId is stored as 'null'. The query must return a row, since
            // get(0) is taken without a check.
            if (TextUtils.equals("null", this.organizeId)) {
                organize = DBManager.getInstance().findAllByWhere(Organize.class, "parentId='null' and deleted<>'1' limit 0,1").get(0);
            } else {
                organize = DBManager.getInstance().findById(organizeId, Organize.class);
            }
            List<Organize> organizes = SQLs.getAllDirectChildrenOrganize(organize.getId());
            for (Organize organize2 : organizes) {
                OrganizeItem organizeGroup = new OrganizeItem(organize2, OrganizeItem.ORGANIZE);
                datas.add(organizeGroup);
            }
            //可选组织部门时,最上方添加个本身节点,用于选择
            if (isPick) {
                // Inserted at index 0 so it sits above the persons as well.
                datas.add(0, new OrganizeItem(organize, OrganizeItem.ALL));
            }
        } else { //搜索
            // double quotes in the search text are doubled so they stay inside the SQL string literal
            String whereSQL = "pinyin like \"%"+ searchContent.replace("\"", "\"\"") +"%\" and id<>'4' and deleted<>'1' and visible<>'0'";
            // indexOrder is cast to int, so an order of "10" sorts after "9" rather than before
            // "2".
            List<Organize> organizes = DBManager.getInstance().findAllByWhere(Organize.class, whereSQL, "cast(indexOrder as int) asc");
            for (Organize organize : organizes) {
                OrganizeItem organizeGroup = new OrganizeItem(organize, OrganizeItem.ORGANIZE);
                datas.add(organizeGroup);
            }
        }
        return datas;
    }

}
