/*
 * Binds a conversation's members into tiles, where two marker entries whose name is "addPerson" or
 * "delPerson" render as add and delete buttons with fixed labels instead of real people. Real
 * members get their avatar loaded into a CharAvatarView and their name shown, and the tile at
 * adapter position 0 also gets an icon beside its name unless targetType is "1".
 */
package com.eltevel.wechat.ui.conversation.info;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

import java.util.List;

public class ConversationMembersAdapter extends BaseQuickAdapter<Person, BaseViewHolder> {
    /**
     * Compared only against "1" to decide whether the first tile gets the icon.
     */
    private String targetType;
    public ConversationMembersAdapter(List<Person> data, String targetType) {
        super(R.layout.item_conversation_info_member, data);
        this.targetType = targetType;
    }

    @Override
    protected void convert(BaseViewHolder helper, Person item) {
        ((TextView) helper.getView(R.id.tv_conversation_info_memberName)).setCompoundDrawables(null, null, null, null);
        // The compound drawable is cleared just before this, so a recycled view that once held the
        // position-0 icon does not keep it.
        if (TextUtils.equals("addPerson", item.getName())) {
            helper.setImageResource(R.id.iv_conversation_info_memberAvatar, R.drawable.ic_person_add);
            helper.setText(R.id.tv_conversation_info_memberName, "添加");
        } else if (TextUtils.equals("delPerson", item.getName())) {
            helper.setImageResource(R.id.iv_conversation_info_memberAvatar, R.drawable.ic_person_delete);
            helper.setText(R.id.tv_conversation_info_memberName, "删除");
        } else {
            ((CharAvatarView)helper.getView(R.id.iv_conversation_info_memberAvatar)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Passes both the avatar URL and the person's character to the loader along with the
            // target view.
            ImageLoaderUtil.getInstance().displayRoundAvatar(item.getAvatarUrl(), item.getCharacter(), (CharAvatarView) helper.getView(R.id.iv_conversation_info_memberAvatar));
            helper.setText(R.id.tv_conversation_info_memberName, item.getName());
            // The icon is placed only at adapter position 0 and only when targetType is not "1".
            if (helper.getAdapterPosition() == 0 && !TextUtils.equals("1",targetType)) {
                TextView tv = (TextView)helper.getView(R.id.tv_conversation_info_memberName);
                Drawable drawable = tv.getContext().getResources().getDrawable(R.drawable.my_workgroup);
                // setCompoundDrawables uses the drawable's own bounds, so they are set here from
                // its minimum size; without bounds the icon would not be drawn.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                tv.setCompoundDrawables(drawable, null, null, null);
            }
        }
    }
}
