/*
 * Contract for the web view screen. The presenter handles the page's native requests: previewing
 * files and voice, sharing or sending to conversations, and passing URLs, images, voice, persons
 * and locations back. It also covers schedule entries, collections and WeChat pay. The view
 * supplies the Context, progress dialog, toasts, the current conversation id, and the
 * BridgeWebView with its BridgeCallBack.
 */
package com.eltevel.wechat.ui.webview;

import android.content.Context;

import com.eltevel.common.jsbridge.BridgeCallBack;
import com.eltevel.common.jsbridge.BridgeWebView;
import com.eltevel.wechat.base.BasePresenters;
import com.eltevel.wechat.base.BaseView;
import com.eltevel.wechat.db.models.Conversation;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;
import java.util.List;

/**
 * WebViewContract
 */
public interface WebViewContract {

    interface Presenter extends BasePresenters {

        void previewFile(Object object);

        /**
         * The Object parameters here and below hold raw payloads; the interface fixes no concrete
         * type for them.
         */
        void onShareMessage(Object object, List<Conversation> conversations);

        void onSendMessage(Object object, String thread_id);

        void shareUrl(List<Conversation> conversations, String url);

        void callbackUrl(String msg);

        void callbackImage(File msg);

        /**
         * 预览语音
         */
        void previewVoice(Object object);

        /**
         * 回调语音字符串信息
         *
         * @param filePath 语音字符串
         * @param duration 时长
         */
        void callbackVoice(File filePath, String duration);

        /**
         * 回调人员信息
         */
        void callbackPersons(String persons);

        /**
         * 返回当前会话的ID集合与姓名集合
         *
         * @return 字符串结果集
         */
        String getPersonIdsAndNames(String discussGroupId);

        /**
         * 添加到单记事表里面
         *
         * @param object 事件字符串
         */
        void addScheduleEvent(Object object);

        /**
         * Takes a String, unlike the schedule methods, which take an Object.
         */
        void addCollection(String str);
        /**
         * 删除单记事表里面某条数据
         *
         * @param content 事件字符串
         */
        void deleteScheduleEvent(Object content);

        /**
         * 调用微信支付接口
         */
        void requestWeiXinPay(Object parmas, IWXAPI api);

        /**
         * 回调微信支付结果
         */
        void callbackWeiXinPayResult(int errCode);

        void callbackLocation(String address, double latitude, double longitude);
    }

    interface View extends BaseView {

        Context getContext();

        void showProgressDialog(String dialogInfo);

        void hideProgressDialog();

        void showToast(String msg);

        String getConversationId();

        /**
         * The presenter reaches the WebView and its bridge callback only through the view, not by
         * keeping its own references.
         */
        BridgeWebView getBridgeWebview();

        BridgeCallBack getBridgeCallBack();
    }
}
