/*
 * Declares the presenter–view contract for the chat screen. Presenter lists the user actions the
 * screen forwards: receiving, sending, resending, relaying, collecting, withdrawing and deleting
 * messages, drafts, email and SMS export, net-disk saves and custom emoji. View lists the
 * callbacks the presenter uses to render results: showing, updating, locating and removing
 * messages, dialogs, toasts and navigation. Neither side holds state here; the view exposes its
 * conversation id and Context through getters.
 */
package com.eltevel.wechat.ui.conversation.chat;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;

import com.eltevel.wechat.base.BasePresenters;
import com.eltevel.wechat.base.BaseView;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Emoji;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.ui.ImagePicker.bean.ImageItem;

import java.util.ArrayList;
import java.util.List;

public interface ChatContract {

    interface Presenter extends BasePresenters {
        /**
         * 接收消息
         *
         * @param message            新消息或更新的消息
         * @param shouldShowAsNewMsg 是否看成新消息显示
         */
        void loadReceivedMessage(Message message, boolean shouldShowAsNewMsg);

        /**
         * 保存草稿
         */
        void saveDraftMessage(String text);

        /**
         * 发送文本消息
         */
        void sendTextMessage(String text, String AtContactIds);

        /**
         * 发送图片消息
         */
        void sendImageMessage(List<ImageItem> images, boolean sendOriginalPicture);

        /**
         * 发送语音消息
         */
        void sendVoiceMessage(String filePath, long timeLen);

        /**
         * 重发消息
         *
         * @param message 发送失败的消息
         */
        void resendMessage(Message message);

        /**
         * 转发消息
         */
        void relayMessage(List<Conversation> conversations, List<Message> messages);

        /**
         * 查看消息
         */
        void viewMessages(String messageIds);

        /**
         * 选人
         */
        void pickPersons();

        /**
         * 加载草稿
         */
        void loadDraftMessage();

        /**
         * 更新会话相关信息
         */
        void updateConversationInfo(String conversationId);

        /**
         * 发送邮件
         */
        void sendEmail(SparseArray<Message> messages);

        /**
         * 发送短信
         */
        void sendSms(String text);

        /**
         * 收藏消息
         */
        void collectMessages(SparseArray<Message> messages);

        /**
         * 撤回消息
         */
        void withDrawMessage(Message message);

        /**
         * 删除消息
         */
        void deleteMessage(Message message);

        /**
         * 批量删除消息
         */
        void removeMessages(List<String> messageIds);

        /**
         * 保存消息中的图片至网盘
         */
        void saveImageToNetDisk(long netDiskId, Message message);

        /**
         * 存入网盘
         */
        void saveSharedFileToNetDisk(long netDiskId, Message message);

        /**
         * 发送表情消息
         */
        void sendEmojiMessage(Emoji emoji);

        /**
         * 添加表情到我的表情
         */
        void addEmoji(Message msg);

        /**
         * 删除我的表情
         */
        void deleteEmoji(Emoji emoji);

        /**
         * 发送日程分享消息
         */
        void sendScheduleShareMessage(String content, String type);

        /**
         * 发送文件分享消息
         */
        void sendFileShareMessage(String fileId, String fileName, String fileSize, long createdTime);
    }

    interface View extends BaseView {
        /**
         * Declared without arguments, so whatever it loads has to come from the view's own
         * conversation state.
         */
        void loadMessages();

        /**
         * 展示新消息
         */
        void showNewMessage(Message message);

        /**
         * 更新消息
         *
         * @param message 待更新消息
         * @param scrollToLast 更新处理后，聊天界面是否滚动至底部
         */
        void updateMessage(Message message, boolean scrollToLast);

        /** 显示聊天输入框及会话头部显示/隐藏控制 */
        void showChatHeaderAndFooter(Conversation conversation);

        /**
         * Used for short feedback text, the same role the collection view's showToast plays.
         */
        void showToast(String message);

        /**
         * 显示输入框草稿
         */
        void showDraftMessage(String draft);

        /**
         * Gives the presenter the id of the conversation being displayed.
         */
        String getConversationId();

        /**
         * 定位到指定消息
         */
        void locateMessage(Message locatedMessage);

        /**
         * Supplies the Android Context the presenter needs for calls that take one.
         */
        Context getContext();

        /**
         * 跳到群成员
         *
         * @param conversation 会话
         */
        void goToGroupMemberActivity(Conversation conversation);

        /**
         * 跳去选人界面
         */
        void goToPickActivity();

        /**
         * 多选模式，显示菜单栏
         */
        void enableMultiChoice(boolean isEnable);

        /**
         * 发送邮件
         */
        void sendEmail(String text, String url, String friendlyUrlStr, ArrayList<Uri> imgUris);

        /**
         * 发送短信
         */
        void sendSms(String text, String sendUrl, String message);

        /**
         * Single-message counterpart of removeMessages; the presenter's removeMessages takes ids,
         * while this view side receives Message objects.
         */
        void removeMessage(Message message);

        /**
         * 显示进度框
         */
        void showProgressDialog(String message);

        /**
         * 隐藏进度框
         */
        void hideProgressDialog();

        /** 撤回处理 */
        void withdrawMessage(Message message);

        /** 删除消息处理 */
        void removeMessages(List<Message> realRemoveList);

        /**
         * Carries no data, so the refreshed emoji panel must be rebuilt from the view's own
         * source.
         */
        void updateCustomEmojiFragment();
    }
}
