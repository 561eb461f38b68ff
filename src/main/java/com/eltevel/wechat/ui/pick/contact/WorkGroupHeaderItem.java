/*
 * Models a top-level expandable row that carries a title and holds WorkGroup children. Level 0 and
 * the TYPE_HEADER_WORKGROUP item type make PickContactAdapter draw it as a work-group header.
 */
package com.eltevel.wechat.ui.pick.contact;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.eltevel.wechat.db.models.WorkGroup;

public class WorkGroupHeaderItem extends AbstractExpandableItem<WorkGroup> implements MultiItemEntity {
    public String title;

    public WorkGroupHeaderItem(String title) {
        this.title = title;
    }

    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public int getItemType() {
        return PickContactAdapter.TYPE_HEADER_WORKGROUP;
    }
}
