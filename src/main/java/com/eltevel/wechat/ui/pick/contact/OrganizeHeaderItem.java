/*
 * Top-level expandable header over organization search hits; the loader stores the hits after the
 * first three as its sub-items, and its type selects the sticky header layout.
 */
package com.eltevel.wechat.ui.pick.contact;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.eltevel.wechat.db.models.Organize;

public class OrganizeHeaderItem extends AbstractExpandableItem<Organize> implements MultiItemEntity {
    public String title;

    public OrganizeHeaderItem(String title) {
        this.title = title;
    }

    @Override
    public int getItemType() {
        return PickContactAdapter.TYPE_HEADER_ORGANIZE;
    }

    @Override
    public int getLevel() {
        return 0;
    }
}
