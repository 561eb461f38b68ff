/*
 * Shows one app's logo, name, intro and service phone from an AppResult passed in the launching
 * intent under "appResult", and lets the user add the app to their list or open it. initData reads
 * that extra and has ARouter inject urlOpenService, and initWidget uses the AppResult to style the
 * add/open button and show or hide the intro and service button. Adding goes through Api.addApp.
 * On success the button switches to its open state and hasEdited is set, which onBackPressed
 * reports to the caller as RESULT_OK with a "hasEdited" extra. Calling the service phone goes
 * through AppInfoActivityPermissionsDispatcher, which calls back into callPhone or
 * callPhonePermissionNeverAsk.
 */
package com.eltevel.wechat.ui.work.appinfo;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.android.arouter.launcher.ARouter;
import com.eltevel.common.BindView;
import com.eltevel.common.UrlOpenService;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.AppResult;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.utils.ImageLoaderUtil;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class AppInfoActivity extends BaseActivity {

    @BindView(click = true, id = R.id.btn_app_add)
    Button btn_app_add;
    @BindView(click = true, id = R.id.btn_app_service)
    Button btn_app_service;
    @BindView(id = R.id.iv_app_icon)
    ImageView iv_app_icon;
    @BindView(id = R.id.tv_app_name)
    TextView tv_app_name;
    @BindView(id = R.id.et_app_description)
    EditText et_app_description;
    /**
     * Holds in-flight requests. They are cleared in onDestroy, so responses never reach the views
     * after the screen is gone.
     */
    private CompositeSubscription mSubscriptions;

    /**
     * App being shown. Its isMyApp is read as "0" for not yet added and "1" for added, and addApp
     * sets it to "1" after a successful add.
     */
    private AppResult appResult;
    /**
     * Assigned by the generated ARouter injector during initData. It is package-visible so that
     * injector can set it.
     */
    UrlOpenService urlOpenService;
    /**
     * Becomes true once an add succeeds, so that going back tells the caller the app list changed.
     */
    private boolean hasEdited = false;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_app_info);
    }

    @Override
    protected void initData() {
        super.initData();
        Intent i = getIntent();
        appResult = (AppResult) i.getExtras().getSerializable("appResult");
        mSubscriptions = new CompositeSubscription();
        // Runs the ARouter injector, which fills urlOpenService. An open tap on the add button
        // needs this to have run.
        ARouter.getInstance().inject(this);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("");
        // Without an AppResult, the views keep their layout defaults.
        if (appResult != null) {
            ImageLoaderUtil.getInstance().displayImage(appResult.logoURL, iv_app_icon, R.color.text_colorAccent);

            tv_app_name.setText(appResult.name);
            // An empty or null intro hides the description field rather than showing a blank box.
            if (TextUtils.isEmpty(appResult.intro)) {
                et_app_description.setVisibility(View.GONE);
            } else {
                et_app_description.setVisibility(View.VISIBLE);
                et_app_description.setText(appResult.intro);
            }
            // The service button only appears when there is a phone number to call.
            if (TextUtils.isEmpty(appResult.servicePhone)) {
                btn_app_service.setVisibility(View.GONE);
            } else {
                btn_app_service.setVisibility(View.VISIBLE);
            }

            // "0" styles the button for adding. Every other value gets the open style, which
            // matches what onNext in addApp sets after a successful add.
            if (appResult.isMyApp.equals("0")) {
                btn_app_add.setBackgroundResource(R.drawable.app_add_btn);
                btn_app_add.setText("添加");
                btn_app_add.setTextColor(ContextCompat.getColor(btn_app_add.getContext(), R.color.white));
            } else {
                btn_app_add.setBackgroundResource(R.drawable.app_open_btn);
                btn_app_add.setText("打开");
                btn_app_add.setTextColor(ContextCompat.getColor(btn_app_add.getContext(), R.color.text_colorPrimaryDark));
            }
        }

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.btn_app_service) {
            // Builds a tel: URI, e.g. servicePhone 12345 gives "tel:12345". The dispatcher calls
            // callPhone directly if CALL_PHONE is already held, and otherwise asks for it first.
            AppInfoActivityPermissionsDispatcher.callPhoneWithPermissionCheck(this, "tel:" + appResult.servicePhone);
        } else if (view.getId() == R.id.btn_app_add) {
            if (appResult == null) {
                return;
            }
            // Only "0" and "1" act here, so any other isMyApp value makes the tap do nothing even
            // though initWidget shows the open style for it.
            if (appResult.isMyApp.equals("0")) {
                addApp(appResult.id);
            } else if (appResult.isMyApp.equals("1")) {
                urlOpenService.open(appResult.id + "", appResult.appURL, appResult.downloadURL, this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Reports back only after a successful add. Otherwise the caller gets the default result
        // and does not reload.
        if (hasEdited) {
            Intent intent = new Intent();
            intent.putExtra("hasEdited", true);
            setResult(RESULT_OK, intent);
        }
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSubscriptions.clear();
    }

    /**
     * Asks the server to add the app. A failure shows a short toast and leaves the state as it
     * was. A success updates the local copy and the button without reloading the AppResult.
     */
    private void addApp(int appId) {
        Subscription subscription = Api.addApp(this, appId + "")
                .subscribe(new ResultObserver<Result>() {
                    @Override
                    protected void onError(ApiException ex) {
                        Toast.makeText(AppInfoActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Result result) {
                        // Updates the in-memory AppResult so the next tap opens the app instead of
                        // adding it again.
                        appResult.isMyApp = "1";
                        btn_app_add.setBackgroundResource(R.drawable.app_open_btn);
                        btn_app_add.setText("打开");
                        btn_app_add.setTextColor(ContextCompat.getColor(btn_app_add.getContext(), R.color.text_colorPrimaryDark));
                        hasEdited = true;
                    }
                });
        mSubscriptions.add(subscription);
    }

    /**
     * The dispatcher calls this once CALL_PHONE is held. ACTION_CALL places the call directly
     * instead of opening the dialer.
     */
    void callPhone(String path) {
        Intent i = new Intent(Intent.ACTION_CALL, Uri.parse(path));
        startActivity(i);
    }

    /**
     * The dispatcher calls this when the call permission was denied and the system will no longer
     * prompt for it, so the settings page is the only place left to grant it.
     */
    void callPhonePermissionNeverAsk() {
        showNeverAskDialog("此功能需要获取拨打电话权限，为了您能正常使用，请前往\"设置-应用-权限管理\"中开启电话权限");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result on so the dispatcher can run the pending call or show the never-ask
        // dialog.
        AppInfoActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Touching outside does not close the dialog, so the user has to choose authorize or cancel.
     */
    void showNeverAskDialog(String content) {
        new MaterialDialog.Builder(this)
                .title("提示")
                .backgroundColorRes(R.color.white)
                .titleColorRes(R.color.text_colorPrimary)
                .contentColorRes(R.color.text_colorPrimary)
                .content(content)
                .positiveText("授权")
                .negativeText("取消")
                .negativeColorRes(R.color.active)
                .positiveColorRes(R.color.active)
                .canceledOnTouchOutside(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Opens this app's own details page in system settings, where the
                        // permission can be switched on.
                        Intent mIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        mIntent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(mIntent);
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build()
                .show();
    }
}
