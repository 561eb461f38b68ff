/*
 * Handles each incoming chat packet on the IntentService worker thread by switching on the type
 * string of the serialized MessageVO carried in the intent extras. Some types only forward the
 * message, some update a stored message or the web-client monitoring state, and the rest store the
 * message with its attachments under its conversation. Branches that can answer at once send the
 * MESSAGE_PROCESS_FINISHED local broadcast directly. The 301, 401 and missing-conversation
 * branches first run an incremental refresh through DataUpdater and broadcast only if that refresh
 * reports success. Each broadcast echoes packetId, fromId and toId so the receiver can match the
 * result to its packet.
 */
package com.eltevel.wechat.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.eltevel.common.utils.PollingUtil;
import com.eltevel.data.remote.vos.forXMPP.AttachmentVO;
import com.eltevel.data.remote.vos.forXMPP.MessageVO;
import com.eltevel.wechat.app.MyApp;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Attachment;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.updater.DataUpdateListener;
import com.eltevel.wechat.updater.DataUpdater;
import com.eltevel.wechat.utils.Cache;

public class MessageProcessService extends IntentService {

    public MessageProcessService() {
        super("MessageProcessService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // The three ids are not used for processing; they are only copied back into whichever
            // broadcast this intent ends with.
            String packetId = intent.getExtras().getString("packetId");
            String fromId = intent.getExtras().getString("fromId");
            String toId = intent.getExtras().getString("toId");
            MessageVO messageVo = (MessageVO) intent.getExtras().getSerializable("messageVo");
            // The numeric ids from the payload are turned into strings to fit the Message model,
            // and the last three constructor arguments are fixed to "4", "0" and null for every
            // incoming message.
            final Message message = new Message("" + messageVo.messageId, "" + messageVo.senderId, "" + messageVo.conversationId, messageVo.fromAppId,
                    messageVo.type, messageVo.title, messageVo.content, messageVo.randomId, messageVo.sendTime,
                    "4", "0", null);

            if (messageVo.type.equals("301")) {
                // Type 301 sends no Message: the increments to refresh come from the payload, and
                // on success the listener sends DATA_UPDATED followed by a finished broadcast
                // whose message is null.
                updateIncrements(messageVo.increments, null, null, packetId, fromId, toId);
            } else if (messageVo.type.equals("202")) {
                //表明是自己发送的消息的回执
                Message dbMessage = SQLs.findMessageByMessageId(message.getMessageId());
                // Only a receipt for a locally known message changes the database; copying the
                // local row id lets receivers find that row, and the state change is applied by
                // messageId. The broadcast goes out whether or not the row was found.
                if (dbMessage != null) {
                    message.setId(dbMessage.getId());
                    SQLs.updateMessageState("" + messageVo.messageId, "2");
                }
                sendBroadcast(message, packetId, fromId, toId);
            } else if (TextUtils.equals("602", messageVo.type)) {
                //webClient确认登录，修改在线状态，同时记录下要监控的客户端id
                MyApp.instance.setClientOnSilent(true);
                // The value cached under onlineWebClientId is the current userId read from the
                // same cache, so it can be read back later under the new key.
                Cache.addConstant(this, "onlineWebClientId", Cache.getConstant(this, "userId", ""));
                // Starts repeated runs of WebClientStateMonitorService with an interval argument
                // of 10; the 603 branch below stops this polling.
                PollingUtil.startPollingService(this, 10, WebClientStateMonitorService.class, WebClientStateMonitorService.ACTION);
                sendBroadcast(message, packetId, fromId, toId);
            } else if (TextUtils.equals("601", messageVo.type)) {
                // Types 601 and 605 change nothing locally and are only forwarded to listeners.
                sendBroadcast(message, packetId, fromId, toId);
            } else if (TextUtils.equals("605", messageVo.type)) {
                sendBroadcast(message, packetId, fromId, toId);
            } else if (TextUtils.equals("603", messageVo.type)) {
                //清除在线的webClient记录并停止监控
                Cache.removeConstant(this, "onlineWebClientId");
                PollingUtil.stopPollingService(this, WebClientStateMonitorService.class, "com.eltevel.wechat.service.WebClientStateMonitorService");
                sendBroadcast(message, packetId, fromId, toId);
            } else if (messageVo.type.equals("201")) {
                // Type 201 broadcasts a separate Message built by createDrawMsg from the content
                // and id, and nothing is stored here.
                sendBroadcast(Message.createDrawMsg(messageVo.content, "" + messageVo.messageId), packetId, fromId, toId);
            } else if (messageVo.type.equals("401")) {
                // Type 401 refreshes the fixed increment set "2,3,6" and passes no MessageVO, so a
                // message saved in the callback gets no attachments, because saveMessage skips
                // them when the VO is null.
                updateIncrements("2,3,6",message,null,packetId,fromId,toId);
            } else {
                //会话不存在时先更新数据，否则直接保存消息
                Conversation conversation = DBManager.getInstance().findById("" + messageVo.conversationId, Conversation.class);
                // A message for an unknown conversation triggers the full "1,2,3,4,5,6" refresh;
                // the callback then looks the conversation up again and saves the message there.
                if (conversation == null) {
                    updateIncrements("1,2,3,4,5,6", message,messageVo, packetId, fromId, toId);
                } else {
                    // A hidden conversation (isVisible "0") is made visible again before the new
                    // message is added to it.
                    if (conversation.getIsVisible().equals("0")) {
                        SQLs.setConversationVisible(conversation);
                    }
                    // A message whose sender is the logged-in user is stored with state "1"
                    // instead of the "4" set in the constructor.
                    if (TextUtils.equals(Cache.getConstant(MyApp.instance, "userId"), message.getSenderId())) {
                        message.setState("1");
                    }
                    // The existence check keeps a redelivered packet from being stored twice, but
                    // the finished broadcast is still sent for it.
                    if(!SQLs.isMessageExist(message)) {
                        saveMessage(messageVo,message,conversation);
                    }
                    sendBroadcast(message, packetId, fromId, toId);
                }
            }
        }
    }

    /**
     * When DataUpdater reports failure, nothing is broadcast, so the packet gets no finished
     * notice.
     */
    private void updateIncrements(final String increments, final Message message,final MessageVO msgVo, final String packetId, final String fromId, final String toId) {
        DataUpdater.update(this, increments, new DataUpdateListener() {
            @Override
            public void onResult(boolean isSuccess) {
                if (isSuccess) {
                    if(message != null) {
                        Conversation conversation = DBManager.getInstance().findById(message.getConversationId()+"",Conversation.class);
                        // If the conversation is still missing after a successful update, the
                        // message cannot be saved and is broadcast without a local row.
                        if(conversation == null) {
                            sendBroadcast(message, packetId, fromId, toId);
                        } else {
                            if(!SQLs.isMessageExist(message)) {
                                saveMessage(msgVo,message,conversation);
                            }
                            sendBroadcast(message, packetId, fromId, toId);
                        }
                    } else {
                        // DATA_UPDATED is sent before the finished broadcast so that receivers of
                        // the finished event can already see the refreshed data.
                        sendDataUpdatedBroadcast();
                        sendBroadcast(null, packetId, fromId, toId);
                    }
                }
            }
        });
    }

    /**
     * The broadcast is local to the app, and message may be null, as it is after a 301 refresh.
     */
    private void sendBroadcast(Message message, String packetId, String fromId, String toId) {
        Intent intent = new Intent("com.eltevel.wechat.action.MESSAGE_PROCESS_FINISHED");
        intent.putExtra("message", message);
        intent.putExtra("packetId", packetId);
        intent.putExtra("fromId", fromId);
        intent.putExtra("toId", toId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendDataUpdatedBroadcast() {
        Intent intent = new Intent("com.eltevel.wechat.action.DATA_UPDATED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void saveMessage(MessageVO vo,Message message,Conversation conversation) {
        // Attachments are written only when SQLs.saveMessage reports success, and each one is
        // linked to the message through message.getId().
        if(SQLs.saveMessage(message,conversation)) {
            if(vo != null && vo.attachments != null && !vo.attachments.isEmpty()) {
                saveAttachments(vo,message);
            }
        }
    }

    private void saveAttachments(MessageVO vo,Message message) {
        for(AttachmentVO attachmentVo : vo.attachments) {
            // An empty fileId is stored as 0, and otherwise it is parsed as a long: "123" becomes
            // 123, while a non-numeric value throws NumberFormatException and stops the remaining
            // attachments.
            Attachment attachment = new Attachment(attachmentVo.title,attachmentVo.name,attachmentVo.content,
                    attachmentVo.type,attachmentVo.url,attachmentVo.duration,TextUtils.isEmpty(attachmentVo.fileId) ? 0 : Long.valueOf(attachmentVo.fileId),
                    message.getId()+"",attachmentVo.width,attachmentVo.height,attachmentVo.original,attachmentVo.data,attachmentVo.dataType);
            DBManager.getInstance().saveBindId(attachment);
        }
    }

}
