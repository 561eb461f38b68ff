/*
 * Lets the user replace a password using an SMS code. initData reads loginId from the extras, and
 * initWidget then asks Api.getSecurityNumber for a number that is shown masked as a hint. The SMS
 * button requests a code and starts a 60-second countdown. Submit validates the form and sends the
 * old and new passwords AES-encrypted together with the code. On success the screen returns
 * RESULT_OK after a one-second delay, which LoginActivity answers by clearing its password field;
 * onDestroy cancels the timer and clears every subscription.
 */
package com.eltevel.wechat.ui.login;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevel.common.BindView;
import com.eltevel.common.utils.CipherUtils;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.OneValueResult;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.utils.StringUtil;

import java.security.GeneralSecurityException;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class ModifyOriginalPwdActivity extends BaseActivity {
    @BindView(id = R.id.et_currentPassword)
    private EditText et_currentPassword;
    @BindView(id = R.id.et_newPassword)
    private EditText et_newPassword;
    @BindView(id = R.id.et_confirm_newPassword)
    private EditText et_confirm_newPassword;
    @BindView(click = true, id = R.id.button_code_submitNewPwd)
    private Button button_code_submitNewPwd;

    @BindView(id = R.id.et_sms_verification)
    private EditText et_sms_verification;
    @BindView(click = true, id = R.id.btn_getSmsCode)
    private Button btn_getSmsCode;
    @BindView(click = true, id = R.id.tv_sms_verification_hint)
    private TextView tv_sms_verification_hint;

    /**
     * Stays null when the intent has no extras, and is then passed to getSecurityNumber as it is.
     */
    private String loginId;

    private CompositeSubscription mSubscriptions;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_modify_pwd_origin);
    }

    @Override
    protected void initData() {
        super.initData();

        if (getIntent().getExtras() != null) {
            loginId = getIntent().getExtras().getString("loginId");
        }

        mSubscriptions = new CompositeSubscription();
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        setTitle("修改密码");
        getSecurityNumber(loginId);
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        mSubscriptions.clear();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_getSmsCode:
                sendValidCode();
                break;
            case R.id.button_code_submitNewPwd:
                String originalPwd = et_currentPassword.getText().toString().trim();
                String pwd = et_newPassword.getText().toString().trim();
                String confirmPwd = et_confirm_newPassword.getText().toString().trim();
                String smsCode = et_sms_verification.getText().toString();
                // The checks run in order, and the first one that fails shows its toast and stops;
                // e.g. new "abc123" with confirm "abc124" passes the empty checks and stops at the
                // mismatch.
                if (TextUtils.isEmpty(originalPwd)) {
                    Toast.makeText(this, R.string.changePwd_originalPwd_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(pwd)) {
                    Toast.makeText(this, R.string.changePwd_newPwd_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(confirmPwd)) {
                    Toast.makeText(this, R.string.changePwd_confirmNewPwd_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!TextUtils.equals(pwd, confirmPwd)) {
                    Toast.makeText(this, R.string.changePwd_inconformity_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The new password must pass StringUtil.isLetterDigit and be at least 6
                // characters, so "a1b2c" (5 characters) is rejected; the SMS code, unlike the
                // passwords, is not trimmed.
                if(!StringUtil.isLetterDigit(pwd)||pwd.length()<6){
                    Toast.makeText(this, "为了保证您的账户安全，请您设置6-20位长度的密码，需包含字母和数字。", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(smsCode)) {
                    Toast.makeText(this, "请输入短信验证码", Toast.LENGTH_SHORT).show();
                    return;
                }

                editPasswordWithCode(originalPwd, pwd, smsCode);
                break;

        }
    }

    /**
     * If either encryption throws, its value stays null and no request is sent and no message is
     * shown.
     */
    private void editPasswordWithCode(String originalPwd, String pwd, String smsCode) {
        String new_EPwd = null;
        String originalEPwd = null;
        try {
            new_EPwd = CipherUtils.AESEncrypt("AES_KEY_PLACEHOLDER", pwd);
            originalEPwd = CipherUtils.AESEncrypt("AES_KEY_PLACEHOLDER", originalPwd);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(new_EPwd)&&!TextUtils.isEmpty(originalEPwd)) {
            // The same "102" argument is passed here and in sendValidCode.
            Subscription subscription = Api.editPasswordWithCode(this, originalEPwd, new_EPwd, smsCode, "102")
                    .subscribe(new ResultObserver<Result>() {
                        @Override
                        protected void onError(ApiException e) {
                            Toast.makeText(ModifyOriginalPwdActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onNext(Result result) {
                            Toast.makeText(ModifyOriginalPwdActivity.this, R.string.changePwd_sucess, Toast.LENGTH_SHORT).show();
                            // After a 1000 ms delay posted on the submit button, RESULT_OK is set
                            // and the screen finishes; LoginActivity handles this under
                            // REQUEST_CODE_MODIFY_PWD.
                            button_code_submitNewPwd.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }, 1000);

                        }
                    });
            mSubscriptions.add(subscription);
        }
    }

    /**
     * onNext starts the countdown and completion greys out and disables the button; an error only
     * shows a toast, so the button stays usable for another try.
     */
    private void sendValidCode() {
        Subscription subscription = Api.sendValidCode(ModifyOriginalPwdActivity.this, "102")
                .subscribe(new ResultObserver<Result>() {
                    @Override
                    protected void onError(ApiException e) {
                        Toast.makeText(ModifyOriginalPwdActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCompleted() {
                        btn_getSmsCode.setBackgroundResource(R.color.text_colorPrimaryDark);
                        btn_getSmsCode.setEnabled(false);
                    }

                    @Override
                    public void onNext(Result result) {
                        timer.start();
                    }
                });
        mSubscriptions.add(subscription);
    }

    private void getSecurityNumber(String loginId) {
        Subscription subscription = Api.getSecurityNumber(ModifyOriginalPwdActivity.this, loginId, "false")
                .subscribe(new ResultObserver<OneValueResult>() {
                    @Override
                    protected void onError(ApiException e) {
                        Toast.makeText(ModifyOriginalPwdActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(OneValueResult oneValueResult) {
                        // Masks everything but the first three and last four characters, e.g.
                        // "1234567890" shows as "123****7890"; an empty value leaves the hint
                        // hidden.
                        if (!TextUtils.isEmpty(oneValueResult.value)) {
                            tv_sms_verification_hint.setVisibility(View.VISIBLE);
                            tv_sms_verification_hint.setText("验证码将发送至" +
                                    oneValueResult.value.substring(0, 3) + "****" +
                                    oneValueResult.value.substring(oneValueResult.value.length() - 4));
                        }

                    }
                });
        mSubscriptions.add(subscription);
    }

    /**
     * Created as a field initializer, so it exists before onDestroy cancels it; it runs 60 s and
     * ticks about once a second.
     */
    private CountDownTimer timer = new CountDownTimer(60 * 1000, 1000) {

        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left, e.g. 45300 ms remaining displays 45.
            ModifyOriginalPwdActivity.this.btn_getSmsCode.setText(getResources().getString(R.string.changePwd_again_getcode_hint) + "(" + millisUntilFinished / 1000 + ")");
        }

        // When the countdown ends, the button is enabled again and gets back its original colour
        // and text.
        public void onFinish() {
            ModifyOriginalPwdActivity.this.btn_getSmsCode.setEnabled(true);
            ModifyOriginalPwdActivity.this.btn_getSmsCode.setBackgroundResource(R.color.yellow);
            ModifyOriginalPwdActivity.this.btn_getSmsCode.setText(R.string.changePwd_getcode_hint);
        }
    };

}
