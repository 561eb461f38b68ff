/*
 * Callbacks from the chat input box panels to their host: sending voice, text and sms, emoji
 * selection and deletion, message actions, and two selectedFunction overloads, one taking a
 * built-in index and the other an app integration's appId and appUrl.
 */
package com.eltevel.wechat.widget.ChatInputBox;

import com.eltevel.wechat.db.models.Emoji;

public interface OnOperationListener {
    void onStartRecord();

    void sendVoiceMessage(String path, long length);

    void sendTextMessage(String from, String body);

    void selectedEmoji(Emoji emoji);

    void deleteEmoji(Emoji emoji);

    void selectedFunction(int pos);

    void pickPersons();

    void sendSms(String number);

    void sendEmailMessages();

    void deleteMessages();

    void favouriteMessages();

    void forwardMessages();

    void selectedFunction(String appId, String appUrl);
}
