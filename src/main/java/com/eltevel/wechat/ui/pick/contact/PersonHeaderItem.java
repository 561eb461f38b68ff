package com.eltevel.wechat.ui.pick.contact;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.eltevel.wechat.db.models.Person;

/**
 * Top-level collapsible header for person search results; its sub items are the people
 * past the first three.
 */
public class PersonHeaderItem extends AbstractExpandableItem<Person> implements MultiItemEntity {
    public String title;

    public PersonHeaderItem(String title) {
        this.title = title;
    }

    @Override
    public int getItemType() {
        return PickContactAdapter.TYPE_HEADER_PERSON;
    }

    @Override
    public int getLevel() {
        return 0;
    }
}
