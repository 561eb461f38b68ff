/*
 * Screen for confirming an SMS code. It reads a login id and an error hint from the launching
 * intent, shows the hint, and lets the user request a code and submit it. Requesting a code
 * disables the request button and runs a 60-second countdown on it. Submitting a code the server
 * accepts returns RESULT_OK to the caller and closes. Both kinds of request are kept in one
 * CompositeSubscription, which onDestroy clears along with the timer.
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
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.utils.ActivityUtil;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * 描述：短信验证
 */

public class SmsVerificationActivity extends BaseActivity implements View.OnClickListener {

    @BindView(click = true, id = R.id.btn_sms_verification_confirm)
    private Button btn_sms_verification_confirm;

    @BindView(click = true, id = R.id.btn_getSmsCode)
    private Button button_setting_getCode;

    @BindView(id = R.id.et_sms_verification)
    private EditText et_sms_verification;

    @BindView(id = R.id.tv_sms_verification_hint)
    private TextView tv_sms_verification_hint;

    private String loginId;
    private String errorHint;
    private CompositeSubscription mSubscriptions;

    /**
     * Counts down 60 seconds in one-second ticks; e.g. at 42,600 ms left the integer division
     * gives a label ending in "(42)". It is started only from sendValidCode's onStart, and on
     * finish it re-enables the button.
     */
    private CountDownTimer timer = new CountDownTimer(60 * 1000, 1 * 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            button_setting_getCode.setText(getResources()
                    .getString(R.string.changePwd_again_getcode_hint)
                    + "(" + millisUntilFinished / 1000 + ")");
        }

        @Override
        public void onFinish() {
            // Restores the request button to its enabled look, undoing what sendValidCode's
            // onStart set.
            button_setting_getCode.setEnabled(true);
            button_setting_getCode.setBackgroundResource(R.color.yellow);
            button_setting_getCode.setText(R.string.changePwd_getcode_hint);
        }
    };

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_sms_pwd);
    }

    @Override
    protected void initData() {
        // Without extras both fields stay null, and sendValidCode then sends a null loginId as it
        // is.
        if(getIntent().getExtras() != null) {
            loginId = getIntent().getExtras().getString("loginId");
            errorHint = getIntent().getExtras().getString("errorHint");
        }

        mSubscriptions = new CompositeSubscription();
    }

    @Override
    protected void initWidget() {
        setTitle(R.string.login_sms_pwd_hint);
        tv_sms_verification_hint.setVisibility(View.VISIBLE);
        tv_sms_verification_hint.setText(errorHint);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sms_verification_confirm:
                String code = et_sms_verification.getText().toString();
                // Whitespace-only input is rejected with a toast, but the untrimmed text is what
                // validCode sends.
                if (TextUtils.isEmpty(code.trim())) {
                    ActivityUtil.showToast(this, getResources().getString(R.string.changePwd_input_code));
                }else{
                    validCode(code);
                }
                break;
            case R.id.btn_getSmsCode:
                sendValidCode();
                break;
            // toolbar_left is handled here as well, closing the screen without setting a result.
            case R.id.toolbar_left:
                finish();
                break;
        }
    }

    private void validCode(final String code) {
        // Only onNext leads anywhere: it sets RESULT_OK and finishes. An error shows the exception
        // message and leaves the screen open for another try.
        Subscription subscription = Api.validCode(this, "101",code).subscribe(new ResultObserver<Result>(){

            @Override
            protected void onError(ApiException e) {
                Toast.makeText(SmsVerificationActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onNext(Result result) {
                setResult(RESULT_OK);
                finish();
            }
        });
        mSubscriptions.add(subscription);
    }

    private void sendValidCode() {
        // Asks the server to send a code to loginId. The countdown starts in onStart, when the
        // request is subscribed, not when it succeeds. So a failed request still keeps the button
        // locked until the 60 seconds run out. A successful reply does nothing further.
        Subscription subscription = Api.sendValidCode(this, loginId,"101","false").subscribe(new ResultObserver<Result>(){

            @Override
            public void onStart() {
                super.onStart();
                button_setting_getCode.setBackgroundResource(R.color.text_colorPrimaryDark);
                button_setting_getCode.setEnabled(false);
                timer.start();
            }

            @Override
            protected void onError(ApiException e) {
                Toast.makeText(SmsVerificationActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribes pending requests so their callbacks do not reach this finished screen; the
        // timer is cancelled so onFinish does not run later.
        mSubscriptions.clear();
        timer.cancel();
        timer = null;
    }
}
