/*
 * Conversation summary that Result resolves when "@class" is "ConversationResult".
 */
package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 会话
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversationResult extends Result {

    public long id;

    public String content;//发给服务器的数据

    public String title;//标题

    public String lastMessage;//最近一条消息内容

    /**
     * Boxed Long, so it stays null when the reply has no last message time.
     */
    public Long lastMessageTime;//最近一条消息时间
}
