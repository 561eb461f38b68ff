/*
 * Lets the signed-in user change their password. The screen shows the cached login id, and the
 * toolbar's right button checks the three fields, encrypts the old and new passwords with AES and
 * sends them to the server. On success the cached token, user id and user name are removed, open
 * activities are finished through KActivityManager and the login screen is started, so the user
 * has to sign in again with the new password.
 */
package com.eltevel.wechat.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.eltevel.common.utils.CipherUtils;
import com.eltevel.common.utils.InputUtils;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.ui.login.LoginActivity;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.KActivityManager;
import com.eltevel.wechat.utils.StringUtil;
import com.eltevel.wechat.widget.InfoTextView;

import java.security.GeneralSecurityException;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class ModifyPwdActivity extends BaseActivity {
    private InfoTextView itv_userName;
    private EditText et_originalPwd, et_newPwd, et_confirmPwd;
    /**
     * Read from the cache key constant-loginId and only displayed.
     */
    private String userName;
    private CompositeSubscription mSubscriptions;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_modify_pwd);
    }

    @Override
    protected void initData() {
        super.initData();
        userName = Cache.getConstant(this, "constant-loginId");
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        //设置标题和完成按钮
        initCommonHeadViews();
        itv_userName = (InfoTextView) findViewById(R.id.it_modifyPwd_username);
        //显示用户名
        itv_userName.setValue(userName);
        et_originalPwd = (EditText) findViewById(R.id.et_modifyPwd_originalPwd);
        et_newPwd = (EditText) findViewById(R.id.et_modifyPwd_newPwd);
        et_confirmPwd = (EditText) findViewById(R.id.et_modifyPwd_confirmPwd);
        mSubscriptions = new CompositeSubscription();
    }

    /**
     * 公共标题设置方法
     */
    private void initCommonHeadViews() {
        // The right toolbar text serves as the submit button handled in onClick.
        setTitle(R.string.title_activity_pwd_change);
        setRightText(R.string.finish);
    }

    /**
     * 修改密码
     */
    private void editPassword(String originalPwd, String newPwd) {

        //加密后调用修改密码的接口
        String originalPwdAes = null;
        String newPwdAes = null;
        // Each value is encrypted in its own try, so a failure leaves only that one null; the
        // check below then returns without sending anything or telling the user.
        try {
            // Both passwords use the same fixed key constant.
            originalPwdAes = CipherUtils.AESEncrypt("YOUR_AES_SECRET_KEY", originalPwd);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        try {
            newPwdAes = CipherUtils.AESEncrypt("YOUR_AES_SECRET_KEY", newPwd);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(originalPwdAes) || TextUtils.isEmpty(newPwdAes)) {
            return;
        }
        // The server receives only the encrypted forms.
        Subscription subscription = Api.editPassword(this, originalPwdAes, newPwdAes)
                .subscribe(new ResultObserver<Result>() {
                    @Override
                    protected void onError(ApiException e) {
                        //密码修改失败，显示错误信息
                        Toast.makeText(ModifyPwdActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Result result) {
                        //清空token、id、用户名
                        Cache.removeConstant(ModifyPwdActivity.this, "accesstoken");
                        Cache.removeConstant(ModifyPwdActivity.this, "userId");
                        Cache.removeConstant(ModifyPwdActivity.this, "userName");
                        //密码修改成功，进入登陆
                        Toast.makeText(ModifyPwdActivity.this, "密码修改成功，请重新登录", Toast.LENGTH_SHORT).show();
                        // The login screen is started only after finishAllActivity, so that call
                        // does not close it.
                        KActivityManager.create().finishAllActivity();
                        Intent intent = new Intent(ModifyPwdActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
        mSubscriptions.add(subscription);
    }

    @Override
    protected void onDestroy() {
        // clear() drops a change request still pending when the screen closes.
        mSubscriptions.clear();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden for every click, back included.
        InputUtils.hideInput(this);
        switch (v.getId()) {
            case R.id.toolbar_left:
                finish();
                break;
            case R.id.toolbar_right:
                // trim() makes whitespace-only input count as empty and strips edge spaces before
                // comparing and encrypting.
                String originalPwd = et_originalPwd.getText().toString().trim();
                String newPwd = et_newPwd.getText().toString().trim();
                String confirmNewPwd = et_confirmPwd.getText().toString().trim();
                // Checks run in order and stop at the first failure, each with its own hint: empty
                // old, empty new, empty confirmation, mismatch, then strength.
                if (TextUtils.isEmpty(originalPwd)) {
                    Toast.makeText(this, R.string.changePwd_originalPwd_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(newPwd)) {
                    Toast.makeText(this, R.string.changePwd_newPwd_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(confirmNewPwd)) {
                    Toast.makeText(this, R.string.changePwd_confirmNewPwd_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!TextUtils.equals(newPwd, confirmNewPwd)) {
                    Toast.makeText(this, R.string.changePwd_inconformity_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Rejects a new password shorter than 6 characters or one failing
                // StringUtil.isLetterDigit; for example "abc12" fails on length alone.
                if(!StringUtil.isLetterDigit(newPwd) || newPwd.length() < 6){
                    Toast.makeText(this,"为了保证您的账户安全，请您设置6-20位长度的密码，需包含字母和数字。",Toast.LENGTH_SHORT).show();
                    return;
                }
                // confirmNewPwd equals newPwd here, because the mismatch check above would
                // otherwise have returned.
                editPassword(originalPwd, confirmNewPwd);
                break;
        }
    }
}
