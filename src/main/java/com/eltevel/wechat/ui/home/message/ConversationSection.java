package com.eltevel.wechat.ui.home.message;

import com.chad.library.adapter.base.entity.SectionEntity;
import com.eltevel.wechat.db.models.XConversation;

/**
 * A conversation row, or the header row that shows the web-client-online banner.
 */
public class ConversationSection extends SectionEntity<XConversation> {

    public ConversationSection(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public ConversationSection(XConversation conversation) {
        super(conversation);
    }
}
