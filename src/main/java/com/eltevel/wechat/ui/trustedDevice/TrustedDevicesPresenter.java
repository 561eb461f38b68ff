/*
 * Drives the trusted devices screen through RxJava subscriptions to the Api calls and reports each
 * outcome to the View. A fetch shows the loading state, then either the data with a footer choice
 * or the error state. Adding and deleting refetch the whole list on success, and a trust state
 * update reports only failures. Every Subscription joins one CompositeSubscription, which
 * unSubscribe clears.
 */
package com.eltevel.wechat.ui.trustedDevice;

import android.os.Build;

import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.data.remote.vos.TrustedDeviceResult;

import java.util.Collections;
import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class TrustedDevicesPresenter implements TrustedDevicesContract.Presenter {
    private final TrustedDevicesContract.View mTrustedDevicesView;
    /**
     * Holds every request started here; clear unsubscribes them all and leaves the composite
     * usable for later requests.
     */
    private CompositeSubscription mSubscriptions;

    public TrustedDevicesPresenter(TrustedDevicesContract.View mTrustedDevicesView) {
        this.mTrustedDevicesView = mTrustedDevicesView;
        mSubscriptions = new CompositeSubscription();
    }

    @Override
    public void subscribe() {
        getTrustedDevices();
    }

    @Override
    public void unSubscribe() {
        mSubscriptions.clear();
    }

    @Override
    public void getTrustedDevices() {
        mTrustedDevicesView.showLoadingView();
        Subscription postsSubscription = Api.getTrustedDevices(mTrustedDevicesView.getContext()).subscribe(new ResultObserver<PagingResult<TrustedDeviceResult>>() {
            @Override
            protected void onError(ApiException e) {
                mTrustedDevicesView.showErrorView();
            }

            @Override
            public void onNext(PagingResult<TrustedDeviceResult> result) {
                // A null result, or one with an empty array, shows the empty-list footer with the
                // add button visible.
                if (result != null && result.array.size() > 0) {
                    List<TrustedDeviceResult> data = result.array;
                    // Reverses the received list in place, so [A, B, C] from the server is shown
                    // as [C, B, A].
                    Collections.reverse(data);
                    mTrustedDevicesView.showData(data);
                    // When this phone's token is in the list, the add button is hidden; otherwise
                    // it stays visible. In neither case is the empty footer shown.
                    if (!isDeviceTrusted(data)) {
                        mTrustedDevicesView.showFooterView(false, false);
                    } else {
                        mTrustedDevicesView.showFooterView(false, true);
                    }
                } else {
                    mTrustedDevicesView.showFooterView(true, false);
                }
            }

            @Override
            public void onCompleted() {

            }
        });
        mSubscriptions.add(postsSubscription);
    }

    @Override
    public void addTrustedDevice(String deviceModel, String deviceToken) {
        Subscription subscription = Api.addTrustedDevice(mTrustedDevicesView.getContext(), deviceModel, deviceToken)
                .subscribe(new ResultObserver<Result>() {
                    @Override
                    public void onNext(Result result) {
                        // A successful add reloads the list, which shows the loading state again
                        // and repeats the footer and button check.
                        getTrustedDevices();
                    }

                    @Override
                    protected void onError(ApiException e) {
                        // Failures only show the exception message, and the list stays as it is.
                        mTrustedDevicesView.showToast(e.getMessage());
                    }

                    @Override
                    public void onCompleted() {

                    }
                });

        mSubscriptions.add(subscription);
    }

    @Override
    public void delTrustedDevice(String deviceId) {
        Subscription subscription = Api.delTrustedDevice(mTrustedDevicesView.getContext(), deviceId)
                .subscribe(new ResultObserver<Result>() {
                    @Override
                    public void onNext(Result result) {
                        // Reloading brings the list back in line with the server after the
                        // activity removed the row locally.
                        getTrustedDevices();
                    }

                    @Override
                    protected void onError(ApiException e) {
                        mTrustedDevicesView.showToast(e.getMessage());
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
        mSubscriptions.add(subscription);
    }

    @Override
    public void updateTrustedDeviceState(String deviceId, String isOpen) {
        Subscription subscription = Api.updateTrustedDeviceState(mTrustedDevicesView.getContext(), deviceId, isOpen)
                .subscribe(new ResultObserver<Result>() {
                    @Override
                    protected void onError(ApiException e) {
                        mTrustedDevicesView.showToast(e.getMessage());
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Result result) {

                    }
                });

        mSubscriptions.add(subscription);
    }

    /**
     * Returns true at the first entry whose deviceToken equals "ANDROID" plus this build's serial,
     * the same string the add button sends; an empty list returns false.
     */
    private boolean isDeviceTrusted(List<TrustedDeviceResult> data) {
        String sn = Build.SERIAL;
        String token = "ANDROID" + sn;
        boolean isTrusted = false;
        for (TrustedDeviceResult result : data) {
            if (result.deviceToken.equals(token)) {
                isTrusted = true;
                break;
            }
        }
        return isTrusted;
    }
}
