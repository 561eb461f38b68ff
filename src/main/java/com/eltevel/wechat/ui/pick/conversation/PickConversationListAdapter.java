/*
 * Shows the conversation rows of the picker with a name, an avatar and a checkbox. The checkbox
 * state is kept by conversation id rather than by row, so it lasts through reloads and search
 * filtering. PickConversationFragment toggles ids and then asks for the affected row to be
 * redrawn.
 */
package com.eltevel.wechat.ui.pick.conversation;

import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.widget.CheckBox;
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

public class PickConversationListAdapter extends BaseQuickAdapter<Conversation, BaseViewHolder> {

    /**
     * Holds only checked ids. Unchecking deletes the key instead of storing false, and a missing
     * id reads as false.
     */
    private SparseBooleanArray mSelectedConversationIds = new SparseBooleanArray();

    private ImageView.ScaleType mDefaultAvatarScaleType;

    public void setItemChecked(int conversationId, boolean value) {
        if (value) {
            mSelectedConversationIds.put(conversationId, value);
        } else {
            mSelectedConversationIds.delete(conversationId);
        }
    }

    public boolean isItemChecked(int conversationId) {
        return mSelectedConversationIds.get(conversationId);
    }

    public PickConversationListAdapter(List<Conversation> data) {
        super(R.layout.item_pick_conversation, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Conversation item) {
        helper.setText(R.id.tv_pick_conversation_name, item.getTitle());
        // The default scale type is taken once from the first bound view. Views are recycled, so a
        // row that last showed a person keeps CENTER_INSIDE unless it is reset here.
        if (mDefaultAvatarScaleType == null) {
            mDefaultAvatarScaleType = ((CharAvatarView) helper.getView(R.id.iv_pick_conversation_avatar)).getScaleType();
        }
        // Target type "1" shows the linked Person's avatar, looked up by targetId. Other types use
        // the conversation's own avatar and character.
        if (TextUtils.equals("1", item.getTargetType())) {
            Person person = DBManager.getInstance().findById(item.getTargetId(), Person.class);
            ((CharAvatarView) helper.getView(R.id.iv_pick_conversation_avatar)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ImageLoaderUtil.getInstance().displayRoundAvatar(person.getAvatarUrl(), person.getCharacter(),
                    (CharAvatarView) helper.getView(R.id.iv_pick_conversation_avatar));
        } else {
            ((CharAvatarView) helper.getView(R.id.iv_pick_conversation_avatar)).setScaleType(mDefaultAvatarScaleType);
            ImageLoaderUtil.getInstance().displayRoundAvatar(item.getAvatar(), item.getCharacter(),
                    (CharAvatarView) helper.getView(R.id.iv_pick_conversation_avatar));
        }
        ((CheckBox) helper.getView(R.id.cb_pick_conversation_select))
                .setChecked(isItemChecked(Integer.valueOf(item.getId())));
    }
}
