/*
 * Sends the web-client logout and the silent on/off requests through Api and reports the results
 * to the view. Each call subscribes to its Api observable and adds the Subscription to one
 * CompositeSubscription, which unSubscribe clears. On success, the silent calls toast and store
 * the new state in MyApp.instance, and logout closes the view and stops the
 * WebClientStateMonitorService polling. Any failure only toasts the ApiException message.
 */
package com.eltevel.wechat.ui.webclient;

import com.eltevel.common.utils.PollingUtil;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.wechat.app.MyApp;
import com.eltevel.wechat.service.WebClientStateMonitorService;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class WebClientSettingPresenter implements WebClientSettingContract.Presenter
{
    private final WebClientSettingContract.View mView;

    /**
     * Holds every in-flight request. clear() unsubscribes them but leaves the composite usable, so
     * new requests can still be added afterwards.
     */
    private CompositeSubscription mSubscriptions;

    public WebClientSettingPresenter(WebClientSettingContract.View view)
    {
        this.mView = view;
        mSubscriptions = new CompositeSubscription();
    }

    @Override
    public void subscribe()
    {

    }

    @Override
    public void unSubscribe()
    {
        mSubscriptions.clear();
    }

    public void webOffline()
    {
        Subscription subscription = Api.webOffline(mView.getContext())
                .subscribe(new ResultObserver<Result>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    protected void onError(ApiException e) {
                        mView.showToast(e.getMessage());
                    }

                    @Override
                    public void onNext(Result result) {
                        // finish() only schedules the activity's end, so the activity Context from
                        // getContext() is still usable for stopping the service.
                        mView.back();
                        PollingUtil.stopPollingService(mView.getContext(), WebClientStateMonitorService.class, "com.eltevel.wechat.service.WebClientStateMonitorService");
                    }
                });

        mSubscriptions.add(subscription);
    }

    public void clientOnSilent()
    {
        Subscription subscription = Api.clientOnSilent(mView.getContext())
                .subscribe(new ResultObserver<Result>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    protected void onError(ApiException e) {
                        mView.showToast(e.getMessage());
                    }

                    @Override
                    public void onNext(Result result) {
                        mView.showToast("手机已设置为静音状态");
                        // The flag changes only after the server confirms, so reopening the
                        // settings screen shows the confirmed state.
                        MyApp.instance.setClientOnSilent(true);
                    }
                });

        mSubscriptions.add(subscription);
    }

    public void clientOffSilent()
    {
        Subscription subscription = Api.clientOffSilent(mView.getContext())
                .subscribe(new ResultObserver<Result>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    protected void onError(ApiException e) {
                        mView.showToast(e.getMessage());
                    }

                    @Override
                    public void onNext(Result result) {
                        mView.showToast("已取消手机静音");
                        // Mirrors clientOnSilent: the flag is cleared only on a successful reply.
                        MyApp.instance.setClientOnSilent(false);
                    }
                });

        mSubscriptions.add(subscription);
    }
}
