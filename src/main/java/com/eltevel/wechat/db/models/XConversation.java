/*
 * Pairs a conversation with its unread message count; both fields are public and mutable.
 */
package com.eltevel.wechat.db.models;

public class XConversation {

    public Conversation conversation;
    public long unReadMsgCount;

    public XConversation(Conversation conversation, long unReadMsgCount) {
        this.conversation = conversation;
        this.unReadMsgCount = unReadMsgCount;
    }
}
