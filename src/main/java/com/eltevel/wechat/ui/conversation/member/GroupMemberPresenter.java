/*
 * Runs three member actions against the server for a view. Each shows a progress dialog and calls
 * the Api. On success it refreshes local data through DataUpdater, then hides the dialog and
 * closes the screen; on error it hides the dialog and shows the message. Each request's
 * subscription goes into one CompositeSubscription, which unSubscribe clears.
 */
package com.eltevel.wechat.ui.conversation.member;

import android.text.TextUtils;

import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.updater.DataUpdateListener;
import com.eltevel.wechat.updater.DataUpdater;

import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class GroupMemberPresenter implements GroupMemberContract.Presenter{

    private final GroupMemberContract.View mView;
    /**
     * Clearing it in unSubscribe unsubscribes every pending request.
     */
    private CompositeSubscription mSubscriptions;

    public GroupMemberPresenter(GroupMemberContract.View mView) {
        this.mView = mView;
        mSubscriptions = new CompositeSubscription();
    }

    @Override
    public void subscribe() {

    }

    @Override
    public void unSubscribe() {
        mSubscriptions.clear();
    }

    /**
     * 删除群成员
     */
    @Override
    public void delWorkGroupPersons(final String workGroupId, List<Person> personList){
        // Ids 4 and 9 give "4,9," here and "4,9" after trimming the trailing comma.
        String personIds = "";
        for (int i = 0; i < personList.size(); i++) {
            personIds = personIds + personList.get(i).getId() + ",";
        }

        if (!TextUtils.isEmpty(personIds)) {
            // An empty list, or one person whose id is empty (giving just ","), sends no request
            // and shows no dialog.
            if (!TextUtils.isEmpty(personIds.substring(0, personIds.length() - 1))) {
                personIds = personIds.substring(0, personIds.length() - 1);
                mView.showProgressDialog("正在删除群成员");
                Subscription subscription = Api.delWorkgroupPersons(mView.getContext(), workGroupId, personIds).subscribe(new ResultObserver<Result>() {
                    @Override
                    public void onNext(Result result) {
                        //更新数据
                        DataUpdater.update(mView.getContext(), "2,3,6", new DataUpdateListener() {
                            @Override
                            public void onResult(boolean success) {
                                // success is ignored, so the screen closes even if the refresh
                                // fails.
                                mView.hideProgressDialog();
                                mView.showToast("群成员列表已更新！");
                                mView.back();
                            }
                        });
                    }

                    @Override
                    protected void onError(ApiException e) {
                        mView.hideProgressDialog();
                        mView.showToast(e.getMessage());
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
                mSubscriptions.add(subscription);
            }
        }
    }

    /**
     * 群主转让群主权限
     */
    @Override
    public void transferWorkGroup(final String workGroupId, final String personId) {
        // Unlike the other actions, there is no empty check on personId here.
        mView.showProgressDialog("正在转让该群组的管理权");
        Subscription subscription = Api.transferWorkgroup(mView.getContext(), workGroupId, personId).subscribe(new ResultObserver<Result>() {
            @Override
            public void onNext(Result result) {
                //更新数据
                DataUpdater.update(mView.getContext(), "2,3,6", new DataUpdateListener() {
                    @Override
                    public void onResult(boolean success) {
                        mView.hideProgressDialog();
                        // Closes without a toast, unlike deletion and addition.
                        mView.back();
                    }
                });
            }

            @Override
            protected void onError(ApiException e) {
                mView.hideProgressDialog();
                mView.showToast(e.getMessage());
            }

            @Override
            public void onCompleted() {

            }
        });
        mSubscriptions.add(subscription);
    }

    /**
     * 添加群成员
     */
    @Override
    public void addWorkGroupPersons(final String workGroupId, final String personIds) {
        // An empty id string does nothing.
        if (!TextUtils.isEmpty(personIds)) {
            mView.showProgressDialog("正在添加群成员");
            Subscription subscription = Api.addWorkgroupPersons(mView.getContext(), workGroupId, personIds).subscribe(new ResultObserver<Result>() {
                @Override
                public void onNext(Result result) {
                    //更新数据
                    DataUpdater.update(mView.getContext(), "2,3,6", new DataUpdateListener() {
                        @Override
                        public void onResult(boolean success) {
                            mView.hideProgressDialog();
                            // Same order as deletion: dialog hidden, toast shown, then back, all
                            // after the refresh.
                            mView.showToast("群成员列表已更新");
                            mView.back();
                        }
                    });
                }

                @Override
                protected void onError(ApiException e) {
                    mView.hideProgressDialog();
                    mView.showToast(e.getMessage());
                }

                @Override
                public void onCompleted() {

                }
            });
            mSubscriptions.add(subscription);
        }
    }
}
