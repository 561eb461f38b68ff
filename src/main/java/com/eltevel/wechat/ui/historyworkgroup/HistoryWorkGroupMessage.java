/*
 * Wraps a MessageVO so a multi-type list adapter can pick a row layout from the message's type
 * code and from whether the current user sent it.
 */
package com.eltevel.wechat.ui.historyworkgroup;

import android.text.TextUtils;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.eltevel.data.remote.vos.forXMPP.MessageVO;
import com.eltevel.wechat.app.MyApp;
import com.eltevel.wechat.utils.Cache;

public class HistoryWorkGroupMessage implements MultiItemEntity {
    public MessageVO messageVO;

    public HistoryWorkGroupMessage(MessageVO messageVO) {
        this.messageVO = messageVO;
    }

    @Override
    public int getItemType() {
        String userId = Cache.getConstant(MyApp.instance, "userId");
        // senderId is turned into a string to compare with the cached user id; when they differ
        // the message is treated as someone else's.
        boolean isSendByMe = TextUtils.equals("" + messageVO.senderId, userId);
        // Own and others' messages get separate view types; types 201 and 401 share one
        if (messageVO.type.equals("103")) {
            return isSendByMe ? 2 : 3;
        }
        else if (messageVO.type.equals("105") || messageVO.type.equals("107")) {
            return isSendByMe ? 4 : 5;
        }
        else if (messageVO.type.equals("102")) {
            return isSendByMe ? 6 : 7;
        }
        else if (messageVO.type.equals("201") || messageVO.type.equals("401")) {
            return 8;
        }
        else {
            // Any other type code falls back to 1 when sent by the current user and 0 otherwise;
            // for comparison, a "105" message from someone else gives 5.
            return isSendByMe ? 1 : 0;
        }
    }
}
