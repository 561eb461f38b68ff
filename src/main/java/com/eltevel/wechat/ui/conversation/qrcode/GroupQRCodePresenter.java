/*
 * Drives the group QR code screen: subscribe asks the view to render the code. shareQRCode sends
 * the bitmap as an image message to each picked conversation through MessageSendService. The send
 * outcome reaches the activity by broadcast, not through this class.
 */
package com.eltevel.wechat.ui.conversation.qrcode;

import android.graphics.Bitmap;

import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Attachment;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.service.MessageSendService;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.FileUtil;
import com.eltevel.wechat.utils.PicUtil;

import java.io.File;
import java.util.List;

public class GroupQRCodePresenter implements GroupQRCodeContract.Presenter {
    private final GroupQRCodeContract.View mView;

    public GroupQRCodePresenter(GroupQRCodeContract.View view) {
        mView = view;
    }

    @Override
    public void subscribe() {
        mView.showGroupQRCode();
    }

    @Override
    public void unSubscribe() {

    }

    @Override
    public void shareQRCode(List<Conversation> selConversations, Bitmap codeBitmap) {
        // For each conversation, a Message of type "103" from the cached user id is built, stamped
        // with the current time. An Attachment pointing at a fresh temporary JPEG is created and
        // sized to the bitmap. SQLs.updateConversation is called, and the pair is passed to
        // MessageSendService.startSendImageMessage.
        for (Conversation conversation : selConversations) {
            String data = Cache.getConstant(mView.getContext(), "userId");
            Message message = new Message(null, data, conversation.getId(), null, "103", null, null, Long.valueOf(System.currentTimeMillis()), "0", "0", null);
            // The bitmap is written to a new file for each conversation, so every message gets its
            // own file.
            File dataFile = PicUtil.saveBitmap(codeBitmap, FileUtil.genTempFilePath("photo-jpeg") + ".jpg");
            Attachment attachment = new Attachment("图片", "2", dataFile.getAbsolutePath(), Float.valueOf(codeBitmap.getWidth()), Float.valueOf(codeBitmap.getHeight()), 0, null);
            SQLs.updateConversation(conversation.getId());
            MessageSendService.startSendImageMessage(mView.getContext(), message, attachment);
        }
    }
}
