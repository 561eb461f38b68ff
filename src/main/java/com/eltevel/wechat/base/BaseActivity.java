/*
 * Base screen for the app's activities: it installs a shared layout with a toolbar and a content
 * area, and it wires common lifecycle work into every subclass. In onCreate it sets the base
 * layout, tracks the activity in KActivityManager, registers an account-state receiver, finds the
 * toolbar views and then calls setRootView. A subclass's setContentView puts its view inside the
 * base content area and then runs initData and initWidget. onStart may turn push off and start an
 * incremental data update, and onResume clears notifications. The account-state broadcast is
 * handled only by the topmost tracked activity, which either refreshes data or forces a return to
 * login.
 */
package com.eltevel.wechat.base;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.android.arouter.launcher.ARouter;
import com.eltevel.common.AnnotateUtil;
import com.eltevel.common.KJLoger;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.app.MyApp;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.ui.SplashActivity;
import com.eltevel.wechat.ui.addWorkGroup.AddWorkGroupActivity;
import com.eltevel.wechat.ui.login.LoginActivity;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.updater.DataUpdateListener;
import com.eltevel.wechat.updater.DataUpdater;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.AndroidBug5497Workaround;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.DbUpgradeUtil;
import com.eltevel.wechat.utils.KActivityManager;
import com.eltevel.wechat.widget.toprightmenu.MenuItem;
import com.eltevel.wechat.widget.toprightmenu.TopRightMenu;
import com.umeng.analytics.MobclickAgent;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Activity基类
 */

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Built on the first showProgressDialog call and reused after that, so only one progress
     * dialog exists per activity.
     */
    private MaterialDialog dialog;
    private TextView leftTv;
    private TextView rightTv;
    private TextView closeTv;
    private TextView titleTv;
    private LinearLayout toolBar;
    private LinearLayout rootLayout;
    /**
     * Rebuilt each time the right toolbar button is clicked on HomeActivity.
     */
    private TopRightMenu mTopRightMenu;


    /**
     * Positions follow the order in which onClick adds the menu items: 0 is create group, 1 is
     * scan and 2 is add contact.
     */
    protected TopRightMenu.OnMenuItemClickListener topRightMenuItemClickListener = new TopRightMenu.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(int position, int menuId) {
            switch (position) {
                case 0:
                    ActivityUtil.showActivity(BaseActivity.this, AddWorkGroupActivity.class);
                    break;
                case 1:
                    // Scanning goes through the permission dispatcher, so the camera permission is
                    // checked or requested before scanQRCode runs.
                    BaseActivityPermissionsDispatcher.scanQRCodeWithPermissionCheck(BaseActivity.this);
                    break;
                case 2:
                    Bundle bundle = new Bundle();
                    bundle.putInt("pickType", Constant.pickType.CONTACT_MODIFY_COLLECTION);
                    // The pick type is used both as the request code and as the "pickType" extra.
                    ActivityUtil.showActivity(BaseActivity.this, PickActivity.class, Constant.pickType.CONTACT_MODIFY_COLLECTION, bundle);
                    break;
            }
        }
    };


    /**
     * 显示加载框
     */
    public void showProgressDialog(String tip) {
        if (dialog == null) {
            dialog = new MaterialDialog.Builder(this)
                    .widgetColorRes(R.color.active)
                    .canceledOnTouchOutside(false)
                    .progress(true, 0)
                    .progressIndeterminateStyle(false)
                    .build();
        }
        // If the dialog is already showing, the new tip is ignored and the old text stays.
        if (!dialog.isShowing()) {
            dialog.setContent(tip);
            dialog.show();
        }
    }

    /**
     * 隐藏加载框
     */
    public void hideProgressDialog() {
        // Safe to call before any dialog exists or when it is already hidden; onDestroy relies on
        // this.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 设置状态栏
     */
    private void setTranslucentStatus() {
        // From Lollipop on, the status bar is drawn by the app in a transparent colour and the
        // layout extends under it; older versions fall back to the translucent flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置状态栏颜色
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This call replaces, and does not add to, the flags set above, so on Marshmallow and
            // later LAYOUT_STABLE is dropped and a light status bar (dark icons) is used.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTranslucentStatus();
        // Calls the superclass directly because the overridden setContentView would look up
        // root_layout, which does not exist until this base layout is set.
        super.setContentView(R.layout.activity_base);
        KJLoger.state(this.getClass().getName(), "---------onCreate ");
        KActivityManager.create().addActivity(this);
        // Registered here and unregistered in onDestroy, so each live activity has its own
        // receiver.
        registerAccountStateReceiver();
        initToolbar();
        // Subclasses are expected to call setContentView from here, and that call triggers view
        // binding, initData and initWidget in this order.
        setRootView();

        /**
         * 全屏模式下软键盘挡住输入框的解决方案
         */
        AndroidBug5497Workaround.assistActivity(this);
    }

    private void registerAccountStateReceiver() {
        // 拦截账号状态变化的广播
        LocalBroadcastManager lm = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eltevel.wechat.action.ACCOUNT_STATE_CHANGED");
        lm.registerReceiver(accountStateChangedReceiver, filter);

    }

    /**
     * Inflates the layout without a parent and passes it to setContentView(View), so both
     * overloads end up in the base content area.
     */
    @Override
    public void setContentView(int layoutResID) {
        View view = View.inflate(this, layoutResID, null);
        setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        // Looks up the content area of the base layout; if the base layout has not been set yet,
        // nothing is added and initData and initWidget are not called.
        rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        if (rootLayout == null) return; // 如果找不到view返回
        rootLayout.setBackgroundResource(R.color.bg);
        rootLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Binding runs after the view is attached, so the annotated fields can find views from the
        // subclass layout.
        AnnotateUtil.initBindView(this);
        initData();
        initWidget();

    }

    private void initToolbar() {

        toolBar = (LinearLayout) findViewById(R.id.toolbar);

        titleTv = (TextView) findViewById(R.id.toolbar_title);
        leftTv = (TextView) findViewById(R.id.toolbar_left);
        closeTv = (TextView) findViewById(R.id.toolbar_close);
        rightTv = (TextView) findViewById(R.id.toolbar_right);
        // Outside WebViewActivity, the left button takes a weighted share (weight 5, zero width)
        // of the toolbar row.
        if (!getClass().getName().equals("com.eltevel.wechat.ui.webview.WebViewActivity"))
            leftTv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 5.0f));

        titleTv.setOnClickListener(this);
        leftTv.setOnClickListener(this);
        rightTv.setOnClickListener(this);
    }


    /**
     * 隐藏头部工具栏
     */
    public void hideToolbar() {
        if (toolBar != null && toolBar.getVisibility() == View.VISIBLE)
            toolBar.setVisibility(View.GONE);
    }

    /**
     * 显示头部工具栏
     */
    public void showToolbar() {
        if (toolBar != null && toolBar.getVisibility() == View.GONE)
            toolBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        KJLoger.state(this.getClass().getName(), "---------onPause ");
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStart() {
        KJLoger.state(this.getClass().getName(), "---------onStart ");
        MyApp.instance.setAppWentToBg(false);
        //关闭信息推送功能
        String pushState = Cache.getConstant(BaseActivity.this, "push_state");
        // A missing value counts like "true", so push is turned off on first launch; once the
        // request succeeds the value becomes "false" and this step is skipped.
        if (TextUtils.isEmpty(pushState) || TextUtils.equals("true", pushState)) {
            turnOffMessagePush();
        }
        /**
         * 数据库无需升级时，才执行增量数据更新
         */
        boolean needUpgradeDb = DbUpgradeUtil.getDbVersion(this, DBManager.genDbName(Cache.getConstant(this, "userId"))) < Constant.DATABASE_VERSION;
        if (!needUpgradeDb) {
            String updateState = Cache.getConstant(BaseActivity.this, "update_state");
            // The update runs only when the flag is exactly "off"; updateIncrementalData sets it
            // to "on", so later onStart calls skip it until the flag is set to "off" again.
            if (!TextUtils.isEmpty(updateState) && TextUtils.equals(updateState, "off")) {
                // Splash, login and intro screens never start this update.
                if (!getClass().getName().equals("com.eltevel.wechat.ui.SplashActivity")
                        && !getClass().getName().equals("com.eltevel.wechat.ui.login.LoginActivity")
                        && !getClass().getName().equals("com.eltevel.wechat.ui.intro.IntroActivity")) {
                    updateIncrementalData(false, "1,2,3,4,5,6,10,11,12");
                }
            }
        }

        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
        KJLoger.state(this.getClass().getName(), "---------onStop ");

    }

    /**
     * 发送指令,服务器返回数据更新本地数据库,完成后回调onIncrementalDataUpdated
     */
    private void updateIncrementalData(boolean showMessage, String type) {
        // Only silent updates set the flag; updates started by the broadcast with showMessage true
        // leave it unchanged.
        if (!showMessage) {
            Cache.addConstant(BaseActivity.this, "update_state", "on");
        }
        // The listener ignores the ok result, so onIncrementalDataUpdated is called whether or not
        // the update succeeded.
        DataUpdater.update(BaseActivity.this, showMessage, type, new DataUpdateListener() {
            @Override
            public void onResult(boolean ok) {
                onIncrementalDataUpdated();
            }
        });
    }

    private void turnOffMessagePush() {
        // Registering an empty token turns push off. The flag is stored only once the request succeeds.
        Api.registPushToken(this, "").subscribe(new ResultObserver<Result>() {
            @Override
            protected void onError(ApiException e) {

            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onNext(Result result) {
                Cache.addConstant(BaseActivity.this, "push_state", "false");
            }
        });
    }

    @Override
    protected void onRestart() {
        KJLoger.state(this.getClass().getName(), "---------onRestart ");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        KJLoger.state(this.getClass().getName(), "---------onResume ");
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
        // Coming to the foreground resets the stored notification count, removes the launcher
        // badge and cancels all of the app's notifications.
        MyApp.instance.setNotificationCount(0);
        ShortcutBadger.removeCount(this);
        ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    @Override
    protected void onDestroy() {
        KJLoger.state(BaseActivity.this.getClass().getName(), "---------onDestroy ");
        LocalBroadcastManager lm = LocalBroadcastManager.getInstance(this);
        // Pairs with the registration in onCreate.
        lm.unregisterReceiver(accountStateChangedReceiver);

        // Pairs with addActivity in onCreate.
        KActivityManager.create().finishActivity(this);

        hideProgressDialog();

        super.onDestroy();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The null check covers title changes that arrive before initToolbar has found the view.
        if (titleTv != null)
            titleTv.setText(title);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When fewer than two activities are tracked, Back on SplashActivity is consumed. Any
        // other page moves the task to the background, and the event is consumed as well.
        if (keyCode == KeyEvent.KEYCODE_BACK && KActivityManager.create().getCount() < 2) {
            // SplashActivity拦截返回键，其他页面退到后台
            if (SplashActivity.class.isInstance(this)) {
                return true;
            }
            moveTaskToBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 设置右侧按钮文字描述
     */

    public void setRightText(int id) {
        showRightButton();
        rightTv.setText(id);
    }

    /**
     * 获取左侧按钮组件
     */
    public TextView getLeftButton() {
        return leftTv;
    }

    /**
     * 获取右侧按钮组件
     */
    public TextView getRightButton() {
        return rightTv;
    }

    public TextView getCloseButton() {
        return closeTv;
    }

    /**
     * 获取标题组件
     */
    public TextView getTitleButton() {
        return titleTv;
    }

    /**
     * 隐藏左侧按钮
     */
    public void hideLeftButton() {
        // Hides with INVISIBLE, so the left button keeps its space; showLeftButton only reverses
        // this state.
        if (leftTv != null && leftTv.getVisibility() == View.VISIBLE)
            leftTv.setVisibility(View.INVISIBLE);
    }

    /**
     * 设置右侧按钮描述
     */
    public void setRightText(String text) {
        showRightButton();
        rightTv.setText(text);
    }

    /**
     * 设置左侧按钮描述
     */
    public void setLeftText(String text) {
        showLeftButton();
        leftTv.setText(text);
    }

    /**
     * 设置右侧按钮的可见性
     */
    public void setRightButtonVisible(boolean flag) {
        // false uses INVISIBLE, while showRightButton only acts on GONE, so after
        // setRightButtonVisible(false) the button comes back only through
        // setRightButtonVisible(true).
        if (flag) {
            rightTv.setVisibility(View.VISIBLE);
        } else {
            rightTv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置右侧按钮的图标
     */
    public void setRightIcon(int id) {
        showRightButton();
        rightTv.setBackgroundResource(id);
    }

    /**
     * 隐藏右侧按钮
     */
    public void hideRightButton() {
        // Hides with GONE, the one state that showRightButton restores.
        if (rightTv != null && rightTv.getVisibility() == View.VISIBLE) {
            rightTv.setVisibility(View.GONE);
        }
    }

    /**
     * 显示右侧按钮
     */
    public void showRightButton() {
        if (rightTv != null && rightTv.getVisibility() == View.GONE) {
            rightTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示左侧按钮
     */
    public void showLeftButton() {
        if (leftTv != null && leftTv.getVisibility() == View.INVISIBLE) {
            leftTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 标题点击事件
     */
    @Override
    public void onClick(final View v) {
        // Clicks on the title view reach here too, but only the left and right buttons have cases.
        switch (v.getId()) {
            case R.id.toolbar_right:
                //添加加号处右侧的显示框
                if (getClass().getName().equals("com.eltevel.wechat.ui.home.HomeActivity")) {
                    mTopRightMenu = new TopRightMenu(this);

                    mTopRightMenu
                            .showIcon(true)
                            .dimBackground(false)
                            .needAnimationStyle(true)
                            .setAnimationStyle(R.style.TRM_ANIM_STYLE)
                            .addMenuItem(new MenuItem(R.drawable.top_establish_group, "创建群组"))
                            .addMenuItem(new MenuItem(R.drawable.top_capture, "扫一扫"))
                            .addMenuItem(new MenuItem(R.drawable.top_add_friend, "添加联系人"))
                            .setOnMenuItemClickListener(topRightMenuItemClickListener);

                    int dip108Px = DensityUtils.dip2px(this, 108.0F);
                    int dip15Px = DensityUtils.dip2px(this, 15.0F);
                    // The menu drops from the right button, offset by the dip2px values of 108 to
                    // the left and 15 downward.
                    mTopRightMenu.showAsDropDown(v, -dip108Px, dip15Px);
                }
                break;
            case R.id.toolbar_left:
                // The left toolbar button behaves like the system Back action.
                onBackPressed();
                break;
        }
    }


    /**
     * 请求二维码
     */
    void scanQRCode() {
        ARouter.getInstance().build("/qrCode/scan").navigation();
    }


    /**
     * Called by the dispatcher after a camera denial when the system will not show a rationale.
     */
    void cameraPermissionNeverAsk() {
        showNeverAskDialog("此功能需要获取相机权限，为了您能正常使用，请前往\"设置-应用-权限管理\"中开启相机权限");
    }

    /**
     * 回调方法
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so a camera grant started from the menu can go on to scanQRCode.
        BaseActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * 显示从不再提示对话框
     */
    void showNeverAskDialog(String message) {
        new MaterialDialog.Builder(this)
                .title("提示")
                .backgroundColorRes(R.color.white)
                .titleColorRes(R.color.text_colorPrimary)
                .contentColorRes(R.color.text_colorPrimary)
                .content(message)
                .positiveText("授权")
                .negativeText("取消")
                .negativeColorRes(R.color.active)
                .positiveColorRes(R.color.active)
                .canceledOnTouchOutside(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Opens the system details page for this package, where the user can grant
                        // the permission by hand.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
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

    /**
     * 用户账号状态改变的广播接收
     */
    private BroadcastReceiver accountStateChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) return;
            // Every live BaseActivity receives the broadcast, but only the one matching the top of
            // KActivityManager acts, so the prompt or update happens once.
            if (TextUtils.equals(BaseActivity.this.getLocalClassName(), KActivityManager.create().topActivity().getLocalClassName())) {
                Bundle bundle = intent.getExtras();
                String accountState = bundle.getString("type");
                String content = bundle.getString("content");
                // Type "399" means the content is a list of data types to update, shown to the
                // user; any other type treats the content as a message and forces a logout through
                // prompt.
                if (TextUtils.equals("399", accountState)) {//增量更新
                    updateIncrementalData(true, content);
                } else {
                    prompt(content);
                }
            }
        }


    };

    /**
     * 账号状态提示，确定后关闭所有页面并跳转登录页
     */
    public void prompt(String msg) {
        new MaterialDialog.Builder(this)
                .title("提示")
                .backgroundColorRes(R.color.white)
                .titleColorRes(R.color.text_colorPrimary)
                .contentColorRes(R.color.text_colorPrimary)
                .content(msg)
                .positiveText("确定")
                .positiveColorRes(R.color.active)
                .canceledOnTouchOutside(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        KActivityManager.create().finishAllActivity();
                        ActivityUtil.skipActivity(BaseActivity.this, LoginActivity.class);
                    }
                })
                .keyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Returning true for Back consumes the key, so the dialog stays open.
                        return keyCode == KeyEvent.KEYCODE_BACK;
                    }
                }).build().show();

    }


    /**
     * 增量数据更新后的通知
     */
    protected void onIncrementalDataUpdated() {
    }

    /**
     * 设置中心视图
     */
    protected abstract void setRootView();

    /**
     * 获取参数
     */
    protected void initData() {
    }

    /**
     * 初始化组件
     */
    protected void initWidget() {
    }

}
