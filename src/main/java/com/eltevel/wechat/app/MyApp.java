/*
 * Acts as the process-wide application object: the constructor publishes it through a static
 * field, and onCreate sets up analytics, sharing, image loading, speech, routing and
 * share-platform keys. Before that setup it uses reflection to mark the hidden-API warning as
 * already shown, and any reflection failure is only printed. When the UI is hidden, onTrimMemory
 * re-registers push if the cached state is "false", resets the incremental-update state to "off",
 * and raises the background flag. The background, silent and notification-count flags are plain
 * fields that other code reads and writes through the getters and setters.
 */
package com.eltevel.wechat.app;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.eltevel.common.KJLoger;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.wechat.service.DemoIntentService;
import com.eltevel.wechat.service.DemoPushService;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.iflytek.cloud.SpeechUtility;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MyApp extends Application {

    private boolean isAppWentToBg = false; // 标志：app是否切换到后台

    private int notificationCount = 0; // 标志：当前的消息数

    /**
     * Starts true, so newly arrived messages count as silent until some caller clears the flag.
     */
    private boolean isClientOnSilent = true; // 标志：当前新到消息是否静默处理

    public static MyApp instance;

    /**
     * Stored before attachBaseContext runs, so getContext already returns this object at that
     * point, but its base context is not attached yet.
     */
    public MyApp() {
        instance = this;
    }

    /**
     * Returns null if no MyApp has been constructed in this process.
     */
    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Runs before any SDK setup; both reflective blocks catch and print their exceptions, so
        // start-up continues on platforms that lack these members.
        closeAndroidPDialog();
        MultiDex.install(this);

        Config.DEBUG = true;
        UMShareAPI.get(this);

        instance = this;

        // 调试友盟统计开关
        MobclickAgent.setDebugMode(true);

        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        MobclickAgent.setCatchUncaughtExceptions(true);

        // The default "" on a first launch skips image-loader setup; it runs only once an earlier
        // session has cached a userId.
        String userId = Cache.getConstant(this, "userId", "");
        if (!TextUtils.isEmpty(userId)) {
            ImageLoaderUtil.getInstance().initialize(this, userId);
        }

        KJLoger.openActivityState(false);

        SpeechUtility.createUtility(this, "appid=YOUR_IFLYTEK_APP_ID");
        ARouter.init(this);

        // 友盟分享平台配置
        PlatformConfig.setWeixin(ActivityUtil.getMetaValue(this, "WEIXIN_APP_ID"),
                ActivityUtil.getMetaValue(this, "WEIXIN_APP_SECRET"));
        // Each platform gets a pair of values looked up by name through ActivityUtil.getMetaValue,
        // and Sina Weibo also gets a fixed callback URL.
        PlatformConfig.setQQZone(ActivityUtil.getMetaValue(this, "QQ_APP_ID"),
                ActivityUtil.getMetaValue(this, "QQ_APP_KEY"));
        PlatformConfig.setSinaWeibo(ActivityUtil.getMetaValue(this, "SINA_WEIBO_APP_KEY"),
                ActivityUtil.getMetaValue(this, "SINA_WEIBO_APP_SECRET"), "http://sns.whalecloud.com");
    }

    // 通过反射关闭 Android P 的隐藏 API 警告弹窗
    private void closeAndroidPDialog() {

        try {
            // Only looks up the String constructor of PackageParser$Package and makes it
            // accessible; nothing is invoked or kept.
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            // currentActivityThread is static, so it is invoked with a null receiver; the returned
            // instance is the object whose field is set below.
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTrimMemory(int level) {

        // 判断是否应用切换到后台
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            String pushState = Cache.getConstant(this, Constant.PUSH_STATE);
            // Only the exact value "false" triggers re-registration; null (never stored) and
            // "true" both skip it.
            if (TextUtils.equals("false", pushState)) {
                turnOnMessagePush();
            }

            String updateState = Cache.getConstant(this, Constant.INCREMENTS_UPDATE_STATE);
            // For example, null or "on" becomes "off", while "off" or any other value is left as
            // it is.
            if (TextUtils.isEmpty(updateState) || TextUtils.equals("on", updateState)) {
                // 切换到后台时将增量包状态置为off
                Cache.addConstant(this, Constant.INCREMENTS_UPDATE_STATE, "off");
            }
            // Nothing in this class clears the flag again; only a call to setAppWentToBg(false)
            // does.
            setAppWentToBg(true);
        }
        super.onTrimMemory(level);
    }

    public boolean isAppWentToBg() {
        return isAppWentToBg;
    }

    public void setAppWentToBg(boolean isAppWentToBg) {
        this.isAppWentToBg = isAppWentToBg;
    }

    public boolean isClientOnSilent() {
        return isClientOnSilent;
    }

    public void setClientOnSilent(boolean isClientOnSilent) {
        this.isClientOnSilent = isClientOnSilent;
    }

    public int getNotificationCount() {
        return notificationCount;
    }

    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
    }

    /**
     * 已登录时重新开启消息推送并上报推送 clientid
     */
    private void turnOnMessagePush() {
        String clientid = Cache.getConstant(this, "clientid", "");
        // Any stored constant-loginId counts as logged in; without one nothing is sent and
        // PUSH_STATE keeps "false".
        boolean isDoing = Cache.getConstant(this, "constant-loginId") != null ? true : false;
        if (isDoing) {
            // With no cached clientid, the push SDK is initialized with its service classes and
            // asked for an id; the next check guards against the id still being null or empty.
            if (TextUtils.isEmpty(clientid)) {
                PushManager.getInstance().initialize(getApplicationContext(), DemoPushService.class);
                PushManager.getInstance().registerPushIntentService(getApplicationContext(), DemoIntentService.class);
                clientid = PushManager.getInstance().getClientid(MyApp.this);
            }
            if (!TextUtils.isEmpty(clientid)) {
                // The state is stored only when the request succeeds; errors leave it for a retry.
                Api.registPushToken(this, clientid).subscribe(new ResultObserver<Result>() {
                    @Override
                    protected void onError(ApiException apiException) {
                        // nothing
                    }

                    @Override
                    public void onCompleted() {
                        // nothing
                    }

                    @Override
                    public void onNext(Result result) {
                        Cache.addConstant(MyApp.this, Constant.PUSH_STATE, "true");
                    }
                });

                // Written only when the request succeeds, so later backgrounding skips
                // re-registration. If clientid stays empty or the request fails, the state keeps
                // its old value and the next backgrounding tries again.
            }
        }
    }
}
