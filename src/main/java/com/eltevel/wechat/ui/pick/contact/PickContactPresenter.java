/*
 * Drives the contact picker screen by turning picked Person lists into comma-separated id strings
 * and sending them to the remote Api. It can edit collections, create a group chat or open a
 * one-to-one conversation. Each request is subscribed with a ResultObserver, and its Subscription
 * goes into one shared CompositeSubscription. On a successful response the presenter first calls
 * DataUpdater.update with a code string and acts on the View (hiding the dialog, toasting, passing
 * a conversation, finish or back) only inside that listener's callback. Any ApiException hides the
 * progress dialog and shows the error message as a toast.
 */
package com.eltevel.wechat.ui.pick.contact;

import android.text.TextUtils;

import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.CollectionResult;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.data.remote.vos.WorkGroupResult;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.updater.DataUpdateListener;
import com.eltevel.wechat.updater.DataUpdater;

import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class PickContactPresenter implements PickContactContract.Presenter {
    private final PickContactContract.View mView;
    /**
     * Shared by every request; clear() in unSubscribe unsubscribes all pending requests while
     * leaving the composite usable for later ones.
     */
    private CompositeSubscription mSubscriptions;

    public PickContactPresenter(PickContactContract.View view) {
        mView = view;
        mSubscriptions = new CompositeSubscription();
    }

    /**
     * Nothing is loaded here; all work starts when the view calls one of the action methods below.
     */
    @Override
    public void subscribe() {

    }

    @Override
    public void unSubscribe() {
        mSubscriptions.clear();
    }

    /**
     * The delete string is built from every person in originaList and the add string from every
     * person in selectedList, so a person in both lists appears in both strings. Which of the
     * three Api calls is made depends on which of the two strings is empty.
     */
    @Override
    public void modifyCollections(List<Person> originaList, List<Person> selectedList) {
        String addCollectionIds = "";
        String deleteCollectionIds = "";
        // Builds "id,id,..." and then strips the trailing comma; for example, selected ids 4 and 9
        // give "4,9". The isEmpty check guards the substring, which would throw with an end index
        // of -1 on an empty string.
        if (!selectedList.isEmpty()) {
            for (int i = 0; i < selectedList.size(); i++) {
                addCollectionIds += selectedList.get(i).getId() + ",";
            }
            addCollectionIds = addCollectionIds.substring(0, addCollectionIds.length() - 1);
        }
        if (!originaList.isEmpty()) {
            for (Person person : originaList) {
                // The delete string holds collection ids read from the local database through
                // SQLs.getCollection, not person ids.
                String collection = SQLs.getCollection(person.getId()).getId();
                deleteCollectionIds += collection + ",";
            }
            deleteCollectionIds = deleteCollectionIds.substring(0, deleteCollectionIds.length() - 1);
        }

        // Only deletions are pending, so deleteCollection is called alone.
        if(TextUtils.isEmpty(addCollectionIds)&&!TextUtils.isEmpty(deleteCollectionIds)){
            mView.showProgressDialog("正在删除常用联系人。。。");
            Subscription subscription=Api.deleteCollection(mView.getContext(),deleteCollectionIds)
                    .subscribe(new ResultObserver<Result>() {
                        @Override
                        protected void onError(ApiException e) {
                            mView.hideProgressDialog();
                            mView.showToast(e.getMessage());
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onNext(Result result) {
                            // The local refresh runs only after the server accepts the change. The
                            // dialog stays up until the refresh reports back, and the screen
                            // finishes whether or not it succeeded, with the toast shown only on
                            // success.
                            DataUpdater.update(mView.getContext(), "11", new DataUpdateListener() {
                                @Override
                                public void onResult(boolean result) {
                                    mView.hideProgressDialog();
                                    if(result){
                                        mView.showToast("常用联系人列表已更新");
                                    }
                                    mView.finish();
                                }
                            });
                        }
                    });
            // Registered so that unSubscribe can drop the callbacks of a request still in flight.
            mSubscriptions.add(subscription);
        }else if(!TextUtils.isEmpty(addCollectionIds)&&TextUtils.isEmpty(deleteCollectionIds)){
            mView.showProgressDialog("正在添加常用联系人。。。");
            Subscription subscription=Api.addCollections(mView.getContext(),addCollectionIds,null,"101")
                    .subscribe(new ResultObserver<PagingResult<CollectionResult>>() {
                        @Override
                        protected void onError(ApiException e) {
                            mView.hideProgressDialog();
                            mView.showToast(e.getMessage());
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onNext(PagingResult<CollectionResult> pagingResult) {
                            DataUpdater.update(mView.getContext(), "11", new DataUpdateListener() {
                                @Override
                                public void onResult(boolean result) {
                                    mView.hideProgressDialog();
                                    if(result){
                                        mView.showToast("常用联系人列表已更新");
                                    }
                                    mView.finish();
                                }
                            });
                        }
                    });
            mSubscriptions.add(subscription);
        }else {
            mView.showProgressDialog("正在更新常用联系人。。。");
            Subscription subscription=Api.modifyCollections(mView.getContext(),addCollectionIds,null,"101",deleteCollectionIds)
                    .subscribe(new ResultObserver<Result>() {
                        @Override
                        protected void onError(ApiException e) {
                            mView.hideProgressDialog();
                            mView.showToast(e.getMessage());
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onNext(Result result) {
                            DataUpdater.update(mView.getContext(), "11", new DataUpdateListener() {
                                @Override
                                public void onResult(boolean result) {
                                    mView.hideProgressDialog();
                                    if(result){
                                        mView.showToast("常用联系人列表已更新");
                                    }
                                    mView.finish();
                                }
                            });
                        }
                    });
            mSubscriptions.add(subscription);
        }
    }

    /**
     * All selected ids go into the request, but only the first five names make up the group name
     * that is shown and sent.
     */
    @Override
    public void addWorkGroup(List<Person> selectedPersons) {
        String groupIds = "";
        String groupNames = "";
        for (int i = 0; i < selectedPersons.size(); i++) {
            // The check i <= 4 keeps indexes 0 to 4. For example, seven persons named A to G give
            // the names "A,B,C,D,E..." and ids for all seven.
            if (i <= 4) {
                groupNames += selectedPersons.get(i).getName() + ",";
            }
            groupIds += selectedPersons.get(i).getId() + ",";
        }
        // Requires at least one person and non-empty text once the trailing comma is removed. For
        // an empty list, or a single person with an empty name, nothing is sent and no dialog
        // appears.
        if (!TextUtils.isEmpty(groupIds) && !TextUtils.isEmpty(groupIds.substring(0, groupIds.length() - 1)) && !TextUtils.isEmpty(groupNames) && !TextUtils.isEmpty(groupNames.substring(0, groupNames.length() - 1))) {
            final String ids = groupIds.substring(0, groupIds.length() - 1);
            String names;
            // Up to five names are kept, so the ellipsis is added only when more persons were
            // selected.
            if (selectedPersons.size() > 5) {
                names = groupNames.substring(0, groupNames.length() - 1) + "...";
            } else {
                names = groupNames.substring(0, groupNames.length() - 1);
            }

            mView.showProgressDialog("正在创建群聊" + names);
            Subscription subscription = Api.addWorkgroup(mView.getContext(), names, ids)
                    .subscribe(new ResultObserver<WorkGroupResult>() {
                        @Override
                        protected void onError(ApiException e) {
                            mView.hideProgressDialog();
                            mView.showToast(e.getMessage());
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onNext(final WorkGroupResult workGroupResult) {
                            // After the group is created and local data is refreshed, the
                            // conversation stored for the returned group id is looked up and
                            // handed to the view.
                            DataUpdater.update(mView.getContext(), "2,3,6", new DataUpdateListener() {
                                @Override
                                public void onResult(boolean result) {
                                    mView.hideProgressDialog();
                                    if (result) {
                                        Conversation conversation = SQLs.getConversationByWorkGroupId(workGroupResult.id + "");
                                        if (conversation != null) {
                                            mView.addConversation(conversation);
                                            // A conversation whose isVisible is "0" is passed to
                                            // the view first and only then marked visible in the
                                            // database.
                                            if(conversation.getIsVisible().equals("0")){
                                                SQLs.setConversationVisible(conversation);
                                            }
                                        }
                                    }
                                    // back() runs even when the refresh failed or no conversation
                                    // was found for the group.
                                    mView.back();
                                }
                            });
                        }
                    });
            mSubscriptions.add(subscription);
        }

    }

    /**
     * An existing local conversation with personId is reused at once with no network call.
     * Otherwise one is created remotely, local data is refreshed with code "3" and the
     * conversation is read again from the database.
     */
    @Override
    public void addConversation(final String personId) {
        Conversation conversation = SQLs.getConversationByPersonId(personId);

        if (conversation != null) {
            mView.addConversation(conversation);
            mView.back();
            return;
        }
        mView.showProgressDialog("正在创建新会话...");
        Subscription subscription = Api.initConversationWithPerson(mView.getContext(), personId)
                .subscribe(new ResultObserver<PagingResult>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(PagingResult pagingResult) {
                        DataUpdater.update(mView.getContext(), "3", new DataUpdateListener() {
                            @Override
                            public void onResult(boolean result) {
                                mView.hideProgressDialog();
                                // When the refresh reports failure, the dialog is hidden but
                                // neither addConversation nor back is called.
                                if (result) {
                                    Conversation conversation = SQLs.getConversationByPersonId(personId);
                                    mView.addConversation(conversation);
                                    mView.back();
                                }
                            }
                        });
                    }

                    @Override
                    protected void onError(ApiException e) {
                        mView.hideProgressDialog();
                        mView.showToast(e.getMessage());
                    }

                });
        mSubscriptions.add(subscription);
    }
}
