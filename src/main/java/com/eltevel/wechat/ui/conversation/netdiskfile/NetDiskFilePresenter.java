/*
 * Lists the messages of one conversation that match a request type and an optional search text,
 * and lets the user act on a selection of them. The selected messages can be relayed to other
 * conversations, or their eligible attachments can be saved into a network disk folder. Every
 * request is an RxJava subscription held in one CompositeSubscription, and unSubscribe clears it.
 * subscribe starts with an unfiltered load. Results, errors and progress go back through the
 * View's showData, showEmptyView, showToast and progress dialog methods.
 */
package com.eltevel.wechat.ui.conversation.netdiskfile;

import android.text.TextUtils;

import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.MessageResult;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.data.remote.vos.forNetDisk.NetDiskResult;
import com.eltevel.data.remote.vos.forXMPP.AttachmentVO;
import com.eltevel.data.remote.vos.forXMPP.MessageVO;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.utils.Cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class NetDiskFilePresenter implements NetDiskFileContract.Presenter {

    private CompositeSubscription mSubscriptions;
    private final NetDiskFileContract.View mView;
    /**
     * The latest list request, kept so that the next search can drop it before it starts its own.
     */
    private Subscription mSearchSubscription;

    public NetDiskFilePresenter(NetDiskFileContract.View view) {
        mView = view;
        mSubscriptions = new CompositeSubscription();
    }


    @Override
    public void subscribe() {
        loadNetDiskFiles(null);
    }

    @Override
    public void unSubscribe() {
        mSubscriptions.clear();
    }

    @Override
    public void loadNetDiskFiles(String searchText) {
        // Removing a subscription from a CompositeSubscription also unsubscribes it. An older,
        // slower search therefore can't overwrite the list with stale results after a newer one
        // has started.
        if (mSearchSubscription != null) {
            mSubscriptions.remove(mSearchSubscription);
        }
        // getConversationId() must parse as an int, or Integer.valueOf throws before any request
        // is made. A null searchText, as passed by subscribe, asks for the unfiltered list.
        Subscription subscription = Api.getConversationMessage(mView.getContext(), Integer.valueOf(mView.getConversationId()), null, 107, searchText)
                .subscribe(new ResultObserver<PagingResult>() {
                    @Override
                    protected void onError(ApiException e) {
                        mView.showToast(e.getMessage());
                    }

                    @Override
                    public void onNext(PagingResult pagingResult) {
                        // A null result and an empty array both lead to the empty view rather than
                        // an empty list.
                        if (pagingResult != null && !pagingResult.array.isEmpty()) {
                            List messages = pagingResult.array;
                            mView.showData(messages);
                        } else {
                            mView.showEmptyView();
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
        mSubscriptions.add(subscription);
        mSearchSubscription = subscription;
    }

    @Override
    public void shareNetDiskFile(List<Conversation> selConversations, Map<Long, MessageVO> selMessages) {
        // Both id strings are built with a leading comma, then cut with substring(1). For example,
        // conversations 5 and 9 give ",5,9", which is sent as "5,9". At least one conversation and
        // one message must be selected, because substring(1) on an empty string throws.
        String conversationIds = "";
        String messageIds = "";
        for (Conversation conversation : selConversations) {
            conversationIds += "," + conversation.getId();
        }

        // Only the map keys, the message ids, are sent. The MessageVO values are not read here.
        Set<Long> messageIdKeys = selMessages.keySet();
        for (Long key : messageIdKeys) {
            messageIds += "," + key;
        }
        Subscription subscription = Api.relayMessage(mView.getContext(), messageIds.substring(1), conversationIds.substring(1))
                .subscribe(new ResultObserver<PagingResult<MessageResult>>() {
                    @Override
                    public void onNext(PagingResult<MessageResult> result) {
                        mView.showToast("已转发");
                    }

                    @Override
                    protected void onError(ApiException e) {
                        mView.showToast(e.getMessage());
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
        mSubscriptions.add(subscription);
    }

    @Override
    public void copyNetDiskFile(final long parentFid, Map<Long, MessageVO> selMessages) {
        // Sends one shareSave request per eligible attachment, all at once. The progress dialog
        // closes when the number of finished requests, successful or failed, reaches totalCount.
        mView.showProgressDialog("正在保存...");
        final String token = Cache.getConstant(mView.getContext(), "netdiskToken", "");
        final List<Long> finishedFids = new ArrayList<>();
        // Progress is counted per finished request and compared with the number of eligible
        // attachments across the selected messages.
        final int totalCount = countEligibleAttachments(selMessages);
        // With no eligible attachment, no request is sent, so no callback would ever close the
        // dialog opened above.
        if (totalCount == 0) {
            mView.hideProgressDialog();
        }
        // The disk base URL comes from a global setting, and the given address is used when the
        // setting is absent.
        final String domain = SQLs.getGlobalSettingValueByName("netDiscUrl", "http://netdisk.example/");
        for (Map.Entry<Long, MessageVO> entry : selMessages.entrySet()) {
            for (final AttachmentVO attachmentVo : entry.getValue().attachments) {
                // This filter must stay identical to countEligibleAttachments. If the two
                // disagreed, the finished count would either never reach totalCount or reach it
                // early.
                if (attachmentVo.type.equals("4") && !TextUtils.isEmpty(attachmentVo.fileId)) {
                    String tempFileName = null;
                    // The file name is whatever follows the last slash, so ".../files/report.pdf"
                    // gives "report.pdf". A url without a slash sends a null name.
                    if (attachmentVo.url.lastIndexOf("/") != -1) {
                        tempFileName = attachmentVo.url.substring(attachmentVo.url.lastIndexOf("/") + 1);
                    }
                    Subscription subscription = Api.shareSave(mView.getContext(), domain, token, tempFileName,
                            true, Long.valueOf(attachmentVo.fileId), 0L, parentFid)
                            .subscribe(new ResultObserver<NetDiskResult>() {
                                @Override
                                public void onNext(NetDiskResult result) {
                                    finishedFids.add(Long.valueOf(attachmentVo.fileId));
                                    mView.showToast("已存入网盘");
                                    // With 3 eligible attachments, the dialog closes on the third
                                    // callback, whatever mix of successes and errors came before
                                    // it.
                                    if (finishedFids.size() == totalCount) {
                                        mView.hideProgressDialog();
                                    }
                                }

                                @Override
                                protected void onError(ApiException e) {
                                    // Failures are counted as finished too, so a failed save still
                                    // lets the dialog close.
                                    finishedFids.add(Long.valueOf(attachmentVo.fileId));
                                    mView.showToast(e.getMessage());
                                    if (finishedFids.size() == totalCount) {
                                        mView.hideProgressDialog();
                                    }
                                }

                                @Override
                                public void onCompleted() {

                                }
                            });
                    mSubscriptions.add(subscription);
                }
            }
        }
    }

    /**
     * Returns how many attachments across all selected messages have type "4" and a non-empty
     * fileId, which is exactly the number of requests copyNetDiskFile will send.
     */
    private static int countEligibleAttachments(Map<Long, MessageVO> selMessages) {
        int count = 0;
        for (MessageVO message : selMessages.values()) {
            for (AttachmentVO attachmentVo : message.attachments) {
                if (attachmentVo.type.equals("4") && !TextUtils.isEmpty(attachmentVo.fileId)) {
                    count++;
                }
            }
        }
        return count;
    }
}
