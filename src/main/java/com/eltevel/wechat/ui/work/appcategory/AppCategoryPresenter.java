/*
 * Runs the category screen's network calls through Api and reports each outcome to the view. Every
 * call's Subscription goes into one CompositeSubscription, and unSubscribe clears it, so responses
 * still pending when the view pauses are dropped. loadApps puts the view in the loading state
 * first and then into content, empty or error. addApp and delApp leave the list alone; they either
 * update the one affected row on success or show a toast on failure.
 */
package com.eltevel.wechat.ui.work.appcategory;

import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.AppResult;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.data.remote.vos.Result;

import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class AppCategoryPresenter implements AppCategoryContract.Presenter {
    private final AppCategoryContract.View mAppCategoryView;
    /**
     * clear unsubscribes everything held but keeps the composite usable, so requests started after
     * an unSubscribe are still tracked.
     */
    private CompositeSubscription mSubscriptions;

    public AppCategoryPresenter(AppCategoryContract.View view) {
        mAppCategoryView = view;
        mSubscriptions = new CompositeSubscription();
    }

    @Override
    public void subscribe() {
        // A subscribe is a fresh, unfiltered load of the view's category.
        loadApps(mAppCategoryView.getPack(), null);
    }

    @Override
    public void unSubscribe() {
        mSubscriptions.clear();
    }

    @Override
    public void addApp(int appId) {
        // The id goes to the API as its decimal string; for example, 42 becomes "42".
        Subscription subscribe = Api.addApp(mAppCategoryView.getContext(), appId + "")
                .subscribe(new ResultObserver<Result>() {
                    @Override
                    protected void onError(ApiException e) {
                        mAppCategoryView.showToast("添加失败");
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(Result result) {
                        // false tells the view the app is now added, so its row switches to the
                        // open button and gains the swipe menu.
                        mAppCategoryView.updateAppStateView(appId, false);
                    }
                });
        mSubscriptions.add(subscribe);
    }

    @Override
    public void delApp(int appId) {
        Subscription subscribe = Api.deleteApp(mAppCategoryView.getContext(), appId + "")
                .subscribe(new ResultObserver<Result>() {
                    @Override
                    protected void onError(ApiException e) {
                        mAppCategoryView.showToast("删除应用失败");
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(Result result) {
                        // true tells the view the app was removed, so its row goes back to the add
                        // button.
                        mAppCategoryView.updateAppStateView(appId, true);
                    }
                });
        mSubscriptions.add(subscribe);
    }

    @Override
    public void loadApps(String pack, String text) {
        mAppCategoryView.showLoadingView();
        Subscription subscribe = Api.getAllApps(mAppCategoryView.getContext(), null, null, pack, text)
                .subscribe(new ResultObserver<PagingResult<AppResult>>() {
                    @Override
                    protected void onError(ApiException e) {
                        mAppCategoryView.showErrorView();
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(PagingResult<AppResult> result) {
                        // A null result and an empty array both lead to the empty view, so a
                        // search with no match shows the empty state and not a blank list.
                        if (result != null && !result.array.isEmpty()) {
                            List<AppResult> results = result.array;
                            mAppCategoryView.showData(results);
                        } else {
                            mAppCategoryView.showEmptyView();
                        }
                    }
                });
        mSubscriptions.add(subscribe);
    }
}
