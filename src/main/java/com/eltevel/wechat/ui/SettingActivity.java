/*
 * Settings screen that toggles silent mode on the server, stores the speaker choice locally, shows
 * and clears the cache size, opens other screens and logs out. While resumed with a stored access
 * token, it binds the XMPP service. The connection logs in if the service is not authenticated and
 * keeps the service so logout can notify it, and the binding is dropped in onPause. Silent-mode
 * requests are collected in one composite subscription, which is cleared in onDestroy. The cache
 * size is computed on a background thread and written to the clear button on the UI thread.
 */
package com.eltevel.wechat.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.android.arouter.launcher.ARouter;
import com.eltevel.common.BindView;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.service.XmppService;
import com.eltevel.wechat.ui.about.AboutActivity;
import com.eltevel.wechat.ui.feedbacks.FeedBacksActivity;
import com.eltevel.wechat.ui.home.HomeActivity;
import com.eltevel.wechat.ui.intro.IntroActivity;
import com.eltevel.wechat.ui.login.LoginActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.FileUtil;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.InfoTextView;
import com.eltevel.wechat.widget.ReboundToggleButton;

import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds "1" for silent and "0" otherwise; onToggle sets it before the request, and onNext
     * copies it into the stored Person.
     */
    private String isSilent;

    @BindView(id = R.id.rtb_setting_audioMode)
    private ReboundToggleButton rtbSettingAudioMode;

    @BindView(id = R.id.rtb_setting_silent)
    private ReboundToggleButton rtbSettingSilent;

    @BindView(id = R.id.btn_setting_clear, click = true)
    private TextView clear;

    @BindView(id = R.id.it_setting_feedback, click = true)
    private InfoTextView feedback;

    @BindView(id = R.id.it_setting_help, click = true)
    private InfoTextView help;

    @BindView(id = R.id.it_setting_intro, click = true)
    private InfoTextView intro;

    @BindView(id = R.id.it_setting_about, click = true)
    private InfoTextView about;

    @BindView(id = R.id.btn_setting_logout, click = true)
    private TextView logoutBtn;

    @BindView(id = R.id.it_setting_fontSize, click = true)
    private InfoTextView fontSize;
    private CompositeSubscription mSubscriptions;

      /**
       * Set by the service connection; it is null until the service binds and again after a
       * disconnect, so logout checks it before use.
       */
      private XmppService xmppService;
    /**
     * 服务是否已经绑定过
     */
    private boolean isBounded = false;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribes any silent-mode requests still running, so their callbacks do not run
        // against a destroyed screen.
        this.mSubscriptions.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag prevents unbindService from being called without a live binding, which would
        // throw IllegalArgumentException.
        if (isBounded) {
            unbindService(serviceConnection);
            isBounded = false;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        String accesstoken = Cache.getConstant(this, "accesstoken");
        // The flag takes bindService's return value, so a bind that failed is tried again on the
        // next resume, and a live binding is never doubled.
        if (!TextUtils.isEmpty(accesstoken) && !isBounded) {
            isBounded = bindService(new Intent(this, XmppService.class), serviceConnection, BIND_AUTO_CREATE);
        }

        // Recomputed on every resume, so the label reflects cache changes made while other screens
        // were open.
        initCacheSize();
    }
    @Override
    protected void initWidget() {
        super.initWidget();
        mSubscriptions = new CompositeSubscription();
        // The current user's record supplies the starting toggle state, with "1" meaning silent.
        final Person person = SQLs.me();
        isSilent = person.getIsSilent();
        rtbSettingSilent.setToggle("1".equals(isSilent));
        rtbSettingSilent.setOnToggleChanged(new ReboundToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean boo) {
                isSilent = boo ? "1" : "0";
                // A request is sent on every flip; the local Person is updated only on success,
                // and a failure only shows a toast.
                Subscription subscription = Api.setIsSilent(SettingActivity.this, isSilent).subscribe(new ResultObserver<Result>() {
                    @Override
                    protected void onError(ApiException e) {
                        Toast.makeText(SettingActivity.this, R.string.conversation_info_silentMsg_fail, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Result result) {
                        person.setIsSilent(isSilent);
                        DBManager.getInstance().update(person);
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
                mSubscriptions.add(subscription);
            }
        });

        // The toggle is the inverse of speakerPhoneOn, which defaults to true: with nothing stored
        // the toggle starts off, and switching it on stores false.
        boolean initState = Cache.getConstant(this, "speakerPhoneOn", true);
        rtbSettingAudioMode.setToggle(!initState);
        rtbSettingAudioMode.setOnToggleChanged(new ReboundToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean state) {
                Cache.addConstant(SettingActivity.this, "speakerPhoneOn", !state);
            }
        });
    }

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_setting);

    }

    public void  initCacheSize(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Adds the app cache directory size to the image loader's cache size; only the
                // label update is posted back, because views must be changed on the UI thread.
                final long cacheSize= FileUtil.getApplicationCacheDataSize(SettingActivity.this.getApplicationContext())+ImageLoaderUtil.getInstance().getImageCacheSize();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    // A total of zero or less shows the fixed 0.0MB text instead of formatting the
                    // number.
                    if(cacheSize>0)
                        clear.setText("清除缓存("+FileUtil.getFormatSize(cacheSize)+")");
                         else
                            clear.setText("清除缓存(0.0MB)");
                    }
                });
            }
        }).start();

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the about entry puts anything in this bundle.
        Bundle b = new Bundle();
        switch (v.getId()) {
            case R.id.btn_setting_clear:
                // Asks before clearing because cleared data cannot be restored; tapping outside
                // does not dismiss the dialog.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.content("清除后不可恢复，是否要继续？")
                        .canceledOnTouchOutside(false)
                        .negativeText("否")
                        .negativeColorRes(R.color.active)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // After both caches are cleared, the size is computed again so the
                                // button shows the new total.
                                FileUtil.cleanApplicationCacheData(SettingActivity.this);
                                //清除图片缓存
                                ImageLoaderUtil.getInstance().clearImageCache();
                                //初始化缓存目录大小
                                initCacheSize();
                            }
                        }).positiveText("是")
                        .positiveColorRes(R.color.active)
                        .build().show();
                break;
            case R.id.it_setting_fontSize:
                ActivityUtil.showActivity(this,FontSizeActivity.class);
                break;
            case R.id.btn_setting_logout:
                // Local credentials are removed only when the server answers with onNext. On error
                // a message is shown, and the user stays logged in.
                Api.logout(this, new Subscriber<Result>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(SettingActivity.this, "退出登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Result result) {
                        //发送注销登录消息
                        if (xmppService != null)
                            xmppService.logout();
                        // With accesstoken removed, a later onResume will not bind the service
                        // again.
                        Cache.removeConstant(SettingActivity.this, "clientid");
                        Cache.removeConstant(SettingActivity.this, "accesstoken");

                        // Finishes the home screen held in HomeActivity's static field, then opens
                        // the login screen through skipActivity.
                        HomeActivity.myActivity.finish();
                        ActivityUtil.skipActivity(SettingActivity.this, LoginActivity.class);
                    }
                });
                break;
            case R.id.it_setting_feedback:
                ActivityUtil.showActivity(SettingActivity.this,FeedBacksActivity.class);
                break;
            case R.id.it_setting_help:
                // The help entry opens through the router path "/app/openUrl", with the page
                // address passed as rootUrl.
                ARouter.getInstance().build("/app/openUrl")
                        .withString("rootUrl", "https://help.example/api/content/problems")
                        .navigation();
                break;
            case R.id.it_setting_intro:
                ActivityUtil.showActivity(SettingActivity.this,IntroActivity.class);
                break;
            case R.id.it_setting_about:
                b.putBoolean("isactivity", false);
                ActivityUtil.showActivity(SettingActivity.this,AboutActivity.class, b);
                break;
        }
    }

    /**
     * Keeps the bound service instance; if its connection is not authenticated, it logs in with
     * the cached userId.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            xmppService = ((XmppService.XmppBinder) service).getService();

            if (!xmppService.isAuthenticated()) {
                String userId = Cache.getConstant(SettingActivity.this, "userId");
                xmppService.login(userId);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared on disconnect so logout skips the service rather than calling a stale
            // instance.
            xmppService = null;
        }
    };}
