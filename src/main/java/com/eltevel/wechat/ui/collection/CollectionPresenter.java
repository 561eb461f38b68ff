/*
 * Lists the user's saved collections from the local database and lets the view delete, share,
 * forward or upload them to the net disk. loadCollectionList queries collections of type 100 or
 * 103. When a search finds none, it falls back to matching chat messages. It then fetches from the
 * server any referenced messages that are missing locally or lack attachments, before handing the
 * list to showCollections, which turns each row into a CollectionItem. Each network call is an Rx
 * subscription kept in mSubscriptions, so unSubscribe clears them together when the view goes
 * away.
 */
package com.eltevel.wechat.ui.collection;

import android.text.TextUtils;

import com.eltevel.common.utils.StringUtils;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.data.remote.vos.forNetDisk.NetDiskResult;
import com.eltevel.data.remote.vos.forXMPP.MessageVO;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Attachment;
import com.eltevel.wechat.db.models.Collection;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.service.MessageSendService;
import com.eltevel.wechat.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class CollectionPresenter implements CollectionContract.Presenter {

    private CollectionContract.View mView;
    /**
     * Holds every in-flight request; clearing it in unSubscribe unsubscribes them so their
     * callbacks no longer reach the view.
     */
    private CompositeSubscription mSubscriptions;

    public CollectionPresenter(CollectionContract.View view) {
        mView = view;
        mSubscriptions = new CompositeSubscription();
    }

    @Override
    public void subscribe() {
        // A null query means no content filter, so the first load shows every non-deleted
        // collection.
        loadCollectionList(null);
    }

    @Override
    public void unSubscribe() {
        mSubscriptions.clear();
    }

    @Override
    public void loadCollectionList(String query) {
        mView.showLoadingView();

        // Built before the emptiness check because the fallback search below reuses the same
        // clause against the Message table's content column.
        String contentFilter = "content like '%" + StringUtils.sqlEscapeString(query) + "%'";
        String sql;
        // deleted<>'1' excludes soft-deleted rows; the content clause is only appended when there
        // is a query.
        if (!TextUtils.isEmpty(query)) {
            sql = "collectionType in ('103','100') and deleted<>'1' and " + contentFilter;
        } else {
            sql = "collectionType in ('103','100') and deleted<>'1' ";
        }
        // Casting lut to integer sorts timestamps numerically rather than as text: as text "900"
        // would rank above "1000", cast it ranks below.
        final List<Collection> collections = DBManager.getInstance().findAllByWhere(Collection.class, sql, " cast(lut as integer) desc");
        // 在收藏里面搜索无结果,去聊天记录搜索
        if (!TextUtils.isEmpty(query) && collections.isEmpty()) {
            // Only messages that have their own collection of type 103 are added; matching
            // messages that were never collected are ignored.
            List<Message> messages = DBManager.getInstance().findAllByWhere(Message.class, contentFilter);
            for (Message message : messages) {
                Collection collection = SQLs.getCollectionByTargetId(message.getMessageId());
                if (collection != null && collection.getCollectionType().equals("103")) {
                    collections.add(collection);
                }
            }
            // 重新按时间逆序排序
            Collections.sort(collections, new Comparator<Collection>() {
                @Override
                public int compare(Collection collection, Collection collection2) {
                    // Returns 1 when the second item is newer, so larger lut values come first:
                    // lut 8 sorts before lut 5.
                    return collection2.getLut() > collection.getLut() ? 1
                            : (collection2.getLut() < collection.getLut() ? -1 : 0);
                }
            });
        }

        // Each id is prefixed with a comma, so ",a,b" becomes "a,b" after substring(1) below.
        StringBuffer messageIds = new StringBuffer();
        for (Collection c : collections) {
            if (c.getCollectionType().equals("103")) { // 聊天消息收藏
                Message message = SQLs.findMessageByMessageId(c.getTargetId());
                // 本地已有的这几类消息或有附件的消息，不需要再从远程拉
                if (message == null || (!message.getType().equals("101") && !message.getType().equals("201")
                        && !message.getType().equals("106") && SQLs.getAttachments(message.getId()).isEmpty())) {
                    // Missing messages, and messages of other types with no attachments, are
                    // queued for a remote fetch; types 101, 201 and 106 found locally never are.
                    messageIds.append(",").append(c.getTargetId());// 拼装 消息Id
                }
            }
        }
        if (TextUtils.isEmpty(messageIds.toString())) {// 没有远端需要拉的消息
            // Nothing to fetch, so the list is shown synchronously; otherwise it is shown only
            // from the request callbacks.
            showCollections(collections);
        }else {// 拉远端消息
            Subscription s = Api.getRecoveryMessage(mView.getContext(), null, null, null, messageIds.substring(1))
                    .subscribe(new ResultObserver<PagingResult<MessageVO>>() {
                        @Override
                        public void onNext(PagingResult<MessageVO> messageVOs) {
                            // Each fetched message is flagged as remote-collected and saved only
                            // if absent, so showCollections can then find it by message id.
                            for (MessageVO vo : messageVOs.array) {
                                Message message = new Message(vo);
                                //收藏里面拉取的远程信息，与“用来收藏的远程数据”区分
                                message.setIsRemoteCollect("1");
                                if (!SQLs.isMessageExist(message))
                                    Message.saveMessageWithAttachments(vo, message);
                            }
                            // Shown after saving, so type-103 entries resolve to the newly stored
                            // local messages.
                            showCollections(collections);
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        protected void onError(ApiException e) {
                            mView.showToast(e.getMessage());
                            // The list is still shown on failure; entries whose message is not
                            // stored locally are dropped by showCollections.
                            showCollections(collections);
                        }
                    });
            mSubscriptions.add(s);
        }
    }

    @Override
    public void deleteCollection(final CollectionItem collectionItem) {
        // The server delete runs first; local rows are only touched in onNext, so a failed request
        // leaves local data unchanged.
        final Subscription s = Api.deleteCollection(mView.getContext(), collectionItem.collectionId)
                .subscribe(new ResultObserver<Result>() {
                    @Override
                    public void onNext(Result result) {
                        // 删除拉取的远程消息
                        if (collectionItem.message != null && TextUtils.equals("1", collectionItem.message.getIsRemoteCollect())) {
                            // Only messages flagged "1" are removed, so a collected message that
                            // is part of normal chat history stays in the chat.
                            DBManager.getInstance().delete(collectionItem.message);
                        }
                        SQLs.deleteCollection(collectionItem.collectionId);
                        mView.showToast("已删除");
                        mView.removeData(collectionItem);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    protected void onError(ApiException e) {
                        mView.showToast(e.getMessage());
                    }
                });
        mSubscriptions.add(s);
    }

    @Override
    public void shareUrl(List<Conversation> conversations, String message, boolean isRelay) {
        // Creates and sends a new text message in each conversation through MessageSendService; no
        // API request is made here.
        for (Conversation c : conversations) {
            Message msg = Message.createTextSendMsg(message, c.getId());
            SQLs.updateConversation(c.getId());
            MessageSendService.startSendMessage(mView.getContext(), msg, null);
        }
        // isRelay only chooses the toast wording.
        if (isRelay)
            mView.showToast("已转发");
        else
            mView.showToast("已发送");
    }

    @Override
    public void relayMessage(List<Conversation> conversations, Message message, final boolean isRelay) {
        // The server relays the single message by id to all selected conversations in one request.
        final String conversationIds = getSelectedConversationIds(conversations);

        Subscription s = Api.relayMessage(mView.getContext(), message.getMessageId(), conversationIds).subscribe(new ResultObserver<PagingResult>() {
            @Override
            public void onNext(PagingResult result) {
                if (isRelay)
                    mView.showToast("已转发");
                else
                    mView.showToast("已发送");
            }

            @Override
            public void onCompleted() {
            }

            @Override
            protected void onError(ApiException e) {
                mView.showToast(e.getMessage());
            }
        });
        mSubscriptions.add(s);
    }

    /**
     * Joins ids with commas: ids 7 and 9 give ",7,9", then "7,9". The list must not be empty,
     * since substring(1) on an empty buffer throws.
     */
    public static String getSelectedConversationIds(List<Conversation> conversations) {
        StringBuffer sb = new StringBuffer();
        for (Conversation c : conversations) {
            sb.append(',');
            sb.append(c.getId());
        }
        return sb.substring(1);
    }

    private void showCollections(List<Collection> collections) {
        // Both null and empty lists show the empty view instead of data.
        if (collections == null || collections.isEmpty())
            mView.showEmptyView();
        else {
            List<CollectionItem> collectionItems = new ArrayList<>();
            for (Collection c : collections) {
                // Type 100 becomes a URL item built from the collection's own content; type 103
                // needs its referenced message; any other type is skipped.
                if (TextUtils.equals("100", c.getCollectionType())) {
                    CollectionItem item = new CollectionItem(c.getId(), c.getTargetId(), c.getLut(), CollectionItem.TYPE_URL, c.getContent());
                    collectionItems.add(item);
                } else if (TextUtils.equals("103", c.getCollectionType())) {
                    Message message = SQLs.findMessageByMessageId(c.getTargetId());
                    // A 103 collection whose message is not stored locally is silently omitted, so
                    // fewer items than collections can be shown.
                    if (message != null) {
                        int type;
                        // Message type 103 maps to image, 105 and 107 to rich text, 102 to voice;
                        // anything else, e.g. 101, falls back to text.
                        if (message.getType().equals("103")) {
                            type = CollectionItem.TYPE_IMAGE;
                        } else if (message.getType().equals("105") || message.getType().equals("107")) {
                            type = CollectionItem.TYPE_RICH_TEXT;
                        } else if (message.getType().equals("102")) {
                            type = CollectionItem.TYPE_VOICE;
                        }else {
                            type = CollectionItem.TYPE_TXT;
                        }
                        CollectionItem item = new CollectionItem(c.getId(), c.getTargetId(), c.getLut(), type, message);
                        collectionItems.add(item);
                    }
                }
            }
            mView.showData(collectionItems);
        }
    }

    @Override
    public void saveImageToNetDisk(String folderID, long netDiskId, Message message) {
        // The dialog is hidden on every exit: the early return, onNext and onError.
        mView.showProgressDialog("正在保存");
        Attachment attachment = SQLs.getImageAttachment(message.getId());
        String path = attachment.getLocalPath();
        // Without a local file there is nothing to upload, so the call fails at once and no
        // request is sent.
        if (TextUtils.isEmpty(path)) {
            mView.hideProgressDialog();
            mView.showToast("存入网盘失败");
            return;
        }
        File file = new File(path);
        // The upload name comes from the attachment's URL, not from the local file path.
        String fileName = FileUtil.getImageNameByUrl(attachment.getUrl());

        // The net-disk base address is read from global settings, with a built-in default when
        // none is stored.
        String netDescUrl = SQLs.getGlobalSettingValueByName("netDiscUrl", "http://netdisk.example/");

        Subscription s = Api.uploadFileToNetDisk(mView.getContext(), netDescUrl, folderID, fileName, netDiskId, file).subscribe(new ResultObserver<NetDiskResult>() {
            @Override
            public void onNext(NetDiskResult netDiskResult) {
                mView.hideProgressDialog();
                mView.showToast("已存入网盘");
            }

            @Override
            public void onCompleted() {

            }

            @Override
            protected void onError(ApiException e) {
                mView.hideProgressDialog();
                mView.showToast(e.getMessage());
            }
        });
        mSubscriptions.add(s);
    }
}
