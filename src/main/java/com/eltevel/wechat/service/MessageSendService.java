/*
 * Sends outgoing chat messages in the background. Static start helpers put a Message and its
 * Attachment data into an Intent under one of four actions; the resend helpers reuse those actions
 * and add a flag. onHandleIntent reads aesSecret, and for media also ossUrl, from the global
 * settings and routes to a post method. Voice and image paths first upload the local file, write
 * the returned URL and size or duration back to the stored Attachment, add an AttachmentVO, and
 * post the message only after the upload, chained through flatMap. Every outcome goes through one
 * shared listener, which updates the stored Message and sends MESSAGE_SEND_FINISHED. Image batches
 * are sent one after another by recursion over two queues.
 */
package com.eltevel.wechat.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.ImageResult;
import com.eltevel.data.remote.vos.MessageResult;
import com.eltevel.data.remote.vos.VoiceResult;
import com.eltevel.data.remote.vos.forXMPP.AttachmentVO;
import com.eltevel.data.remote.vos.forXMPP.MessageVO;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Attachment;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.utils.PicUtil;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import rx.Observable;
import rx.functions.Func1;

public class MessageSendService extends IntentService {

    /**
     * These action strings pick the send path in onHandleIntent. A resend has no action of its
     * own; it reuses one of these and sets EXTRA_RESEND.
     */
    private static final String SEND_COMMON = "com.eltevel.wechat.service.send.common";
    private static final String SEND_VOICE = "com.eltevel.wechat.service.send.voice";
    private static final String SEND_IMG = "com.eltevel.wechat.service.send.img";
    private static final String SEND_IMGS = "com.eltevel.wechat.service.send.imgs";

    /**
     * The attachment and message lists travel as Serializable extras and are cast back to List on
     * the receiving side.
     */
    private static final String EXTRA_MESSAGE = "com.eltevel.wechat.service.extra.message";
    private static final String EXTRA_ATTACHMENTS = "com.eltevel.wechat.service.extra.attachments";
    private static final String EXTRA_ATTACHMENT = "com.eltevel.wechat.service.extra.attachment";
    private static final String EXTRA_MESSAGES = "com.eltevel.wechat.service.extra.messages";
    private static final String EXTRA_RESEND = "com.eltevel.wechat.service.extra.resend";

    /**
     * This listener is shared by all send paths. On success it replaces the local messageId with
     * the server id, takes the server send time, sets state "1" and persists the change. On
     * failure it sets state "3" and persists that.
     */
    private MessageSendStateListener messageSendStateListener = new MessageSendStateListener() {
        @Override
        public void onMessageSendSuccessful(Message message, MessageResult result, boolean isReSend) {
            // The server id is stored in string form, for example id 1024 becomes messageId
            // "1024".
            String messageId = String.valueOf(result.id);
            message.setSendTime(result.sendTime);
            message.setMessageId(messageId );
            message.setState("1");
            DBManager.getInstance().update(message);
            sendBroadcast(message, isReSend);
        }

        @Override
        public void onMessageSendFailed(Message message) {
            message.setState("3");
            DBManager.getInstance().update(message);
            // The failure broadcast always reports isReSend as false, including for a failed
            // resend.
            sendBroadcast(message, false);
        }
    };

    public MessageSendService() {
        super("MessageSendService");
    }

    /********************************************************************************
     *************************用来触发发送不同类型的message的方法**********************
     *******************************************************************************/

    public static void startSendMessage(Context context, Message message, List<Attachment> attachments) {
        // The attachment list is cast to Serializable here, so the list implementation must be
        // serializable, otherwise the cast throws ClassCastException. A null list is allowed and
        // results in a message without attachments.
        Intent intent = new Intent(context, MessageSendService.class);
        intent.setAction(SEND_COMMON);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_ATTACHMENTS, (Serializable) attachments);
        context.startService(intent);
    }

    public static void startSendVoiceMessage(Context context, Message message, Attachment attachment) {
        Intent intent = new Intent(context, MessageSendService.class);
        intent.setAction(SEND_VOICE);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_ATTACHMENT, attachment);
        context.startService(intent);
    }

    public static void startSendImageMessage(Context context, Message message, Attachment attachment) {
        Intent intent = new Intent(context, MessageSendService.class);
        intent.setAction(SEND_IMG);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_ATTACHMENT, attachment);
        context.startService(intent);
    }

    /**
     * The two lists are paired by position: the attachment at index i belongs to the message at
     * index i.
     */
    public static void startSendImageMessages(Context context,List<Message> messages,List<Attachment> attachments) {
        Intent intent = new Intent(context, MessageSendService.class);
        intent.setAction(SEND_IMGS);
        intent.putExtra(EXTRA_MESSAGES, (Serializable) messages);
        intent.putExtra(EXTRA_ATTACHMENTS, (Serializable) attachments);
        context.startService(intent);
    }

    /**
     * The only difference from startSendMessage is EXTRA_RESEND, which is reported as isReSend in
     * the success broadcast.
     */
    public static void startReSendMessage(Context context, Message message, List<Attachment> attachments) {
        Intent intent = new Intent(context, MessageSendService.class);
        intent.setAction(SEND_COMMON);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_ATTACHMENTS, (Serializable) attachments);
        intent.putExtra(EXTRA_RESEND,true);
        context.startService(intent);
    }

    public static void startReSendVoiceMessage(Context context, Message message, Attachment attachment) {
        Intent intent = new Intent(context, MessageSendService.class);
        intent.setAction(SEND_VOICE);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_ATTACHMENT, attachment);
        intent.putExtra(EXTRA_RESEND,true);
        context.startService(intent);
    }

    public static void startReSendImageMessage(Context context, Message message, Attachment attachment) {
        Intent intent = new Intent(context, MessageSendService.class);
        intent.setAction(SEND_IMG);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_ATTACHMENT, attachment);
        intent.putExtra(EXTRA_RESEND,true);
        context.startService(intent);
    }

    /********************************************************************************
     *******************************实现IntentService*************************************
     *******************************************************************************/
    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with an unknown action is ignored. aesSecret is read once per intent and
        // passed to every post call.
        final String action = intent.getAction();
        String aesSecret = SQLs.getGlobalSettingValueByName("aesSecret");
        if (SEND_COMMON.equals(action)) {
            sendCommonMessage(aesSecret,(Message) intent.getSerializableExtra(EXTRA_MESSAGE), (List<Attachment>) intent.getSerializableExtra(EXTRA_ATTACHMENTS),
                    intent.getBooleanExtra(EXTRA_RESEND,false));
        } else if (SEND_VOICE.equals(action)) {
            // ossUrl is read only for the branches that upload a file before posting.
            String ossUrl = SQLs.getGlobalSettingValueByName("ossUrl");
            sendVoiceMessage(aesSecret,ossUrl,(Message) intent.getSerializableExtra(EXTRA_MESSAGE), (Attachment) intent.getSerializableExtra(EXTRA_ATTACHMENT),intent.getBooleanExtra(EXTRA_RESEND,false));
        } else if (SEND_IMG.equals(action)) {
            String ossUrl = SQLs.getGlobalSettingValueByName("ossUrl");
            sendImageMessage(aesSecret,ossUrl,(Message) intent.getSerializableExtra(EXTRA_MESSAGE), (Attachment) intent.getSerializableExtra(EXTRA_ATTACHMENT),intent.getBooleanExtra(EXTRA_RESEND,false));
        } else if(SEND_IMGS.equals(action)) {
            String ossUrl = SQLs.getGlobalSettingValueByName("ossUrl");
            sendImageMessages(aesSecret,ossUrl, (List<Message>)intent.getSerializableExtra(EXTRA_MESSAGES),(List<Attachment>)intent.getSerializableExtra(EXTRA_ATTACHMENTS));
        }
    }

    /********************************************************************************
     ********************************发送消息的真正操作********************************
     *******************************************************************************/
    private void sendCommonMessage(String aesSecret,Message message,List<Attachment> attachments, boolean isReSend) {
        // The send wrappers pass their arguments straight on to the matching post method.
        postCommonMessage(aesSecret,message,attachments,isReSend);
    }

    private void sendVoiceMessage(String aesSecret,String ossUrl,Message message, Attachment attachment,boolean isReSend) {
        postVoiceMessage(aesSecret,ossUrl,message,attachment,isReSend);
    }

    private void sendImageMessage(String aesSecret,String ossUrl,Message message,Attachment attachment,boolean isReSend) {
        postImageMessage(aesSecret,ossUrl,message,attachment,isReSend);
    }

    private void sendImageMessages(String aesSecret,String ossUrl, List<Message> messages,List<Attachment> attachments) {
        // Copying the lists into LinkedList queues lets the recursive overload take message and
        // attachment pairs with poll instead of an index. Each message needs a matching attachment
        // in the same position.
        Queue<Message> messageQueue = new LinkedList<>();
        messageQueue.addAll(messages);
        Queue<Attachment> attachmentQueue = new LinkedList<>();
        attachmentQueue.addAll(attachments);
        sendImageMessages(aesSecret,ossUrl,messageQueue,attachmentQueue);
    }

    //递归调用发送一系列图片消息
    private void sendImageMessages(final String aesSecret,final String ossUrl,final Queue<Message> imageMessageQueue, final Queue<Attachment> attachmentQueue) {
        //当队列中消息个数不为0时发送消息
        if(!imageMessageQueue.isEmpty()) {
            // Message and attachment are taken together, so both queues advance in step. An empty
            // message queue ends the recursion.
            final Message imgMessage = imageMessageQueue.poll();
            final Attachment attachment = attachmentQueue.poll();
            //对图片进行旋转处理(如有需要)
            final File rotateImageFile = PicUtil.rotateBitmap(new File(attachment.getLocalPath()));
            final MessageVO messageVO = Message.toMessageVO(imgMessage);
            // flatMap makes the message post wait for the image upload, because the post needs the
            // uploaded URL and the image size.
            Api.uploadImage(this, ossUrl, rotateImageFile, null)
                    .flatMap(new Func1<ImageResult, Observable<MessageResult>>() {
                        @Override
                        public Observable<MessageResult> call(ImageResult result) {
                            attachment.setUrl(result.html);
                            attachment.setWidth(result.width);
                            attachment.setHeight(result.height);
                            //更新图片附件
                            DBManager.getInstance().update(attachment);
                            messageVO.addAttachment(new AttachmentVO(attachment.getAttachmentType(), result.html, attachment.getWidth(), attachment.getHeight(), attachment.getOriginal()));
                            //只有在是对图片进行旋转了的时候才需要删除本地的旋转图片啊
                            if(PicUtil.readPictureDegree(attachment.getLocalPath()) == 90 || PicUtil.readPictureDegree(attachment.getLocalPath()) == 270) {
                                rotateImageFile.delete();//发送后删除本地旋转后的图片
                            }
                            return Api.postMessage(MessageSendService.this, aesSecret, messageVO);
                        }
                    })
                    .subscribe(new ResultObserver<MessageResult>() {
                        @Override
                        protected void onError(ApiException e) {
                            // An error from either the upload or the post marks only this message
                            // as failed, then the next message in the queue is sent.
                            messageSendStateListener.onMessageSendFailed(imgMessage);
                            //发送此条消息失败，跳过继续发送下一条
                            sendImageMessages(aesSecret,ossUrl,imageMessageQueue,attachmentQueue);
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onNext(MessageResult result) {
                            // The next message is started from this callback, so the batch goes
                            // one message at a time. Batch sends always report isReSend as false.
                            messageSendStateListener.onMessageSendSuccessful(imgMessage, result, false);
                            //发送完此条消息之后继续发送下一条
                            sendImageMessages(aesSecret,ossUrl,imageMessageQueue,attachmentQueue);
                        }
                    });
        }
    }

    /**
     * No upload happens here. Each attachment already has its URL and is converted with a null
     * duration and its fid in string form, for example fid 0 becomes "0".
     */
    private void postCommonMessage(String aesSecret,final Message message,List<Attachment> attachments, final boolean isReSend) {
        MessageVO messageVO = Message.toMessageVO(message);
        if (attachments != null) {
            for (Attachment attachment : attachments) {
                messageVO.addAttachment(new AttachmentVO(attachment.getTitle(), attachment.getName(), attachment.getContent(),
                        attachment.getAttachmentType(), attachment.getUrl(), null, attachment.getFid() + "",attachment.getData(),attachment.getDataType()));
            }
        }
        // The outcome is handled only in onNext and onError; onCompleted does nothing.
        Api.postMessage(this, aesSecret, messageVO)
                .subscribe(new ResultObserver<MessageResult>() {
                    @Override
                    protected void onError(ApiException e) {
                        messageSendStateListener.onMessageSendFailed(message);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(MessageResult result) {
                        messageSendStateListener.onMessageSendSuccessful(message, result, isReSend);
                    }
                });
    }

    private void postVoiceMessage(String aesSecret,String ossUrl,final Message voiceMessage, final Attachment attachment, final boolean isReSend) {
        final MessageVO messageVO = Message.toMessageVO(voiceMessage);
        // The voice file is uploaded from its local path as it is, and every call uploads it
        // again, including a resend.
        Api.uploadVoice(this, ossUrl, new File(attachment.getLocalPath()))
                .flatMap(new Func1<VoiceResult, Observable<MessageResult>>() {
                    @Override
                    public Observable<MessageResult> call(VoiceResult result) {
                        attachment.setUrl(result.html);
                        attachment.setDuration(result.duration);
                        // The stored attachment gets the uploaded URL and duration before the
                        // post, so it keeps them even if the post then fails.
                        DBManager.getInstance().update(attachment);
                        // The duration from the upload result is passed through Long.valueOf
                        // before it goes into the AttachmentVO.
                        messageVO.addAttachment(new AttachmentVO(attachment.getAttachmentType(), result.html, Long.valueOf(result.duration)));
                        return Api.postMessage(MessageSendService.this, aesSecret, messageVO);
                    }
                })
                .subscribe(new ResultObserver<MessageResult>() {
                    @Override
                    protected void onError(ApiException e) {
                        messageSendStateListener.onMessageSendFailed(voiceMessage);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(MessageResult result) {
                        messageSendStateListener.onMessageSendSuccessful(voiceMessage, result, isReSend);
                    }
                });
    }

    private void postImageMessage(String aesSecret,String ossUrl,final Message message, final Attachment attachment, final boolean isReSend) {
        final MessageVO messageVO = Message.toMessageVO(message);
        //对图片进行旋转处理(如有需要)
        final File rotateImageFile = PicUtil.rotateBitmap(new File(attachment.getLocalPath()));
        Api.uploadImage(this,ossUrl,rotateImageFile,null)
                .flatMap(new Func1<ImageResult, Observable<MessageResult>>() {
                    @Override
                    public Observable<MessageResult> call(ImageResult result) {
                        attachment.setUrl(result.html);
                        attachment.setWidth(result.width);
                        attachment.setHeight(result.height);
                        //更新图片附件
                        DBManager.getInstance().update(attachment);
                        messageVO.addAttachment(new AttachmentVO(attachment.getAttachmentType(),result.html,attachment.getWidth(),attachment.getHeight(),attachment.getOriginal()));
                        //只有在是对图片进行旋转了的时候才需要删除本地的旋转图片啊
                        if(PicUtil.readPictureDegree(attachment.getLocalPath()) == 90 || PicUtil.readPictureDegree(attachment.getLocalPath()) == 270) {
                            rotateImageFile.delete();//发送后删除本地旋转后的图片
                        }
                        return Api.postMessage(MessageSendService.this,aesSecret,messageVO);
                    }
                })
                .subscribe(new ResultObserver<MessageResult>() {
                    @Override
                    protected void onError(ApiException e) {
                        messageSendStateListener.onMessageSendFailed(message);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(MessageResult result) {
                        // Unlike the batch path, a single image passes the caller's isReSend flag
                        // on to the listener.
                        messageSendStateListener.onMessageSendSuccessful(message,result,isReSend);
                    }
                });
    }

    /********************************************************************************
     **************************将消息发送结果的广播发送出去**************************
     *****************************************************************************/
    private void sendBroadcast(Message message, boolean isReSend) {
        // Receivers get the updated Message, with its new state and, on success, the server id,
        // together with the resend flag.
        Intent intent = new Intent("com.eltevel.wechat.action.MESSAGE_SEND_FINISHED");
        intent.putExtra("message", message);
        intent.putExtra("isReSend", isReSend);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /********************************************************************************
     **************************MessageSendStateListener**************************
     *****************************************************************************/
    interface MessageSendStateListener {

        /**
         * Called with the server result so that the listener can copy its id and send time onto
         * the local message.
         */
        void onMessageSendSuccessful(Message message, MessageResult result, boolean isReSend);

        void onMessageSendFailed(Message message);
    }
}
