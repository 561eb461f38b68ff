/*
 * Binds each selected Person to an item_pick_contact_selected row, showing the person's name and a
 * round avatar loaded from the avatar URL together with the person's character.
 */
package com.eltevel.wechat.ui.conversation.member;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

import java.util.List;

public class SelectedGroupMemberListAdapter extends BaseQuickAdapter<Person, BaseViewHolder> {

    public SelectedGroupMemberListAdapter(List<Person> data) {
        super(R.layout.item_pick_contact_selected, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Person item) {
        helper.setText(R.id.tv_selectedItem_name, item.getName());
        CharAvatarView iv_avatar = helper.getView(R.id.iv_selectedItem_avatar);
        // The scale type is set again on every bind because BaseQuickAdapter reuses row views.
        iv_avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ImageLoaderUtil.getInstance().displayRoundAvatar(item.getAvatarUrl(), item.getCharacter(), iv_avatar);
    }
}
