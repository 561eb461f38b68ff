/*
 * Binds each chosen work group's name and avatar into the compact selected-item layout used by the
 * horizontal strip.
 */
package com.eltevel.wechat.ui.pick.workgroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.models.WorkGroup;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

import java.util.List;

/**
 * Description: 已选群组
 */

public class SelectedWorkGroupListAdapter extends BaseQuickAdapter<WorkGroup, BaseViewHolder> {

    public SelectedWorkGroupListAdapter( List<WorkGroup> data) {
        super(R.layout.item_pick_contact_selected, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, WorkGroup workGroup) {
        helper.setText(R.id.tv_selectedItem_name,workGroup.getName());
        // No fallback character is passed to the avatar loader for groups, unlike for person
        // entries.
        ImageLoaderUtil.getInstance().displayRoundAvatar(workGroup.getAvatarUrl(), null, (CharAvatarView) helper.getView(R.id.iv_selectedItem_avatar));
    }
}
