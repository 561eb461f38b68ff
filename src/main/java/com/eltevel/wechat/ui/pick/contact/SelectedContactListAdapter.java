/*
 * Binds each already-picked ContactItem to a row that shows the person's name and a round avatar.
 * The avatar is loaded from the person's avatar URL, with the person's character also passed to
 * the CharAvatarView.
 */
package com.eltevel.wechat.ui.pick.contact;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

import java.util.List;

public class SelectedContactListAdapter extends BaseQuickAdapter<ContactItem, BaseViewHolder> {
    public SelectedContactListAdapter(List<ContactItem> data) {
        super(R.layout.item_pick_contact_selected, data);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, ContactItem contactItem) {
        baseViewHolder.setText(R.id.tv_selectedItem_name, contactItem.person.getName());
        ((CharAvatarView) baseViewHolder.getView(R.id.iv_selectedItem_avatar)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ImageLoaderUtil.getInstance().displayRoundAvatar(contactItem.person.getAvatarUrl(), contactItem.person.getCharacter(), (CharAvatarView) baseViewHolder.getView(R.id.iv_selectedItem_avatar));
    }
}
