/*
 * Loads and deletes history work groups through Api on behalf of a HistoryWorkGroupContract.View
 * and passes the results back to that view. Every request's Subscription is held in one
 * CompositeSubscription. subscribe starts the first page, and unSubscribe cancels whatever is
 * still pending.
 */
package com.eltevel.wechat.ui.historyworkgroup;

import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.data.remote.vos.WorkGroupResult;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * 历史工作群的Presenter
 *
 */

public class HistoryWorkGroupPresenter implements HistoryWorkGroupContract.Presenter {

    private HistoryWorkGroupContract.View mView;

    /**
     * Holds every request started here so unSubscribe can cancel them together; clear()
     * unsubscribes the held ones but leaves the composite usable, so the presenter can be
     * subscribed again.
     */
    private CompositeSubscription mSubscriptions;

    public HistoryWorkGroupPresenter(HistoryWorkGroupContract.View view) {
        mView = view;
        mSubscriptions = new CompositeSubscription();
    }

    @Override
    public void subscribe() {

        // First load: page 1, 10 items, empty search key.
        loadHistoryWorkGroupList(1, 10, "");
    }

    @Override
    public void unSubscribe() {
        mSubscriptions.clear();
    }


    @Override
    public void loadHistoryWorkGroupList(final int currentPage, final int itemPerPage, String searchKey) {
        Subscription subscription = Api
                .getHistoryWorkGroupList(mView.getContext(), currentPage, itemPerPage, searchKey)
                .subscribe(new ResultObserver<PagingResult<WorkGroupResult>>() {
                    @Override
                    protected void onError(ApiException ex) {
                        mView.showErrorView();
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(PagingResult<WorkGroupResult> pagingResult) {
                        mView.showData(pagingResult);
                    }
                });
        mSubscriptions.add(subscription);
    }

    @Override
    public void delHistoryWorkGroup(final WorkGroupResult workGroupResult) {
        mView.showProgressDialog("正在删除" + workGroupResult.name + "...");
        Subscription subscription = Api
                .delHistoryWorkgroup(mView.getContext(), "" + workGroupResult.id)
                .subscribe(new ResultObserver<Result>() {
                    @Override
                    protected void onError(ApiException ex) {
                        mView.hideProgressDialog();
                        mView.showToast(ex.getMessage());
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(Result result) {
                        mView.hideProgressDialog();
                        mView.removeData(workGroupResult);
                    }
                });
        mSubscriptions.add(subscription);
    }


}
