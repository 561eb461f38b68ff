/*
 * Binds the message tab's rows for a sectioned RecyclerView adapter: header rows show their text
 * with a mute or unmute phone icon chosen by the app-wide silent flag, and conversation rows are
 * filled from the local database at bind time. Each conversation row looks up its avatar source,
 * latest message and any cached draft while binding, so a row reflects current data every time the
 * list is rebound.
 */
package com.eltevel.wechat.ui.home.message;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.MyApp;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.DateTimeUtil;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

import java.util.Date;
import java.util.List;

/**
 * Conversation rows (title, avatar, latest message, time, unread badge) under an optional
 * web-client-online header row.
 */
public class ConversationListAdapter extends BaseSectionQuickAdapter<ConversationSection, BaseViewHolder> {

    /**
     * The first layout is for conversation rows and the second for header rows.
     */
    public ConversationListAdapter(int layoutResId, int webOnlineLayoutResId, List<ConversationSection> data) {
        super(layoutResId, webOnlineLayoutResId, data);
    }

    @Override
    protected void convertHead(BaseViewHolder helper, ConversationSection item) {
        // The silent flag is read again on every bind.
        helper.setText(R.id.tv_web_online, item.header);
        ((ImageView) helper.getView(R.id.iv_web_online)).setImageResource(MyApp.instance.isClientOnSilent()
                ? R.drawable.icon_phone_mute : R.drawable.icon_phone_unmute);
    }

    @Override
    protected void convert(BaseViewHolder helper, ConversationSection item) {
        // The section library calls this only for non-header items, so t is set here.
        Conversation conversation = item.t.conversation;
        helper.setText(R.id.tv_msg_title, conversation.getTitle());

        CharAvatarView avatarView = helper.getView(R.id.iv_msg_avatar);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Person person = null;
        // Target type "1" with a target id is looked up as a person so the avatar comes from the
        // person record; any other case, or no person found, falls back to the conversation's own
        // avatar and character.
        if (TextUtils.equals("1", conversation.getTargetType()) && conversation.getTargetId() != null) {
            person = DBManager.getInstance().findById(conversation.getTargetId(), Person.class);
        }
        if (person != null) {
            ImageLoaderUtil.getInstance().displayRoundAvatar(person.getAvatarUrl(), person.getCharacter(), avatarView);
        } else {
            ImageLoaderUtil.getInstance().displayRoundAvatar(conversation.getAvatar(), conversation.getCharacter(), avatarView);
        }

        // The summary row (no id) stands for all system conversations.
        Message latest = conversation.getId() == null ? SQLs.getLatestSystemMessage()
                : SQLs.getLatestMessage(conversation.getId());
        String content = "";
        if (latest != null) {
            String type = Message.typeToChinese(latest.getType());
            // A text message, or a type with no label, shows its content; any other type shows its
            // label in place of the raw content.
            content = (TextUtils.isEmpty(type) || "文本".equals(type)) ? latest.getContent() : type;
            helper.setText(R.id.tv_msg_time, DateTimeUtil.genSendTimeString(new Date(latest.getSendTime())));
        } else {
            // With no message found the time comes from the conversation's stored last-message
            // time, or is blank if that is null.
            helper.setText(R.id.tv_msg_time, conversation.getLastMsgTime() == null ? ""
                    : DateTimeUtil.genSendTimeString(new Date(conversation.getLastMsgTime())));
        }
        // Draft and @ prefixes apply only to real conversations, never to the system summary row
        // whose id is null.
        if (conversation.getId() != null) {
            String draft = Cache.getConstant(mContext, conversation.getId() + "_draftMsg");
            // A saved draft wins and replaces the message text entirely; otherwise an unread @
            // mention only prefixes it, and is checked only when the unread count is above zero.
            if (!TextUtils.isEmpty(draft)) {
                content = "[草稿]" + draft;
            } else if (item.t.unReadMsgCount > 0
                    && SQLs.hasUnReadAtMessage(conversation.getId(), Cache.getConstant(mContext, "userId"))) {
                content = "[有人@我]" + content;
            }
        }
        helper.setText(R.id.tv_msg_content, content);

        // Counts above 99 show "99+"; a muted conversation shows its icon beside the time.
        if (item.t.unReadMsgCount > 0) {
            helper.getView(R.id.tv_msg_unread).setVisibility(View.VISIBLE);
            // For example 7 shows "7" and 120 shows "99+".
            helper.setText(R.id.tv_msg_unread, item.t.unReadMsgCount > 99 ? "99+" : "" + item.t.unReadMsgCount);
        } else {
            helper.getView(R.id.tv_msg_unread).setVisibility(View.GONE);
        }
        helper.getView(R.id.iv_msg_silent).setVisibility("1".equals(conversation.getSilent()) ? View.VISIBLE : View.GONE);

        // Pinned conversations keep a tinted background.
        int topIndex = TextUtils.isEmpty(conversation.getTopIndex()) ? 0 : Integer.valueOf(conversation.getTopIndex());
        // An empty top index counts as 0, and any value above 0 gives the tinted background.
        helper.itemView.setBackgroundResource(topIndex > 0 ? R.color.bg : R.color.white);
    }
}
