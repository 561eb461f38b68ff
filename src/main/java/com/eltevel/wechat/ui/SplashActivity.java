/*
 * Launch screen that picks the first destination from cached values. It goes to the intro when no
 * start marker is stored and to login when no login id is stored; otherwise it asks the server to
 * check the access token. A successful check, or any error other than code 50001, goes to home,
 * while 50001 goes to login. initData must run before redirectTo, because redirectTo only reads
 * the two flags it sets.
 */
package com.eltevel.wechat.ui;

import android.os.Bundle;

import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.wechat.base.BaseSplash;
import com.eltevel.wechat.ui.home.HomeActivity;
import com.eltevel.wechat.ui.intro.IntroActivity;
import com.eltevel.wechat.ui.login.LoginActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.Cache;

public class SplashActivity extends BaseSplash {
    private boolean firstInstall = false;
    private boolean hasLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        redirectTo();
    }

    protected void initData() {
        //没有启动过
        firstInstall = (Cache.getConstant(SplashActivity.this, "constant-started") == null);

        // Only whether a value is stored matters here, not its content.
        String loginId = Cache.getConstant(SplashActivity.this, "constant-loginId");

        hasLogin = (loginId != null);

    }

    @Override
    protected void redirectTo() {
        if (firstInstall) {
            ActivityUtil.skipActivity(this, IntroActivity.class);
        } else {
            if (hasLogin) {

                //根据token判断是否token过期
                validToken();

            } else {
                ActivityUtil.skipActivity(SplashActivity.this, LoginActivity.class);
            }
        }
    }

    private void validToken() {
        Api.validAccessToken(this).subscribe(new ResultObserver<Result>() {
            @Override
            protected void onError(ApiException e) {

                // Failures with any other code still lead to home, so only this code sends the
                // user back to login.
                if (e.getErrorCode() == 50001) {
                    ActivityUtil.skipActivity(SplashActivity.this, LoginActivity.class);
                } else {
                    ActivityUtil.skipActivity(SplashActivity.this, HomeActivity.class);
                }

            }

            @Override
            public void onNext(Result result) {
                ActivityUtil.skipActivity(SplashActivity.this, HomeActivity.class);
            }

            @Override
            public void onCompleted() {

            }
        });

    }

}
