/*
 * Defines the screen contract for a conversation's info page: the view methods the presenter calls
 * to read the conversation id and context, show dialogs and toasts, and navigate, and the
 * presenter actions for muting, pinning, clearing history and managing group membership.
 */
package com.eltevel.wechat.ui.conversation.info;

import android.content.Context;

import com.eltevel.wechat.base.BasePresenters;
import com.eltevel.wechat.base.BaseView;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.db.models.WorkGroup;

import java.util.List;

public interface ConversationInfoContract {
    interface View extends BaseView {
        Context getContext();

        void setViewData(Conversation conversation);

        void goBack();

        void showToast(String txt);

        /**
         * 添加群成员后，刷新群成员列表
         *
         * @param conversation
         */
        void updateGroupMembers(Conversation conversation);

        /**
         * Receives a conversation id; the presenter passes the id of the conversation found for a
         * newly created group.
         */
        void enterConversation(String conversation);

        void showProgressDialog(String message);

        void hideProgressDialog();

        /**
         * May be empty; the presenter checks it before every database lookup.
         */
        String getConversationId();
    }

    interface Presenter extends BasePresenters {
        /**
         * 消息免打扰开关
         *
         * @param type
         */
        void silentConversation(long id, String type);

        /**
         * 置顶聊天
         *
         * @param conversation
         * @param top
         */
        void topConversation(Conversation conversation, boolean top);

        /**
         * 清空聊天记录
         */
        void clearConversationMessages();

        /**
         * 解散群组
         *
         * @param workGroup
         */
        void delWorkGroup(WorkGroup workGroup);

        /**
         * 退出群
         *
         * @param workGroup
         */
        void leaveWorkGroup(WorkGroup workGroup);

        /**
         * 添加群成员
         *
         * @param workGroupId
         * @param ids
         */
        void addWorkGroupPersons(String workGroupId, String ids);

        /**
         * 创建群聊
         *
         * @param data
         */
        void addWorkGroup(List<Person> data);
    }
}
