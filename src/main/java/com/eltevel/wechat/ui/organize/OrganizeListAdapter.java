/*
 * Binds OrganizeItems to two row layouts, chosen by each item's type tag. Organization rows show a
 * name and a round avatar. Person rows also show a character-based avatar, the job number and a
 * duty label.
 */
package com.eltevel.wechat.ui.organize;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

import java.util.List;

public class OrganizeListAdapter extends BaseMultiItemQuickAdapter<OrganizeItem, BaseViewHolder> {

    public OrganizeListAdapter(List data) {
        super(data);
        // Only these two types have layouts; an item with another tag has no registered row layout
        // here.
        addItemType(OrganizeItem.ORGANIZE, R.layout.item_contact_group);
        addItemType(OrganizeItem.PERSON, R.layout.item_contact_person);
    }

    @Override
    protected void convert(BaseViewHolder helper, OrganizeItem item) {
        switch (helper.getItemViewType()) {
            case OrganizeItem.ORGANIZE:
                helper.setText(R.id.tv_contact_group_name, item.getOrganize().getName());
                // The second argument is null, so organizations get no character for their avatar.
                ImageLoaderUtil.getInstance().displayRoundAvatar(item.getOrganize().getAvatarUrl(), null ,(CharAvatarView) helper.getView(R.id.iv_contact_group_avatar));
                break;
            case OrganizeItem.PERSON:
                helper.setText(R.id.tv_contact_person_name, item.getPerson().getName());
                ((CharAvatarView) helper.getView(R.id.iv_contact_person_avatar)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ImageLoaderUtil.getInstance().displayRoundAvatar(item.getPerson().getAvatarUrl(), item.getPerson().getCharacter() ,(CharAvatarView) helper.getView(R.id.iv_contact_person_avatar));
                helper.setText(R.id.tv_contact_person_jobNum, "工号:" + item.getPerson().getJobNum());
                // The duty label is read from the database each time a person row is bound, so it
                // reflects data current at bind time.
                helper.setText(R.id.tv_contact_person_duty, "职务:" + SQLs.getJobPosition(item.getPerson().getId(), false));
                break;
        }
    }
}
