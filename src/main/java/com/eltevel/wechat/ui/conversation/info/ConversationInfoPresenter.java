/*
 * Drives the conversation info screen by pairing remote API calls with local database updates.
 * subscribe loads the conversation by the view's id, and each group action shows a progress
 * dialog, calls the server, and on success refreshes local data through DataUpdater with the
 * argument "2,3,6" before telling the view what to show next. The dialog is hidden either in
 * onError or once that refresh reports back. Muting updates only the local conversation after the
 * server call, while pinning and clearing history never call the server. unSubscribe cancels only
 * the add-member and create-group requests, the two this class records.
 */
package com.eltevel.wechat.ui.conversation.info;

import android.text.TextUtils;

import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.data.remote.vos.WorkGroupResult;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.db.models.WorkGroup;
import com.eltevel.wechat.updater.DataUpdateListener;
import com.eltevel.wechat.updater.DataUpdater;

import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class ConversationInfoPresenter implements ConversationInfoContract.Presenter {
    private final ConversationInfoContract.View mView;
    /**
     * clear() unsubscribes the recorded requests but leaves the composite usable, so the presenter
     * can subscribe again afterwards.
     */
    private CompositeSubscription mSubscriptions = new CompositeSubscription();

    public ConversationInfoPresenter(ConversationInfoContract.View view) {
        this.mView = view;
    }

    @Override
    public void subscribe() {
        // With no conversation id the view is given no data at all.
        if (!TextUtils.isEmpty(mView.getConversationId())) {
            Conversation conversation = DBManager.getInstance().findById(mView.getConversationId(), Conversation.class);
            mView.setViewData(conversation);
        }
    }

    @Override
    public void unSubscribe() {
        mSubscriptions.clear();
    }

    @Override
    public void silentConversation(final long id, final String silent) {
        Api.silentConversation(mView.getContext(), id, silent)
                .subscribe(new ResultObserver<Result>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Result result) {
                        // The local row is looked up by the numeric id passed in and set to the
                        // same silent value that was sent to the server.
                        Conversation conversation = DBManager.getInstance()
                                .findById(id, Conversation.class);
                        conversation.setSilent(silent);
                        DBManager.getInstance().update(conversation);
                    }

                    @Override
                    protected void onError(ApiException exception) {
                        // On failure only a toast appears and the local conversation is left
                        // unchanged.
                        mView.showToast(exception.getMessage());
                    }
                });
    }

    @Override
    public void clearConversationMessages() {
        if (!TextUtils.isEmpty(mView.getConversationId())) {
            // Messages are removed only from the local database, and the toast appears only when
            // an id exists.
            SQLs.clearMessage(mView.getConversationId());
            mView.showToast("已清空聊天记录");
        }
    }

    @Override
    public void delWorkGroup(final WorkGroup workGroup) {
        // A null group is ignored before any dialog is shown.
        if (workGroup == null) return;
        mView.showProgressDialog("正在解散群组" + workGroup.getName() + "....");
        Api.delWorkgroup(mView.getContext(), workGroup.getId())
                .subscribe(new ResultObserver<Result>() {
                    @Override
                    protected void onError(ApiException exception) {
                        mView.hideProgressDialog();
                        mView.showToast(exception.getMessage());
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Result result) {
                        // The view leaves the screen only if the data refresh reports success; on
                        // failure the dialog closes and the user stays without a message.
                        DataUpdater.update(mView.getContext(), "2,3,6", new DataUpdateListener() {
                            @Override
                            public void onResult(boolean result) {
                                mView.hideProgressDialog();
                                if (result) mView.goBack();
                            }
                        });
                    }
                });
    }

    @Override
    public void leaveWorkGroup(final WorkGroup workGroup) {
        if (workGroup == null) return;
        mView.showProgressDialog("正在退出群组" + workGroup.getName() + "....");
        Api.leaveWorkgroup(mView.getContext(), workGroup.getId())
                .subscribe(new ResultObserver<Result>() {
                    @Override
                    protected void onError(ApiException exception) {
                        mView.hideProgressDialog();
                        mView.showToast(exception.getMessage());
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Result result) {
                        // Same flow as dissolving: refresh, hide the dialog, and go back only when
                        // the refresh succeeded.
                        DataUpdater.update(mView.getContext(), "2,3,6", new DataUpdateListener() {
                            @Override
                            public void onResult(boolean result) {
                                mView.hideProgressDialog();
                                if (result) mView.goBack();
                            }
                        });
                    }
                });
    }

    @Override
    public void addWorkGroupPersons(String workGroupId, final String userIds) {
        // The dialog stays up until either onError or the refresh callback hides it.
        mView.showProgressDialog("正在添加群成员");

        Subscription subscription = Api.addWorkgroupPersons(mView.getContext(), workGroupId, userIds)
                .subscribe(new ResultObserver<Result>() {
                    @Override
                    protected void onError(ApiException exception) {
                        mView.hideProgressDialog();
                        mView.showToast(exception.getMessage());
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Result result) {
                        DataUpdater.update(mView.getContext(), "2,3,6", new DataUpdateListener() {
                            @Override
                            public void onResult(boolean r) {
                                mView.hideProgressDialog();
                                if (!TextUtils.isEmpty(mView.getConversationId())) {
                                    Conversation conversation = DBManager.getInstance().findById(mView.getConversationId(), Conversation.class);
                                    mView.updateGroupMembers(conversation);
                                }
                                mView.showToast("群成员列表已更新！");
                            }
                        });
                    }
                });
        mSubscriptions.add(subscription);
    }

    @Override
    public void addWorkGroup(final List<Person> data) {
        String id = "";
        String gupName = "";
        // Builds comma-terminated ids from everyone and a name from the first four (indexes 0..3).
        // For example, five people A..E give "A,B,C,D..." and four give "A,B,C,D".
        for (int i = 0; i < data.size(); i++) {
            id += data.get(i).getId() + ",";
            if (i <= 3) {
                gupName += data.get(i).getName() + ",";
            }
        }
        // An empty list leaves id as "" and returns before any dialog; a single person with an
        // empty id gives ",", which also returns once the trailing comma is removed.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(id.substring(0, id.length() - 1)))
            return;
        // Strips the trailing comma, e.g. "A,B," becomes "A,B".
        final String userIds = id.substring(0, id.length() - 1);
        if (data.size() > 4) {
            gupName = gupName.substring(0, gupName.length() - 1) + "...";
        } else {
            gupName = gupName.substring(0, gupName.length() - 1);
        }
        final String finalGupName = gupName;
        mView.showProgressDialog("正在创建群组" + finalGupName);
        // gupName and finalGupName hold the same string; the final copy exists for the dialog
        // text.
        Subscription subscription = Api.addWorkgroup(mView.getContext(), gupName, userIds)
                .subscribe(new ResultObserver<WorkGroupResult>() {
                    @Override
                    protected void onError(ApiException exception) {
                        mView.hideProgressDialog();
                        mView.showToast(exception.getMessage());
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(final WorkGroupResult workGroupResult) {
                        DataUpdater.update(mView.getContext(), "2,3,6", new DataUpdateListener() {
                            @Override
                            public void onResult(boolean result) {
                                mView.hideProgressDialog();
                                // The new group's conversation is looked up by its work group id
                                // after the refresh, whatever result it reports, and is opened
                                // only if found.
                                Conversation conversation = SQLs.getConversationByWorkGroupId("" + workGroupResult.id);
                                if (conversation != null) {
                                    mView.enterConversation(conversation.getId());
                                }
                            }
                        });
                    }
                });
        mSubscriptions.add(subscription);
    }

    @Override
    public void topConversation(Conversation conversation, boolean isTop) {
        // Pinning stores one more than the current highest top index as a string, e.g. a highest
        // index of 3 gives "4"; unpinning stores "0", and only the local row changes.
        String topIndex = "" + (isTop ? (SQLs.getMaxTopIndex() + 1) : 0);
        conversation.setTopIndex(topIndex);
        DBManager.getInstance().update(conversation);
    }
}
