/*
 * Shows the horizontal strip of chosen conversations as an avatar with a name beneath, with no
 * checkbox. PickConversationFragment adds and removes items to match the list's checkboxes.
 */
package com.eltevel.wechat.ui.pick.conversation;

import android.text.TextUtils;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

import java.util.List;

public class SelectedConversationListAdapter extends BaseQuickAdapter<Conversation, BaseViewHolder> {

    public SelectedConversationListAdapter(List<Conversation> data) {
        super(R.layout.item_pick_contact_selected, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Conversation item) {
        helper.setText(R.id.tv_selectedItem_name, item.getTitle());
        // Same avatar rule as the list. Target type "1" uses the Person found by targetId with
        // CENTER_INSIDE, and others use the conversation's avatar with FIT_CENTER, set on every
        // bind so recycled chips never keep the other mode.
        if (TextUtils.equals("1", item.getTargetType())) {
            Person person = DBManager.getInstance().findById(item.getTargetId(), Person.class);
            ((CharAvatarView) helper.getView(R.id.iv_selectedItem_avatar)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ImageLoaderUtil.getInstance().displayRoundAvatar(person.getAvatarUrl(), person.getCharacter(),
                    (CharAvatarView) helper.getView(R.id.iv_selectedItem_avatar));
        } else {
            ((CharAvatarView) helper.getView(R.id.iv_selectedItem_avatar)).setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageLoaderUtil.getInstance().displayRoundAvatar(item.getAvatar(), item.getCharacter(),
                    (CharAvatarView) helper.getView(R.id.iv_selectedItem_avatar));
        }
    }
}
