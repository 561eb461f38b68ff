/*
 * Shows the currently chosen organizations and people as compact entries in one shared layout,
 * binding name and avatar by item type. Only ORGANIZE and PERSON rows get content; any other type,
 * such as ALL, falls through the switch without binding.
 */
package com.eltevel.wechat.ui.pick.organize;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;
import com.eltevel.wechat.ui.organize.OrganizeItem;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

import java.util.List;

/**
 * Description: 已选择item
 */

public class SelectedOrganizeItemListAdapter extends BaseQuickAdapter<OrganizeItem, BaseViewHolder> {

    public SelectedOrganizeItemListAdapter(List<OrganizeItem>  data) {
        super(R.layout.item_pick_contact_selected, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, OrganizeItem organizeItem) {
        // Switches on the item's own type, because this adapter registers a single layout rather
        // than one view type per item type.
        switch (organizeItem.getItemType()) {
            case OrganizeItem.ORGANIZE:
                helper.setText(R.id.tv_selectedItem_name, organizeItem.getOrganize().getName());
                ImageLoaderUtil.getInstance().displayRoundAvatar(organizeItem.getOrganize().getAvatarUrl(), null, (CharAvatarView) helper.getView(R.id.iv_selectedItem_avatar));
                break;
            case OrganizeItem.PERSON:
                helper.setText(R.id.tv_selectedItem_name, organizeItem.getPerson().getName());
                ((CharAvatarView) helper.getView(R.id.iv_selectedItem_avatar)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ImageLoaderUtil.getInstance().displayRoundAvatar(organizeItem.getPerson().getAvatarUrl(), organizeItem.getPerson().getCharacter(), (CharAvatarView) helper.getView(R.id.iv_selectedItem_avatar));
                break;
        }
    }
}
