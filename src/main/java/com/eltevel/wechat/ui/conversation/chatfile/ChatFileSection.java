/*
 * Holds either a header label or a ChatFile, so one adapter list can interleave month headers with
 * files.
 */
package com.eltevel.wechat.ui.conversation.chatfile;

import com.chad.library.adapter.base.entity.SectionEntity;

public class ChatFileSection extends SectionEntity<ChatFile> {

    public ChatFileSection(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public ChatFileSection(ChatFile chatFile) {
        super(chatFile);
    }
}
