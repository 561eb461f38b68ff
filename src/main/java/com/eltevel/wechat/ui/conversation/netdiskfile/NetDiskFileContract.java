/*
 * Defines both sides of the conversation net-disk file screen. The View switches between loading,
 * empty, error and content states and offers dialog and toast hooks. The Presenter loads files by
 * a filter string and forwards or copies selected messages keyed by messageId.
 */
package com.eltevel.wechat.ui.conversation.netdiskfile;

import android.content.Context;

import com.eltevel.data.remote.vos.forXMPP.MessageVO;
import com.eltevel.wechat.base.BasePresenters;
import com.eltevel.wechat.base.BaseView;
import com.eltevel.wechat.db.models.Conversation;

import java.util.List;
import java.util.Map;

public interface NetDiskFileContract {

    interface View extends BaseView {

        /**
         * Gives the presenter a Context without needing to know the concrete activity type.
         */
        Context getContext();

        /**
         * 获取会话ID
         */
        String getConversationId();

        /**
         * 显示服务器端返回的网盘文件信息
         */
        void showData(List<MessageVO> data);

        /**
         * 显示加载
         */
        void showLoadingView();

        /**
         * 显示空布局
         */
        void showEmptyView();

        /**
         * 显示错误布局
         */
        void showErrorView();

        /**
         * 显示进度框
         */
        void showProgressDialog(String content);

        /**
         * 隐藏进度框
         */
        void hideProgressDialog();

        /**
         * 显示Toast提示
         */
        void showToast(String content);

    }

    /**
     * shareNetDiskFile and copyNetDiskFile both take selected messages as a map keyed by
     * messageId, which is the form the adapter keeps them in.
     */
    interface Presenter extends BasePresenters {

        /**
         * 加载数据
         *
         * @param filter 要过滤的内容
         */
        void loadNetDiskFiles(String filter);

        /**
         * 转发网盘文件
         */
        void shareNetDiskFile(List<Conversation> selectedConversations, Map<Long, MessageVO> selectedMessageVOs);

        /**
         * 上传网盘文件
         */
        void copyNetDiskFile(long fid, Map<Long, MessageVO> selectedMessageVOs);

    }
}
