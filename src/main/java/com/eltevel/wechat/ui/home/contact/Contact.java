/*
 * Holds one row of the contact list. The int type code says which payload is set: a display string
 * for fixed entries, a Person, or an Organize. The payload fields a constructor does not take stay
 * null.
 */
package com.eltevel.wechat.ui.home.contact;

import com.eltevel.wechat.db.models.Organize;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.db.models.WorkGroup;

public class Contact {
    /**
     * These codes are also the adapter's view types. ContactFragment treats every code below
     * TYPE_WORK_GROUP as an organization row, so their order matters.
     */
    public static final int TYPE_ORGANIZE_PRIMARY = 0;//组织架构
    public static final int TYPE_ORGANIZE_MINE = 1;//我的部门
    public static final int TYPE_ORGANIZE_COLLECT = 2;//常用部门
    public static final int TYPE_WORK_GROUP = 3;//工作群组
    public static final int TYPE_COMMON_SERVICE = 4;//公共服务电话
    public static final int TYPE_FREQUENT_PERSON = 5;//常用联系人
    public static final int TYPE_PERSON = 6;//个人

    public int type;
    public Organize organize;
    public WorkGroup workGroup;
    public String contactStr;
    public Person person;

    public Contact(int type, String contactStr) {
        this.type = type;
        this.contactStr = contactStr;
    }

    public Contact(int type, Person person) {
        this.type = type;
        this.person = person;
    }

    public Contact(int type, Organize organize) {
        this.type = type;
        this.organize = organize;
    }
}
