/*
 * Resets a forgotten password in two panels within one screen. The first panel takes the account,
 * asks the server to send an SMS code and checks the entered code. On success, showStep(false)
 * switches to the second panel. There the new password is entered twice, checked locally,
 * encrypted with AES and sent along with the code. Each request's Subscription goes into
 * mSubscriptions. onDestroy clears them and cancels the resend countdown, so no callbacks touch
 * the views after the screen is gone.
 */
package com.eltevel.wechat.ui.login;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.StringUtil;

import java.security.GeneralSecurityException;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class ForgotPwdActivity extends BaseActivity {

    @BindView(id = R.id.linear_getCode)
    private LinearLayout linear_getCode;

    @BindView(id = R.id.et_userName)
    private TextView et_userName;

    @BindView(click = true, id = R.id.btn_getSmsCode)
    private Button btn_getSmsCode;

    @BindView(click = true, id = R.id.tv_sms_verification_hint)
    private TextView tv_sms_verification_hint;

    @BindView(id = R.id.et_sms_verification)
    private EditText et_sms_verification;

    @BindView(click = true, id = R.id.btn_sms_verification_confirm)
    private Button btn_sms_verification_confirm;

    @BindView(id = R.id.linear_Password)
    private LinearLayout linear_Password;

    @BindView(id = R.id.et_newPassword)
    private EditText et_newPassword;

    @BindView(id = R.id.et_confirm_newPassword)
    private EditText et_confirm_newPassword;

    @BindView(click = true, id = R.id.button_code_submitNewPwd)
    private Button button_code_submitNewPwd;

    /**
     * Created in initWidget, so it exists only after that call. onDestroy relies on it being set.
     */
    private CompositeSubscription mSubscriptions;
    /**
     * Counts down 60 seconds, ticking each second, to rate-limit the code button. For example, a
     * tick at 45,300 ms left shows the resend label followed by "(45)".
     */
    private CountDownTimer timer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            ForgotPwdActivity.this.btn_getSmsCode.setText(getResources().getString(R.string
                    .changePwd_again_getcode_hint) + "(" + millisUntilFinished / 1000 + ")");
        }

        @Override
        public void onFinish() {
            ForgotPwdActivity.this.btn_getSmsCode.setEnabled(true);
            ForgotPwdActivity.this.btn_getSmsCode.setBackgroundResource(R.color.yellow);
            ForgotPwdActivity.this.btn_getSmsCode.setText(R.string.changePwd_getcode_hint);
        }
    };

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_forgot_pwd);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mSubscriptions = new CompositeSubscription();
        initCommonHeadViews();
    }

    private void initCommonHeadViews() {
        btn_sms_verification_confirm.setText(R.string.step);
        tv_sms_verification_hint.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        // Each resume shows the first panel again, so returning to this screen restarts the flow
        // at the code step.
        showStep(true);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops onTick from updating the button after the activity is
        // destroyed.
        timer.cancel();
        mSubscriptions.clear();
    }

    @Override
    public void onClick(View v) {
        // The code is read before the switch because the submit case also needs it, and the first
        // panel's field still holds it while hidden.
        String codeString = et_sms_verification.getText().toString();
        switch (v.getId()) {
            case R.id.toolbar_left:
                // Back from the password panel returns to the code panel instead of closing the
                // screen.
                if (linear_Password.getVisibility() == View.VISIBLE) {
                    showStep(true);
                } else {
                    finish();
                }
                break;
            case R.id.btn_getSmsCode:
                if (TextUtils.isEmpty(et_userName.getText())) {
                    ActivityUtil.showToast(R.string.please_enter_your_account);
                } else {
                    sendValidCode(et_userName.getText().toString());
                }
                break;
            case R.id.btn_sms_verification_confirm:
                if (TextUtils.isEmpty(codeString)) {
                    ActivityUtil.showToast(R.string.changePwd_input_code);
                } else {
                    validCode(codeString);
                }
                break;
            case R.id.button_code_submitNewPwd:
                String newPassString = et_newPassword.getText().toString();
                String confirmPassString = et_confirm_newPassword.getText().toString();
                if (TextUtils.isEmpty(newPassString)) {
                    Toast.makeText(ForgotPwdActivity.this, R.string.changePwd_newPwd_hint,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(confirmPassString)) {
                    Toast.makeText(ForgotPwdActivity.this, R.string.changePwd_confirmNewPwd_hint,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!TextUtils.equals(newPassString, confirmPassString)) {
                    Toast.makeText(ForgotPwdActivity.this, R.string.changePwd_inconformity_hint,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // A password is accepted only when StringUtil.isLetterDigit passes and it has at
                // least 6 characters. Otherwise a fixed hint message is shown.
                if (StringUtil.isLetterDigit(newPassString) && newPassString.length() >= 6) {
                    editPasswordWithCode(newPassString, codeString);
                } else {
                    Toast.makeText(ForgotPwdActivity.this, "为了保证您的账户安全，请您设置6-20位长度的密码，需包含字母和数字。",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * true shows the code panel with the forgot-password title; false shows the password panel
     * with a fixed title text.
     */
    private void showStep(boolean hasCode) {
        if (hasCode) {
            setTitle(R.string.login_forgot_pwd_hint);
            linear_getCode.setVisibility(View.VISIBLE);
            linear_Password.setVisibility(View.GONE);
        } else {
            setTitle("重置密码");
            linear_getCode.setVisibility(View.GONE);
            linear_Password.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Sends the account text as the phone number. onNext puts the returned value into the hint
     * text and starts the countdown, and onCompleted greys out and disables the button until the
     * timer's onFinish re-enables it.
     */
    private void sendValidCode(String mobilePhone) {
        Subscription subscription = Api.getSecurityNumber(this, mobilePhone, "true").subscribe(new
                ResultObserver<OneValueResult>() {
                    @Override
                    protected void onError(ApiException e) {
                        Toast.makeText(ForgotPwdActivity.this, e.getMessage(), Toast.LENGTH_SHORT)
                                .show();
                    }

                    @Override
                    public void onCompleted() {
                        btn_getSmsCode.setBackgroundResource(R.color.text_colorPrimaryDark);
                        btn_getSmsCode.setEnabled(false);
                    }

                    @Override
                    public void onNext(OneValueResult oneValueResult) {
                        tv_sms_verification_hint.setVisibility(View.VISIBLE);
                        tv_sms_verification_hint.setText(oneValueResult.value);
                        timer.start();
                    }
                });
        mSubscriptions.add(subscription);
    }


    /**
     * A server-side check of the SMS code, with "103" passed alongside it. Only a successful
     * result moves the user on to the password panel.
     */
    private void validCode(String code) {
        Subscription subscription = Api.validCode(this, "103", code).subscribe(new ResultObserver<Result>() {

            @Override
            protected void onError(ApiException e) {
                Toast.makeText(ForgotPwdActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(Result resultVo) {
                showStep(false);
            }

            @Override
            public void onCompleted() {

            }
        });
        mSubscriptions.add(subscription);
    }


    private void editPasswordWithCode(String newPassword, String code) {
        // encrypted stays null if AESEncrypt throws, and the emptiness check below then skips the
        // request with no message to the user.
        String encrypted = null;
        try {
            encrypted = CipherUtils.AESEncrypt("AES_KEY_PLACEHOLDER", newPassword);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(encrypted)) {
            // Sends an empty first argument, the encrypted password, the SMS code taken from the
            // first panel, and the same "103" value that validCode uses.
            Subscription subscription = Api.editPasswordWithCode(this, "", encrypted, code, "103")
                    .subscribe(new ResultObserver<Result>() {
                        @Override
                        protected void onError(ApiException e) {
                            Toast.makeText(ForgotPwdActivity.this, e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onNext(Result result) {
                            Toast.makeText(ForgotPwdActivity.this, R.string.changePwd_sucess, Toast
                                    .LENGTH_SHORT).show();
                            // Finishing is delayed by 1000 ms, posted on the button, so the
                            // success toast appears before the screen closes.
                            button_code_submitNewPwd.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 1000);
                        }

                        @Override
                        public void onCompleted() {

                        }
                    });
            mSubscriptions.add(subscription);
        }
    }
}
