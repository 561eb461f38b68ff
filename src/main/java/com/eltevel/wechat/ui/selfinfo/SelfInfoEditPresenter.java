/*
 * Carries out the profile edits the view requests, calling Api methods and subscribing with
 * ResultObserver callbacks that report back through the view. Every subscription goes into one
 * CompositeSubscription, which unSubscribe clears when the view is destroyed. The own Person is
 * read through SQLs.me and written through DBManager. Each edit shows a progress dialog first;
 * plain and reviewed edits hide it on error or completion, while the phone change hides it from
 * the DataUpdater callback. Only editMyInfo saves local data, and only after the server answers.
 */
package com.eltevel.wechat.ui.selfinfo;

import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.OneValueResult;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.updater.DataUpdateListener;
import com.eltevel.wechat.updater.DataUpdater;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class SelfInfoEditPresenter implements SelfInfoEditContract.Presenter {

    /**
     * Holds every request started here so all of them can be dropped together.
     */
    private CompositeSubscription mSubscriptions;

    private final SelfInfoEditContract.View mSelfInfoView;

    public SelfInfoEditPresenter(SelfInfoEditContract.View mSelfInfoView) {
        this.mSelfInfoView = mSelfInfoView;
        this.mSubscriptions = new CompositeSubscription();
    }

    @Override
    public void subscribe() {

    }


    @Override
    public void unSubscribe() {
        // clear() unsubscribes everything held but leaves the composite open for later add calls.
        mSubscriptions.clear();
    }

    @Override
    public Person getSelfInfo() {
        return SQLs.me();
    }

    @Override
    public void updateSelfInfo(final Person person) {
        // Saves the Person the activity has already modified; nothing here copies or checks it.
        DBManager.getInstance().update(person);
    }

    @Override
    public void editMyInfo(String signature, String role, String email, String sex, String officePhone, String shortPhone, String lang, String office, String fieldName, String type, final Person person) {
        // type is only the field label shown to the user; fieldName is the key the request uses.
        mSelfInfoView.showProgressDialog("正在提交修改" + type + "...");
        Subscription subscribe = Api.editMyInfor(mSelfInfoView.getContext(), signature, role, email, sex, officePhone, shortPhone, lang, office, fieldName)
                .subscribe(new ResultObserver<Result>() {

                    @Override
                    protected void onError(ApiException e) {
                        mSelfInfoView.showToast(e.getMessage());
                        mSelfInfoView.hideProgressDialog();
                    }

                    @Override
                    public void onCompleted() {
                        mSelfInfoView.hideProgressDialog();
                        mSelfInfoView.goBack();
                    }

                    @Override
                    public void onNext(Result result) {
                        mSelfInfoView.showToast("修改成功!");
                        // The local copy is saved only after a server response; on error the
                        // modified Person object is never saved.
                        updateSelfInfo(person);
                    }

                });
        mSubscriptions.add(subscribe);
    }

    @Override
    public void editMySpecialInfo(String value, final String type) {
        mSelfInfoView.showProgressDialog("正在提交修改" + type + "...");
        // The request carries a title and a description built from the label and value, e.g. label
        // X and value Y give the description X改成"Y".
        Subscription subscribe = Api.editMySpecialInfo(mSelfInfoView.getContext(), "修改" + type, type + "改成\"" + value + "\"")
                .subscribe(new ResultObserver<OneValueResult>() {

                    @Override
                    protected void onError(ApiException e) {
                        mSelfInfoView.hideProgressDialog();
                        mSelfInfoView.showToast(e.getMessage());
                    }

                    @Override
                    public void onCompleted() {
                        mSelfInfoView.hideProgressDialog();
                        mSelfInfoView.goBack();
                    }

                    @Override
                    public void onNext(OneValueResult result) {
                        // Nothing is saved locally for these fields; the view compares against the
                        // old stored values on its next submit.
                        mSelfInfoView.showToast("修改已提交，请等待审核。");
                    }

                });
        mSubscriptions.add(subscribe);
    }

    @Override
    public void sendValidCode(String functionType, String account) {
        Subscription subscribe = Api.sendValidCode(mSelfInfoView.getContext(), functionType, account)
                .subscribe(new ResultObserver<Result>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    protected void onError(ApiException e) {
                        // On failure only a toast is shown; the countdown does not start, so the
                        // code button stays enabled.
                        mSelfInfoView.showToast(e.getMessage());
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(Result result) {
                        // A successful response is the only thing that starts the countdown and
                        // disables the button.
                        mSelfInfoView.startCountDownTimer();
                    }

                });
        mSubscriptions.add(subscribe);
    }

    @Override
    public void editMobileNum(String validCode, final String account) {
        mSelfInfoView.showProgressDialog("正在提交修改手机号码...");
        // account is the new phone number from the view, sent along with the SMS code.
        Subscription subscribe = Api.editMyMobileNum(mSelfInfoView.getContext(), validCode, account)
                .subscribe(new ResultObserver<Result>() {

                    @Override
                    protected void onError(ApiException e) {
                        mSelfInfoView.hideProgressDialog();
                        mSelfInfoView.showToast(e.getMessage());
                    }

                    // Left empty because hiding the dialog and closing the screen wait for the
                    // DataUpdater callback started in onNext.
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Result result) {
                        // Refresh the local data before leaving so the new number shows up
                        DataUpdater.update(mSelfInfoView.getContext(), "4", new DataUpdateListener() {
                            @Override
                            public void onResult(boolean success) {
                                // Only a successful refresh leaves the screen.
                                if(success){
                                    mSelfInfoView.hideProgressDialog();
                                    mSelfInfoView.showToast("修改成功!");
                                    mSelfInfoView.goBack();
                                } else {
                                    // On a failed refresh the dialog is hidden but the screen
                                    // stays open, even though the server accepted the change.
                                    mSelfInfoView.hideProgressDialog();
                                    mSelfInfoView.showToast("修改成功，但数据刷新失败!");
                                }
                            }
                        });
                    }

                });
        mSubscriptions.add(subscribe);
    }
}
