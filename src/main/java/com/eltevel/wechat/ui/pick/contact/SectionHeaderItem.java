package com.eltevel.wechat.ui.pick.contact;

import android.text.TextUtils;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * Letter header of the contact list; two headers are equal when their titles are.
 */
public class SectionHeaderItem implements MultiItemEntity {
    public String title;

    public SectionHeaderItem(String title) {
        this.title = title;
    }

    @Override
    public int getItemType() {
        return PickContactAdapter.TYPE_HEADER_SECTION;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SectionHeaderItem && TextUtils.equals(((SectionHeaderItem) obj).title, title);
    }

    @Override
    public int hashCode() {
        return title == null ? 0 : title.hashCode();
    }
}
