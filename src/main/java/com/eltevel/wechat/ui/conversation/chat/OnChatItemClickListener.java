/*
 * Callbacks a chat item raises when its photo, avatar, rich content, special link, voice text,
 * error-state button or the message itself is tapped or long-pressed; each passes the views or
 * models the handler needs.
 */
package com.eltevel.wechat.ui.conversation.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltevel.wechat.db.models.Attachment;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.db.models.Person;

public interface OnChatItemClickListener {
    void onPhotoClick(ImageView imageView, Attachment attachment);
    void onAvatarClick(String senderId);
    void onAvatarLongClick(Person sender,String avatarUrl, boolean isSentBySelf);
    void onRichContentClick(String type, String url);
    void onSpecialUrlClick(String type, String url);
    void onMessageLongClick(View view, Message message);
    void onVoiceTextClick(String content,TextView contentTxt,Message mMessage);
    void onErrorStateBtnClick(Message message);
}
