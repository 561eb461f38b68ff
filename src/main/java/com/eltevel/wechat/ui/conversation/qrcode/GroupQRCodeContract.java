/*
 * Declares the group QR code screen's presenter, which shares a bitmap to picked conversations,
 * and its view, which renders the code, shows toasts and a progress dialog, and supplies a
 * Context.
 */
package com.eltevel.wechat.ui.conversation.qrcode;

import android.content.Context;
import android.graphics.Bitmap;

import com.eltevel.wechat.base.BasePresenters;
import com.eltevel.wechat.base.BaseView;
import com.eltevel.wechat.db.models.Conversation;

import java.util.List;

public interface GroupQRCodeContract {
    interface Presenter extends BasePresenters {
        void shareQRCode(List<Conversation> selConversations, Bitmap bitmap);
    }

    interface View extends BaseView {
        void showToast(String message);

        void showGroupQRCode();

        Context getContext();

        void showProgressDialog(String message);

        void hideProgressDialog();
    }
}
