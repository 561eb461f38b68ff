/*
 * Pairs a conversation id with its messages that matched a search; `SearchActivity` opens a list
 * of matches for more than one message, and the chat otherwise.
 */
package com.eltevel.wechat.ui.search;

import com.eltevel.wechat.db.models.Message;

import java.util.List;

public class SearchMessageResult{
    public SearchMessageResult(String conversationId, List<Message> messageList) {
        this.conversationId = conversationId;
        this.messageList = messageList;
    }
    public String conversationId;
    public List<Message> messageList;

}
