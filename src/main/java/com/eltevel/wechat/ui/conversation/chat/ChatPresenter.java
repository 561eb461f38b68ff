/*
 * Mediates between the chat screen and local storage, the remote API and the sending service for
 * one conversation. subscribe must run first: it reads the conversation id from the view and loads
 * the Conversation row into a field that most later methods read without a null check, then marks
 * messages viewed and read and restores the draft. Send methods build a local Message with its
 * Attachment rows, update the conversation, show the message at once and hand both to
 * MessageSendService. Server calls report back through ResultObserver callbacks that update the
 * view or the database, and only viewMessages subscriptions are tracked so unSubscribe can cancel
 * them.
 */
package com.eltevel.wechat.ui.conversation.chat;

import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.OneValueResult;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.data.remote.vos.forNetDisk.NetDiskResult;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Attachment;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Emoji;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.service.MessageSendService;
import com.eltevel.wechat.ui.ImagePicker.bean.ImageItem;
import com.eltevel.wechat.updater.DataUpdateListener;
import com.eltevel.wechat.updater.DataUpdater;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.DateTimeUtil;
import com.eltevel.wechat.utils.FileUtil;
import com.eltevel.wechat.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class ChatPresenter implements ChatContract.Presenter {

    /**
     * Set by subscribe from the view; the draft key and every new outgoing message built with the
     * field are scoped by it.
     */
    private String conversationId;
    /**
     * Loaded once in subscribe and left null when the id is empty or no row matches;
     * updateConversationInfo never replaces it.
     */
    private Conversation conversation;
    private final ChatContract.View chatView;
    /**
     * Holds only the subscriptions made in viewMessages(String), which unSubscribe cancels.
     */
    private CompositeSubscription mSubscriptions;

    public ChatPresenter(ChatContract.View chatView) {
        this.chatView = chatView;
        mSubscriptions = new CompositeSubscription();
    }

    @Override
    public void subscribe() {
        conversationId = chatView.getConversationId();
        // When the id is empty or no row matches, nothing is shown or loaded and conversation
        // stays null, so methods that dereference it must not be called afterwards.
        if (!TextUtils.isEmpty(conversationId)) {
            conversation = DBManager.getInstance().findById(conversationId, Conversation.class);
            if (conversation != null) {
                chatView.showChatHeaderAndFooter(conversation);
                //1.Mark messages as viewed when the conversation is opened
                //2.Mark messages as read.
                //3.Load messages
                //4.Load draft message
                viewMessages();
                chatView.loadMessages();
                loadDraftMessage();
            }
        }
    }

    @Override
    public void unSubscribe() {
        // clear() unsubscribes every held subscription but leaves the composite usable, so a later
        // subscribe can add more.
        mSubscriptions.clear();
    }

    @Override
    public void updateConversationInfo(String conversationId) {
        // Reads a fresh copy into a local only to redraw header and footer; the field loaded in
        // subscribe stays as it was.
        Conversation conversation = DBManager.getInstance().findById(conversationId, Conversation.class);
        if(conversation != null){
            chatView.showChatHeaderAndFooter(conversation);
        }
    }

    @Override
    public void sendSms(String smsContent) {
        // Gathers recipients by target type: for "3" and "2" every child person of the target
        // minus the current user, for "1" the single target person, for any other type nobody.
        // Persons whose mobile number fails StringUtil.isTelNo go to a second list, so the view
        // gets the phone numbers of the rest plus the names of those skipped.
        if (conversation != null && !TextUtils.isEmpty(conversation.getTargetId())) {
            String targetType = conversation.getTargetType();
            List<Person> personList = new ArrayList<>();
            List<Person> noMobilePhonePersons = new ArrayList<>();
            if (targetType.equals("3") || targetType.equals("2")) {
                personList.addAll(SQLs.getAllChildrenPerson(conversation.getTargetId()));
                personList.remove(SQLs.me());
            } else if (targetType.equals("1")) {
                personList.add(DBManager.getInstance().findById(conversation.getTargetId(),Person.class));
            }
            for (Person person : personList) {
                if (!StringUtil.isTelNo(person.getMobilePhone()))
                    noMobilePhonePersons.add(person);
            }
            // Removing after the loop keeps the iteration over personList free of concurrent
            // modification.
            personList.removeAll(noMobilePhonePersons);
            String recipients = SQLs.getPhoneNumbers(personList);
            String unSupportRecipients = SQLs.getPersonNames(noMobilePhonePersons);

            chatView.sendSms(smsContent, recipients, unSupportRecipients);
        }
    }

    @Override
    public void sendEmail(SparseArray<Message> selectedMessages) {
        ArrayList<Uri> imagesUrisList = new ArrayList<>();
        String emailContent = "";
        // SparseArray keeps its keys sorted, so valueAt walks the selection in ascending key
        // order.
        for (int i = 0; i < selectedMessages.size(); i++) {
            Message message = selectedMessages.valueAt(i);
            String sendTimeStr = DateTimeUtil.formatDateTime( "yyyy年M月d日HH:mm",message.getSendTime()).toString();
            Person person = DBManager.getInstance().findById(message.getSenderId(),Person.class);
            // Each handled message adds a header line of sender name, two spaces and send time,
            // then one body line: the text for "101", a fixed tag for "102" and "103", the tag
            // plus link URL for "105"; other types are left out of the mail.
            if (message.getType().equals("101")) {
                emailContent += person.getName() + "  " + sendTimeStr + "\n" + message.getContent() + "\n";
            } else if (message.getType().equals("102")) {
                Attachment attachment = SQLs.getVoiceAttachment(message.getId());
                emailContent += person.getName() + "  " + sendTimeStr + "\n" +
                        "[语音]" + "\n";
                // Voice and image files are attached as file URIs; the voice URI uses the stored
                // local path as is, while the image URI below appends ".png" to it.
                imagesUrisList.add(TextUtils.isEmpty(attachment.getLocalPath()) ? null : Uri.parse("file://" + attachment.getLocalPath()));

            } else if (message.getType().equals("103")) {
                Attachment attachment = SQLs.getImageAttachment(message.getId());
                emailContent += person.getName() + "  " + sendTimeStr + "\n" +
                        "[图片]" + "\n";
                imagesUrisList.add(TextUtils.isEmpty(attachment.getLocalPath()) ? null : Uri.parse("file://" + attachment.getLocalPath() + ".png"));
            } else if (message.getType().equals("105")) {
                Attachment attachment = SQLs.getLinkAttachment(message.getId());
                emailContent += person.getName() + "  " + sendTimeStr + "\n" +
                        "[链接]" + attachment.getUrl() + "\n";
            }
        }
        // The subject is the conversation title in double quotes followed by a fixed suffix, and
        // the recipient is passed as an empty string.
        String emailSubject = "\"" + conversation.getTitle() + "\"的聊天记录";
        chatView.sendEmail("", emailSubject, emailContent, imagesUrisList);
    }

    /**
     * Needs conversation loaded. For target type "1" it reports this user's unviewed non-voice
     * messages of the conversation to the server; for every type it then sets the locally unread
     * messages to state "5" without a server call.
     */
    public void viewMessages() {
        if (conversation.getTargetType().equals("1")) {
            //Mark messages as viewed except voice message
            viewMessages(SQLs.getUnViewedMessageIdsExcludeVoiceType(SQLs.me().getId(), conversationId));
        }
        //Update the state of messages as read
        SQLs.updateMessageState(SQLs.getUnReadMessageIds(conversationId), "5");
    }

    @Override
    public void loadReceivedMessage(Message message, boolean isNotify) {
        // Only a notified message from someone other than the cached "userId" is reported viewed
        // (target type "1" and not type "102") and saved with state "5"; own or unnotified
        // messages are shown unchanged.
        if (isNotify && !TextUtils.equals(message.getSenderId(), Cache.getConstant(chatView.getContext(), "userId"))) {
            if (conversation.getTargetType().equals("1") && !message.getType().equals("102")) {
                viewMessages(message.getMessageId());
            }
            message.setState("5");
            DBManager.getInstance().update(message);
        }
        chatView.showNewMessage(message);
    }

    @Override
    public void saveDraftMessage(String inputMessage) {
        // An empty input deletes the stored draft instead of saving an empty string. The cast
        // requires the view to be a ChatActivity; loadDraftMessage reads the same conversationId +
        // "_draftMsg" key.
        if (TextUtils.isEmpty(inputMessage)) {
            Cache.removeConstant((ChatActivity) chatView, conversationId + "_draftMsg");
        } else {
            Cache.addConstant((ChatActivity) chatView, conversationId + "_draftMsg", inputMessage);
        }

    }

    @Override
    public void withDrawMessage(final Message message) {
        // On success the view gets a locally built withdraw notice carrying the original server
        // message id; on failure only the error text is shown.
        Api.drawMessage(chatView.getContext(), message.getMessageId()).subscribe(new ResultObserver<Result>() {

            @Override
            public void onNext(Result result) {
                Message withDrawMessage = Message.createDrawMsg("您撤回了一条消息", message.getMessageId()+"");
                chatView.withdrawMessage(withDrawMessage);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            protected void onError(ApiException e) {
                chatView.showToast(e.getMessage());
            }
        });
    }

    @Override
    public void loadDraftMessage() {
        String draftMessage = Cache.getConstant(chatView.getContext(), conversationId + "_draftMsg");
        chatView.showDraftMessage(draftMessage);
    }

    @Override
    public void viewMessages(final String messageIds) {
        // An empty id string skips the request. Local rows are marked viewed only after the server
        // accepts, and the subscription is kept so unSubscribe can cancel it.
        if (!TextUtils.isEmpty(messageIds)) {
            Subscription subscription = Api.viewMessage(chatView.getContext(), messageIds)
                    .subscribe(new ResultObserver<Result>() {
                        @Override
                        public void onNext(Result result) {
                            SQLs.viewMessages(messageIds);
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        protected void onError(ApiException e) {
                            chatView.showToast(e.getMessage());
                        }
                    });
            mSubscriptions.add(subscription);
        }
    }

    @Override
    public void deleteMessage(Message message) {
        // Deletes the row by local id before the item is removed from the view.
        SQLs.deleteMessage(message.getId());
        chatView.removeMessage(message);
    }

    @Override
    public void removeMessages(List<String> messageIds) {
        for (String messageId : messageIds) {
            // Each id must parse as an int or Integer.valueOf throws NumberFormatException; the
            // view receives a Message built from that id alone.
            Message message= new Message(Integer.valueOf(messageId).intValue());
            chatView.removeMessage(message);
        }
    }

    @Override
    public void collectMessages(SparseArray<Message> selectedMessages) {
        // The helper's list supplies the id string at index 0 and the content string at index 1;
        // an empty list skips the request.
        List<String> idsAndContents = Message.getMessageIdsAndContents(selectedMessages);
        if (idsAndContents.size() > 0) {
            String type = "103";
            Api.addCollections(chatView.getContext(), idsAndContents.get(0), idsAndContents.get(1), type)
                    .subscribe(new ResultObserver<PagingResult>() {
                        @Override
                        public void onNext(PagingResult pagingResult) {
                            // After the server accepts, data update "11" runs and its listener
                            // leaves multi-choice mode and shows the saved toast whatever its
                            // success flag.
                            DataUpdater.update(chatView.getContext(), "11", new DataUpdateListener() {
                                @Override
                                public void onResult(boolean success) {
                                    chatView.enableMultiChoice(false);
                                    chatView.showToast("已收藏");
                                }
                            });
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        protected void onError(ApiException e) {
                            chatView.showToast("收藏失败");
                        }
                    });
        }
    }

    @Override
    public void sendEmojiMessage(Emoji emoji) {
        // The emoji goes out as an image message whose attachment takes the emoji's name, avatar
        // and size. The row is saved before sending because resendMessage reads the image
        // attachment back from the database by message id.
        Message message = Message.createImgSendMsg(conversationId);

        Attachment attachment = new Attachment(emoji.getName(), "2", emoji.getAvatar(), emoji.getWidth(), emoji.getHeight(), message.getId() + "");

        DBManager.getInstance().saveBindId(attachment);

        SQLs.updateConversation(conversationId);

        chatView.showNewMessage(message);

        List<Attachment> attachments = new ArrayList<>();
        attachments.add(attachment);
        MessageSendService.startSendMessage(chatView.getContext(), message, attachments);
    }

    @Override
    public void addEmoji(Message message) {
        Attachment attachment = SQLs.getImageAttachment(message.getId());
        // Only an image attachment that already has a remote URL can be added as an emoticon;
        // otherwise the call does nothing.
        if (attachment != null && !TextUtils.isEmpty(attachment.getUrl())) {
            Api.addEmoticon(chatView.getContext(), attachment.getUrl())
                    .subscribe(new ResultObserver<OneValueResult>() {
                        @Override
                        protected void onError(ApiException e) {
                            chatView.showToast("添加失败");
                        }

                        @Override
                        public void onNext(OneValueResult result) {
                            // Here the toast follows the success flag of data update "12", unlike
                            // the collect flow.
                            DataUpdater.update(chatView.getContext(), "12", new DataUpdateListener() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        chatView.showToast("已添加");
                                    } else {
                                        chatView.showToast("添加失败");
                                    }
                                }
                            });
                        }

                        @Override
                        public void onCompleted() {
                        }
                    });
        }
    }

    @Override
    public void deleteEmoji(final Emoji emoji) {
        // The local Emoji row is deleted only after the server succeeds, then the custom emoji
        // fragment is refreshed; a failure leaves the row in place.
        Api.deleteEmoticon(chatView.getContext(), Long.valueOf(emoji.getId())).subscribe(new ResultObserver<Result>() {

            @Override
            protected void onError(ApiException e) {
                chatView.showToast("删除失败");
            }

            @Override
            public void onNext(Result result) {
                DBManager.getInstance().delete(emoji);
                chatView.updateCustomEmojiFragment();
                chatView.showToast("已删除");
            }

            @Override
            public void onCompleted() {
            }
        });
    }

    @Override
    public void pickPersons() {
        // Only target type "3" opens the member screen; other types do nothing.
        if (conversation.getTargetType().equals("3")) {
            chatView.goToGroupMemberActivity(conversation);
        }
    }

    @Override
    public void saveImageToNetDisk(long netDiskFolderId, Message message) {
        // The progress dialog opens first, so each exit below, the early return, success and
        // error, hides it again.
        chatView.showProgressDialog("正在保存。。。");
        Attachment attachment = SQLs.getImageAttachment(message.getId());
        String imagePath = attachment.getLocalPath();
        if (TextUtils.isEmpty(imagePath)) {
            chatView.hideProgressDialog();
            chatView.showToast("存入网盘失败");
            return;
        }
        File file = new File(imagePath);
        String fileName = FileUtil.getImageNameByUrl(attachment.getUrl());
        // The token comes from the cache and the base URL from the global setting "netDiscUrl",
        // with a built-in default passed as fallback.
        String token = Cache.getConstant(chatView.getContext(), "netdiskToken");
        String netDiscUrl = SQLs.getGlobalSettingValueByName("netDiscUrl", "http://netdisk.example/");
        Api.uploadFileToNetDisk(chatView.getContext(), netDiscUrl, token, fileName, netDiskFolderId, file)
                .subscribe(new ResultObserver<NetDiskResult>() {
                    @Override
                    public void onNext(NetDiskResult netDiskResult) {
                        chatView.hideProgressDialog();
                        chatView.showToast("已存入网盘");
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    protected void onError(ApiException e) {
                        chatView.hideProgressDialog();
                        chatView.showToast("存入网盘失败");
                    }
                });
    }

    @Override
    public void saveSharedFileToNetDisk(long netDiskFolderId, Message message) {
        chatView.showProgressDialog("正在保存。。。");
        Attachment attachment = SQLs.getFileAttachment(message.getId());
        String fileName = null;
        // The file name is the text after the last slash of the URL, so ".../docs/plan.pdf" gives
        // "plan.pdf"; a URL with no slash leaves it null.
        int splitIndex = attachment.getUrl().lastIndexOf("/");
        if (splitIndex != -1) {
            fileName = attachment.getUrl().substring(splitIndex + 1);
        }
        String token = Cache.getConstant(chatView.getContext(), "netdiskToken");
        String netDiscUrl = SQLs.getGlobalSettingValueByName("netDiscUrl", "http://netdisk.example/");
        // Passes the attachment's fid rather than a local file, so nothing is read from this
        // device.
        Api.shareSave(chatView.getContext(), netDiscUrl, token, fileName, true, attachment.getFid(), 0L, netDiskFolderId)
                .subscribe(new ResultObserver<NetDiskResult>() {
                    @Override
                    public void onNext(NetDiskResult netDiskResult) {
                        chatView.hideProgressDialog();
                        chatView.showToast("已存入网盘");
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    protected void onError(ApiException e) {
                        chatView.hideProgressDialog();
                        chatView.showToast("存入网盘失败");
                    }
                });
    }

    @Override
    public void sendTextMessage(String messageContent, String atMembersId) {
        Message message;
        // A non-empty atMembersId picks the at-text message and also stores an attachment holding
        // those member ids, bound to the new message; plain text sends with an empty attachment
        // list.
        if (!TextUtils.isEmpty(atMembersId)) {
            message = Message.createAtTextSendMsg(messageContent, conversationId, atMembersId);
        } else {
            message = Message.createTextSendMsg(messageContent, conversationId);
        }
        List<Attachment> attachmentList = new ArrayList<>();
        if (!TextUtils.isEmpty(atMembersId)) {
            Attachment attachment = new Attachment("5", atMembersId, "101", message.getId() + "");
            DBManager.getInstance().saveBindId(attachment);
            attachmentList.add(attachment);
        }
        // The conversation is updated and the message shown before the service starts, so the
        // bubble appears while sending is still pending.
        SQLs.updateConversation(conversationId);
        chatView.showNewMessage(message);
        MessageSendService.startSendMessage(chatView.getContext(), message, attachmentList);
    }

    @Override
    public void sendVoiceMessage(String path, long time) {
        Message voiceMessage = Message.createVoiceSendMsg(conversationId);
        // The duration is boxed to Long and the recorded path set as local path before the row is
        // saved, so the voice resend branch can read it back by message id.
        Attachment attachment = new Attachment("1", null, Long.valueOf(time), voiceMessage.getId() + "");
        attachment.setLocalPath(path);
        DBManager.getInstance().saveBindId(attachment);
        SQLs.updateConversation(conversationId);
        chatView.showNewMessage(voiceMessage);
        MessageSendService.startSendVoiceMessage(chatView.getContext(), voiceMessage, attachment);
    }

    @Override
    public void sendImageMessage(List<ImageItem> imagePaths, boolean isOriginalImage) {
        List<Message> messages = new ArrayList<>();
        List<Attachment> attachments = new ArrayList<>();
        // Each picked image becomes its own message with one attachment, shown as it is created;
        // the two lists grow in step so index i of one matches index i of the other.
        for (ImageItem image : imagePaths) {
            int imageOrientation = image.orientation;
            Message imageMessage = Message.createImgSendMsg(conversationId);
            Attachment attachment;
            int isOriginal = isOriginalImage ? 1 : 0;
            // Orientation 90 or 270 swaps width and height, so a 4000x3000 image with orientation
            // 90 is stored as 3000 wide and 4000 high.
            if (imageOrientation != 90 && imageOrientation != 270) {
                attachment = new Attachment("图片", "2", image.path, Float.valueOf(image.width), Float.valueOf(image.height), isOriginal, imageMessage.getId() + "");
            } else {
                attachment = new Attachment("图片", "2", image.path, Float.valueOf(image.height), Float.valueOf(image.width), isOriginal, imageMessage.getId() + "");
            }
            DBManager.getInstance().saveBindId(attachment);

            messages.add(imageMessage);
            attachments.add(attachment);
            chatView.showNewMessage(imageMessage);
        }
        // The conversation is updated once for the whole batch and the service receives all pairs
        // in one call.
        SQLs.updateConversation(conversationId);
        MessageSendService.startSendImageMessages(chatView.getContext(), messages, attachments);
    }

    @Override
    public void sendFileShareMessage(String conversationId, String filename, String fileUrl, long fileSize) {
        // The conversationId parameter shadows the field, so the message and the conversation
        // update use the id passed in.
        Message message = Message.createFileShareSendMsg(conversationId, fileUrl);
        List<Attachment> attachmentList = new ArrayList<>();
        // Two attachments are bound to the message: a share card with the icon from
        // FileUtil.getFileNetIcon, and a file record with URL, name and size.
        Attachment attachment = new Attachment("文件分享", fileUrl, "2", FileUtil.getFileNetIcon(fileUrl), message.getId() + "", null, null);
        DBManager.getInstance().saveBindId(attachment);
        Attachment file = new Attachment("4", fileUrl, filename, message.getId() + "", fileSize);
        DBManager.getInstance().saveBindId(file);

        attachmentList.add(attachment);
        attachmentList.add(file);

        SQLs.updateConversation(conversationId);
        chatView.showNewMessage(message);
        MessageSendService.startSendMessage(chatView.getContext(), message, attachmentList);
    }

    @Override
    public void sendScheduleShareMessage(String conversationId, String info) {
        // A null from createShareSendMsg sends nothing; otherwise the attachments are read back
        // from the database by the message's id rather than built here.
        Message message = Message.createShareSendMsg(conversationId, info);
        if (message != null) {
            SQLs.updateConversation(conversationId);
            chatView.showNewMessage(message);
            List<Attachment> attachmentList = SQLs.getAttachments(message.getId());
            MessageSendService.startSendMessage(chatView.getContext(), message, attachmentList);
        }
    }

    @Override
    public void resendMessage(Message message) {
        // State "0" is set and shown before dispatch so the view redraws the bubble before the
        // service runs; nothing is saved here.
        message.setState("0");
        chatView.updateMessage(message, false);
        if (TextUtils.equals("102", message.getType())) {
            Attachment attachment = SQLs.getVoiceAttachment(message.getId());
            MessageSendService.startReSendVoiceMessage(chatView.getContext(), message, attachment);
        } else if (TextUtils.equals("103", message.getType())) {
            Attachment attachment = SQLs.getImageAttachment(message.getId());
            if (TextUtils.isEmpty(attachment.getUrl())) {
                MessageSendService.startReSendImageMessage(chatView.getContext(), message, attachment);
            } else {
                List<Attachment> paramRequest = new ArrayList<>();
                paramRequest.add(attachment);
                MessageSendService.startReSendMessage(chatView.getContext(), message, paramRequest);
            }
        } else {
            // Every other type resends with all attachments stored for the message.
            List<Attachment> paramRequest = SQLs.getAttachments(message.getId());
            MessageSendService.startReSendMessage(chatView.getContext(), message, paramRequest);
        }
    }

    @Override
    public void relayMessage(final List<Conversation> targets, List<Message> messages) {
        // Both id lists are sent comma-joined by the helpers below.
        Api.relayMessage(chatView.getContext(), getSelectedMessageIds(messages), getSelectedConversationIds(targets))
                .subscribe(new ResultObserver<PagingResult>() {
                    @Override
                    public void onNext(PagingResult pagingResult) {
                        chatView.showToast("已转发");
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    protected void onError(ApiException e) {
                        chatView.showToast("转发失败");
                    }
                });

    }

    /**
     * Prepends a comma to each id and drops the first character, so ids 7 and 9 build ",7,9" and
     * return "7,9"; the list must not be empty, since substring(1) of an empty buffer throws.
     */
    private String getSelectedConversationIds(List<Conversation> conversations) {
        StringBuffer buffer = new StringBuffer();
        Iterator<Conversation> iterator = conversations.iterator();
        while (iterator.hasNext()) {
            buffer.append(',').append(iterator.next().getId());
        }
        return buffer.substring(1);
    }

    /**
     * Same joining as above, using each server message id rather than the local id.
     */
    private String getSelectedMessageIds(List<Message> messages) {
        StringBuffer buffer = new StringBuffer();
        Iterator<Message> iterator = messages.iterator();
        while (iterator.hasNext()) {
            buffer.append(',').append(iterator.next().getMessageId());
        }
        return buffer.substring(1);
    }
}
