/*
 * Builds the ordered list that ContactFragment shows. It starts with a title header over the root
 * organizations, the user's own departments and the collected departments. Three fixed entries
 * follow, each under an empty header, and then collected persons grouped under letter headers.
 * Data comes from SQLs and the cached userId, and the result map holds the list under receiverList
 * and the number of collected persons under personCount.
 */
package com.eltevel.wechat.ui.home.contact;

import android.content.Context;
import android.text.TextUtils;

import com.eltevel.common.utils.PingYinUtil;
import com.eltevel.wechat.base.BaseLoader;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Organize;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.utils.Cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactLoader extends BaseLoader<Map<String, Object>> {
    private Context mContext;
    public ContactLoader(Context context) {
        super(context);
        mContext = context;
    }
    @Override
    public Map<String, Object> getData() {
        Map<String, Object> map = new HashMap();
        List<ContactSection> receiverList = new ArrayList();
        ContactSection mHeader = new ContactSection(true, "企业通讯录");
        receiverList.add(mHeader);

        List<Organize> allRootOrganizes = SQLs.getAllRootOrganizes();
        for (Organize o : allRootOrganizes) {
            ContactSection section = new ContactSection(new Contact(Contact.TYPE_ORGANIZE_PRIMARY, o));
            receiverList.add(section);
        }

        String userId = Cache.getConstant(mContext, "userId");
        List<Organize> myOrganize = new ArrayList<>();
        List<String> myOrganizeIds = new ArrayList<>();
        // Ids of the user's own departments are kept so the collected loop below skips them, and
        // each such department appears once, as a mine row.
        myOrganize.addAll(SQLs.getMyOrganizeList(userId, false));
        for (Organize organize : myOrganize) {
            ContactSection contactSection = new ContactSection(new Contact(Contact.TYPE_ORGANIZE_MINE, organize));
            receiverList.add(contactSection);
            myOrganizeIds.add(organize.getId());
        }

        List<Organize> organizes = SQLs.getCollectedOrganizes();
        for (Organize organize : organizes) {
            if (!myOrganizeIds.contains(organize.getId()))
                receiverList.add(new ContactSection(new Contact(Contact.TYPE_ORGANIZE_COLLECT, organize)));
        }

        //我的群组
        ContactSection mHeader2 = new ContactSection(true, "");
        // Headers with empty text act as spacers. They are added without a contains check, so all
        // three appear.
        receiverList.add(mHeader2);

        ContactSection section2 = new ContactSection(new Contact(Contact.TYPE_WORK_GROUP, "我的群组"));
        receiverList.add(section2);
        //公共服务电话
        ContactSection mHeader3 = new ContactSection(true, "");
        receiverList.add(mHeader3);

        ContactSection section3 = new ContactSection(new Contact(Contact.TYPE_COMMON_SERVICE, "公共服务电话"));
        receiverList.add(section3);
        //常用联系人
        ContactSection mHeader4 = new ContactSection(true, "");
        receiverList.add(mHeader4);

        ContactSection section4 = new ContactSection(new Contact(Contact.TYPE_FREQUENT_PERSON, "常用联系人"));
        receiverList.add(section4);


        List<ContactSection> nonLetterList = new ArrayList<>();
        List<Person> persons = SQLs.getCollectedPersons();

        for (Person p : persons) {
            String spell = PingYinUtil.getFirstSpell(p.getName());
            // The job position is looked up and stored on each person so the adapter can show it.
            p.setPosition(SQLs.getJobPosition(p.getId(), false));
            // Names whose first spelling starts with a letter go under that letter's header, which
            // is added only on its first use because ContactSection equality compares header text.
            // All other names collect under one '#' header in a separate list.
            if (!TextUtils.isEmpty(spell) && Character.isLetter(spell.charAt(0))) {
                ContactSection mSeactionHeader = new ContactSection(true, spell);
                if (!receiverList.contains(mSeactionHeader))
                    receiverList.add(mSeactionHeader);
                receiverList.add(new ContactSection(new Contact(Contact.TYPE_PERSON, p)));
            } else {
                ContactSection mSeactionHeader = new ContactSection(true, "#");
                if (!nonLetterList.contains(mSeactionHeader))
                    nonLetterList.add(mSeactionHeader);
                nonLetterList.add(new ContactSection(new Contact(Contact.TYPE_PERSON, p)));
            }

        }
        // Appended last so the '#' group ends the list, which the sidebar's '#' jump relies on.
        receiverList.addAll(nonLetterList);
        // The count covers every collected person, whether in a letter group or not.
        map.put("personCount", persons.size());
        map.put("receiverList", receiverList);
        return map;
    }
}
