/*
 * Renders net-disk file messages as rows and tracks a multi-choice selection keyed by messageId.
 * setEnableMultichoice always empties the selection and rebinds every row, so checkboxes appear or
 * disappear together. setItemChecked changes only the map, so callers must refresh the affected
 * row themselves. getSelectedMessageVOs returns the adapter's own map, not a copy, so later clears
 * are visible to whoever holds it.
 */
package com.eltevel.wechat.ui.conversation.netdiskfile;

import android.view.View;
import android.widget.CheckBox;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.data.remote.vos.forXMPP.AttachmentVO;
import com.eltevel.data.remote.vos.forXMPP.MessageVO;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.utils.DateTimeUtil;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetDiskFileAdapter extends BaseQuickAdapter<MessageVO, BaseViewHolder> {

    private boolean enableMultichoice;
    /**
     * Keyed by messageId, so two messages with the same id count as one selection.
     */
    private Map<Long, MessageVO> mSelectedMessageVOs;  //被选中的Items

    public boolean isEnableMultichoice() {
        return enableMultichoice;
    }

    public void setEnableMultichoice(boolean enableMultichoice) {
        this.enableMultichoice = enableMultichoice;
        mSelectedMessageVOs.clear();
        notifyItemRangeChanged(0, getItemCount());   //根据数据集合的变化情况，重新刷新适配器的集合
    }

    public void setItemChecked(MessageVO messageVO, boolean checked) {
        if (checked) {
            mSelectedMessageVOs.put(messageVO.messageId, messageVO);
        } else {
            mSelectedMessageVOs.remove(messageVO.messageId);
        }
    }

    public boolean isItemChecked(long messageId) {
        // A message counts as checked only when its id is present in the map.
        return mSelectedMessageVOs.get(messageId) != null;
    }

    public int getCheckedItemCount() {
        return mSelectedMessageVOs.size();
    }

    public Map<Long, MessageVO> getSelectedMessageVOs() {
        return mSelectedMessageVOs;
    }

    public NetDiskFileAdapter(List<MessageVO> data, boolean enableMultichoice) {
        super(R.layout.item_conversation_info_group_file, data);
        this.enableMultichoice = enableMultichoice;
        mSelectedMessageVOs = new HashMap<>();
    }

    @Override
    protected void convert(BaseViewHolder helper, MessageVO item) {
        AttachmentVO attachmentVO = null;
        // Keeps the last attachment of type "2". The code below dereferences it, so every item
        // needs at least one such attachment.
        for (AttachmentVO attachment : item.attachments) {
            if (attachment.type.equals("2")) {
                attachmentVO = attachment;
            }
        }
        helper.setText(R.id.tv_file_name, attachmentVO.content);
        // The owner text shows the name of a Person found locally, and is cleared otherwise.
        Person person = DBManager.getInstance().findById(item.senderId, Person.class);
        if (person != null && person.getName() != null) {
            helper.setText(R.id.tv_file_owner, person.getName());
        } else {
            helper.setText(R.id.tv_file_owner, "");
        }
        helper.setText(R.id.tv_file_time, DateTimeUtil.formatDateTime("yyy-MM-dd HH:mm", item.sendTime));
        // The icon comes from the same type "2" attachment's URL, with no character passed.
        ImageLoaderUtil.getInstance().displayRoundAvatar(attachmentVO.url, null, (CharAvatarView) helper.getView(R.id.iv_file_icon));
        CheckBox cb_choice = helper.getView(R.id.cb_choice);
        // The checkbox state is set on every bind, so a reused row never keeps another item's
        // check.
        if (isEnableMultichoice()) {
            cb_choice.setVisibility(View.VISIBLE);
            cb_choice.setChecked(isItemChecked(item.messageId));
        } else {
            cb_choice.setVisibility(View.GONE);
        }
    }
}
