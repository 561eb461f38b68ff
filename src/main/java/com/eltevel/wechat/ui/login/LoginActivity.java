/*
 * Drives sign-in: the login button runs preLogin, which AES-encrypts the typed password and calls
 * Api.preLogin, and error code 70001 sends the user to SmsVerificationActivity, whose OK result
 * runs login against Api.login. Both success paths store the returned person through initialize,
 * then either open ModifyOriginalPwdActivity when the typed password is "111111" or start
 * IncrementalDataUpdater, whose messages to DataUpdateHandler update the progress dialog and
 * finally open HomeActivity. One MaterialDialog is shared by every step, and each network
 * subscription goes into mSubscriptions, which onDestroy clears. An intent extra "loginout" equal
 * to "9" logs in at once with the credentials from the extras.
 */
package com.eltevel.wechat.ui.login;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.android.arouter.launcher.ARouter;
import com.eltevel.common.BindView;
import com.eltevel.common.utils.CipherUtils;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.PersonResult;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.ui.home.HomeActivity;
import com.eltevel.wechat.updater.IncrementalDataUpdater;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.ImageLoaderUtil;

import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.text.NumberFormat;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The two request codes tell onActivityResult which child screen returned: SMS verification
     * leads to login, and a password change clears the password field.
     */
    private static final int REQUEST_CODE_SMS_VERIFICATION = 100;
    private static final int REQUEST_CODE_MODIFY_PWD = 101;

    @BindView(id = R.id.editText_login_name)
    private EditText loginName;
    @BindView(id = R.id.editText_login_pwd)
    private EditText loginPwd;
    @BindView(click = true, id = R.id.button_login)
    private Button loginBtn;
    @BindView(click = true, id = R.id.textview_ForgotPassword)
    private TextView forgetPassword;
    @BindView(click = true, id = R.id.button_about)
    private Button aboutBtn;

    /**
     * Shown before each network call and dismissed on error, on the password-change branch, or by
     * DataUpdateHandler when the update ends or fails; its text is rewritten with load progress.
     */
    private MaterialDialog dialog;

    private CompositeSubscription mSubscriptions;

    /**
     * The handler keeps only a WeakReference to this activity, so the activity can still be
     * garbage collected while the updater holds the handler.
     */
    private final DataUpdateHandler dataUpdateHandler = new DataUpdateHandler(this);


    @Override
    protected void setRootView() {
        hideToolbar();
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void initWidget() {

        // progress(true, 0) gives an indeterminate spinner, and canceledOnTouchOutside(false)
        // stops a stray tap from hiding it while a request runs.
        dialog = new MaterialDialog.Builder(this)
                .widgetColorRes(R.color.active)
                .content("正在登录...")
                .canceledOnTouchOutside(false)
                .progress(true, 0)
                .progressIndeterminateStyle(false)
                .build();

        // Must exist before login below, which adds its subscription here.
        mSubscriptions = new CompositeSubscription();

        Bundle bundle;
        String loginout;
        bundle = getIntent().getExtras();
        // Launching with "loginout" set to "9" skips preLogin and calls login directly with the
        // plain loginId and password from the extras.
        if (bundle != null) {
            loginout = bundle.getString("loginout");
            if (loginout.equals("9")) {
                login(bundle.getString("loginId"), bundle.getString("password"));
            }
        }

        // Writes the "constant-started" flag only when it is absent, so later launches leave the
        // stored value as it is.
        if (Cache.getConstant(LoginActivity.this, "constant-started") == null) {
            Cache.addConstant(LoginActivity.this, "constant-started", "1");
        }

        loginName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // after is the number of characters replacing the old range, so any pure deletion
                // in the name field, such as one backspace turning "alice" into "alic", empties
                // the password field.
                if (after <= 0) {
                    loginPwd.setText("");
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The login button's enabled state follows only the name field; an empty password
                // is caught later in onClick.
                if (s.length() > 0) {
                    // mutate() lets the tint apply to this drawable alone instead of to every user
                    // of the shared drawable state.
                    Drawable checkDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(LoginActivity.this, R.drawable.login_username_done)).mutate();
                    DrawableCompat.setTint(checkDrawable, ContextCompat.getColor(LoginActivity.this, R.color.login_btn_bg));
                    loginName.setCompoundDrawablesWithIntrinsicBounds(checkDrawable, null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.delete_all), null);
                    loginBtn.setAlpha(1.0f);
                    loginBtn.setEnabled(true);
                }else {
                    loginName.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getApplicationContext(), R.drawable.login_username), null, null, null);
                    loginBtn.setAlpha(0.5f);
                    loginBtn.setEnabled(false);
                }
            }
        });
        loginPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same icon swap as the name field, but the password field leaves the login button
                // alone.
                if (s.length() > 0) {
                    Drawable checkDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(LoginActivity.this, R.drawable.login_password_done)).mutate();
                    DrawableCompat.setTint(checkDrawable, ContextCompat.getColor(LoginActivity.this, R.color.login_btn_bg));
                    loginPwd.setCompoundDrawablesWithIntrinsicBounds(checkDrawable, null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.delete_all), null);
                }else {
                    loginPwd.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getApplicationContext(), R.drawable.login_password), null, null, null);

                }
            }
        });

        super.initWidget();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribes pending requests so their callbacks do not reach the dialog or this screen
        // after it is gone.
        mSubscriptions.clear();
        super.onDestroy();
    }

    private void preLogin(String account, String pwd, String deviceId, String deviceType) {
        String psw = null;
        try {
            // If encryption throws, psw stays null and the isEmpty check below skips the request
            // without showing the dialog or any message.
            psw = CipherUtils.AESEncrypt("AES_KEY_PLACEHOLDER", pwd);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(psw)) {
            dialog.show();
            Subscription subscription = Api.preLogin(LoginActivity.this, account, psw, deviceId, deviceType)
                    .subscribe(new ResultObserver<PersonResult>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        protected void onError(ApiException e) {
                            dialog.dismiss();
                            // Error 70001 opens SMS verification with the account and the server
                            // message as its hint; success there returns through onActivityResult
                            // with REQUEST_CODE_SMS_VERIFICATION.
                            if (e.getErrorCode() == 70001) {
                                Intent intent = new Intent(LoginActivity.this, SmsVerificationActivity.class);
                                intent.putExtra("loginId", account);
                                intent.putExtra("errorHint", e.getMessage());
                                startActivityForResult(intent, REQUEST_CODE_SMS_VERIFICATION);
                            } else {
                                Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onNext(PersonResult personResult) {
                            // initialize runs before either branch so the cached token and the
                            // per-user database are ready for the next screen or for the updater.
                            initialize(personResult);
                            // Compares the raw typed password, not the encrypted one; only this
                            // branch dismisses the dialog here, because no updater runs to close
                            // it.
                            if (TextUtils.equals("111111", pwd)) {
                                dialog.dismiss();
                                Bundle bundle = new Bundle();
                                bundle.putString("loginId", account);
                                ActivityUtil.showActivity(LoginActivity.this, ModifyOriginalPwdActivity.class, REQUEST_CODE_MODIFY_PWD, bundle);
                            } else {
                                // The dialog stays open; dataUpdateHandler later dismisses it on
                                // MSG_WHAT_UPDATE_END or MSG_WHAT_UPDATE_ERROR.
                                IncrementalDataUpdater.update(LoginActivity.this, dataUpdateHandler, "1", "2", "3", "4", "5", "6", "10", "11", "12");
                            }
                        }


                    });
            mSubscriptions.add(subscription);
        }
    }

    /**
     * Mirrors preLogin but builds its own device id and calls Api.login; errors only show a toast,
     * with no SMS branch.
     */
    private void login(String account, String pwd) {
        String psw = null;
        try {
            psw = CipherUtils.AESEncrypt("AES_KEY_PLACEHOLDER", pwd);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(psw)) {
            dialog.show();
            String serial = Build.SERIAL;
            // The device id is the serial with an "ANDROID" prefix, e.g. serial "abc123" gives
            // "ANDROIDabc123".
            String deviceId = "ANDROID" + serial;
            Subscription subscription = Api.login(LoginActivity.this, account, psw, deviceId, "ANDROID")
                    .subscribe(new ResultObserver<PersonResult>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        protected void onError(ApiException e) {
                            dialog.dismiss();
                            Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onNext(PersonResult personResult) {

                            initialize(personResult);
                            if (TextUtils.equals("111111", pwd)) {
                                dialog.dismiss();
                                Bundle bundle = new Bundle();
                                bundle.putString("loginId", account);
                                ActivityUtil.showActivity(LoginActivity.this, ModifyOriginalPwdActivity.class, REQUEST_CODE_MODIFY_PWD, bundle);
                            } else {
                                IncrementalDataUpdater.update(LoginActivity.this, dataUpdateHandler, "1", "2", "3", "4", "5", "6", "10", "11", "12");

                            }
                        }


                    });
            mSubscriptions.add(subscription);
        }
    }

    /**
     * Stores name, loginId, token and the numeric id as a string, then replaces the DBManager
     * instance with one whose name comes from that id, and sets up ImageLoaderUtil for the same
     * id.
     */
    private void initialize(PersonResult result) {
        Cache.addConstant(LoginActivity.this, "userName", result.name);
        Cache.addConstant(LoginActivity.this, "constant-loginId", result.loginId);
        Cache.addConstant(LoginActivity.this, "accesstoken", result.accessToken);
        Cache.addConstant(LoginActivity.this, "userId", result.id + "");

        DBManager.clearInstance();
        DBManager.initInstance(getApplicationContext(), DBManager.genDbName(result.id + ""));
        ImageLoaderUtil.getInstance().initialize(getApplicationContext(), result.id + "");

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_login:
                ActivityUtil.hideInput(LoginActivity.this);

                String account = loginName.getText().toString().trim();
                String pwd = loginPwd.getText().toString().trim();
                // Both fields are trimmed first, so a password of only spaces becomes "" and shows
                // the input hint instead of logging in.
                if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd)) {
                    //可以登录
                    String serial = Build.SERIAL;
                    String deviceId = "ANDROID" + serial;
                    preLogin(account, pwd, deviceId, "ANDROID");
                } else {
                    ActivityUtil.showToast(this, R.string.login_input_hint);
                }
                break;
            case R.id.textview_ForgotPassword:
                //忘记密码
                ActivityUtil.showActivity(this, ForgotPwdActivity.class);
                break;
            case R.id.button_about:
                // Opens the ARouter route "/app/openUrl" with a rootUrl extra.
                ARouter.getInstance().build("/app/openUrl").withString("rootUrl", "https://portal.example/privacy/guide.html").navigation();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After SMS verification the fields are read again and login is called directly, so the
        // 70001 check of preLogin does not run a second time.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SMS_VERIFICATION) {
            String account = loginName.getText().toString().trim();
            String pwd = loginPwd.getText().toString().trim();
            if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd)) {
                //可以登录
                login(account, pwd);
            } else {
                ActivityUtil.showToast(this, R.string.login_input_hint);
            }
        }else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_MODIFY_PWD) {
            // After a password change the field is cleared, so the user must type a password again
            // to log in.
            loginPwd.setText(null);
        }
    }


    private static class DataUpdateHandler extends Handler {
        private final WeakReference<LoginActivity> mActivity;

        public DataUpdateHandler(LoginActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // If the activity has already been collected, the message is dropped.
            LoginActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            if (msg.what == IncrementalDataUpdater.MSG_WHAT_UPDATE_START) {
                activity.dialog.setContent("正在加载数据请稍等...");
            } else if (msg.what == IncrementalDataUpdater.MSG_WHAT_UPDATING) {
                // arg1 carries the total and arg2 the current count; e.g. arg1 9 and arg2 3 give
                // 0.333…, and 33.33 is formatted with no fraction digits as "33". Because the
                // division is in doubles, a total of 0 yields NaN or infinity rather than an
                // exception.
                double current = msg.arg2;
                double total = msg.arg1;
                double progress = (current / total);
                NumberFormat nf = NumberFormat.getNumberInstance();
                nf.setMaximumFractionDigits(0);
                activity.dialog.setContent("正在加载数据请稍等(" + nf.format(progress * 100) + "%)");
            } else if (msg.what == IncrementalDataUpdater.MSG_WHAT_UPDATE_END) {
                activity.dialog.dismiss();
                ActivityUtil.skipActivity(activity, HomeActivity.class);
            } else if (msg.what == IncrementalDataUpdater.MSG_WHAT_UPDATE_ERROR) {
                // On failure the access token stored by initialize is removed and the user stays
                // on this screen with a toast.
                Cache.removeConstant(activity, "accesstoken");
                activity.dialog.dismiss();
                Toast.makeText(activity, "登录失败了！", Toast.LENGTH_SHORT).show();
            }

        }
    }
}
