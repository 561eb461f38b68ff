/*
 * Pairs an attachment with the sender and message ids of the message that carried it, one per
 * loader row.
 */
package com.eltevel.wechat.ui.conversation.chatfile;

import com.eltevel.wechat.db.models.Attachment;

public class ChatFile {
    public String senderId, remoteMessageId;
    public Attachment attachment;

    public ChatFile(String senderId, String remoteMessageId, Attachment attachment) {
        this.senderId = senderId;
        this.remoteMessageId = remoteMessageId;
        this.attachment = attachment;
    }
}
