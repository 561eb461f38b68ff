/*
 * Creates a work group on the server, then refreshes local data before handing the new group's id
 * to the view. A progress dialog covers the whole run and is hidden on the API error or on either
 * refresh result. Each request's subscription is held in mSubscriptions so unSubscribe can cancel
 * it when the screen is destroyed.
 */
package com.eltevel.wechat.ui.addWorkGroup;

import android.text.TextUtils;

import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.WorkGroupResult;
import com.eltevel.wechat.updater.DataUpdateListener;
import com.eltevel.wechat.updater.DataUpdater;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class AddWorkGroupPresenter implements AddWorkGroupContract.Presenter {


    private final AddWorkGroupContract.View mView;

    private CompositeSubscription mSubscriptions;

    public AddWorkGroupPresenter(AddWorkGroupContract.View view) {
        mView = view;
        mSubscriptions = new CompositeSubscription();
    }

    @Override public void subscribe() {

    }

    @Override public void unSubscribe() {
        mSubscriptions.clear();
    }

    @Override
    public void addWorkGroup(String workGroupTitle,String memberString) {
        // An empty member list returns before any dialog is shown or request is made.
        if (TextUtils.isEmpty(memberString)) {
            return;
        }
        mView.showProgressDialog("正在创建群组"+workGroupTitle);
        Subscription subscribe = Api.addWorkgroup(mView.getContext(), workGroupTitle,memberString)
                .subscribe(new ResultObserver<WorkGroupResult>() {
                    @Override
                    protected void onError(ApiException ex) {
                        mView.hideProgressDialog();
                        mView.showToast(ex.getMessage());
                    }

                    @Override public void onCompleted() {

                    }

                    // Navigation waits for the refresh because the view finds the group's
                    // conversation in the local database by group id, and the refresh is what
                    // reloads that data.
                    @Override public void onNext(final WorkGroupResult workGroupResult) {
                        DataUpdater.update(mView.getContext(), "2,3,6",new DataUpdateListener() {
                            @Override
                            public void onResult(boolean success) {
                                if(success){
                                    mView.hideProgressDialog();
                                    // The numeric id is turned into the String the view expects.
                                    mView.goToChatActivity(""+workGroupResult.id);
                                } else {
                                    mView.hideProgressDialog();
                                    // The group already exists on the server at this point; only
                                    // the local reload failed, so the screen stays open.
                                    mView.showToast("群组已创建，数据刷新失败");
                                }
                            }
                        });
                    }
                });
        // Kept so unSubscribe, called from the activity's onDestroy, cancels a request that is
        // still running.
        mSubscriptions.add(subscribe);

    }
}
