/*
 * Wraps a Contact as a list entry that is either a header with text or an item whose view type is
 * the contact's type code. Equality compares only the header flag and the header text, which lets
 * ContactLoader use contains to add each letter header once.
 */
package com.eltevel.wechat.ui.home.contact;

import android.text.TextUtils;

import com.eltevel.wechat.base.SectionMultiEntity;

public class ContactSection extends SectionMultiEntity<Contact> {

    private Contact contact;
    public ContactSection(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public ContactSection(Contact contact) {
        super(contact);
        this.contact = contact;
    }

    @Override
    public int getItemType() {
        return contact.type;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj==null)
            return false;
        boolean res=false;
        if (obj instanceof ContactSection) {
            ContactSection section= (ContactSection) obj;
            if (section.isHeader==isHeader && TextUtils.equals(section.header,header))
                res=true;
            else
                res=false;
        }
        return res;
    }
}
