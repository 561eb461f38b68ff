/*
 * Hosts a bridge-enabled WebView that opens INDEX_URL and keeps its own back button, progress bar
 * and top-right drop-down menu in step with the page. initData builds a header map holding the
 * cached access token. Every load aimed at INDEX_URL's host carries that map, while loads to other
 * hosts go out without it. The menu's scan entry goes through NewsFragmentPermissionsDispatcher,
 * which checks the camera permission and then calls back into scanQRCode or
 * cameraPermissionNeverAsk. The hosting activity is kept from onAttach and used to finish, to
 * convert offsets and to build the dialog.
 */
package com.eltevel.wechat.ui.home.news;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.android.arouter.launcher.ARouter;
import com.eltevel.common.BindView;
import com.eltevel.common.jsbridge.BridgeWebView;
import com.eltevel.common.jsbridge.DefaultHandler;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.base.BaseFragment;
import com.eltevel.wechat.ui.addWorkGroup.AddWorkGroupActivity;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.widget.toprightmenu.MenuItem;
import com.eltevel.wechat.widget.toprightmenu.TopRightMenu;

import java.util.HashMap;

/**
 * Acts as its own click listener for the two title buttons and as the WebView's listener for page
 * requests.
 */
public class NewsFragment extends BaseFragment implements View.OnClickListener, BridgeWebView.Listener{

    @BindView(id = R.id.webView)
    private BridgeWebView webView;
    @BindView(id = R.id.pb_webView)
    private ProgressBar pb_webView;
    @BindView(id = R.id.backBtn)
    private TextView backBtn;
    @BindView(id = R.id.popupMenuBtn)
    private TextView popupMenuBtn;

    private TopRightMenu mTopRightMenu;

    /**
     * Set in onAttach by casting the context, so the fragment must be attached to a BaseActivity
     * or the cast throws ClassCastException.
     */
    private BaseActivity baseActivity;

    /**
     * Extra request headers for loads on INDEX_URL's host; holds at most the access token and
     * stays empty when none is cached.
     */
    private HashMap<String, String> headers;

    /**
     * Start page, and also the source of the host name that isAppHost compares against.
     */
    private static final String INDEX_URL = "https://app.example/api/appIndex";

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        baseActivity = (BaseActivity) context;
    }

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override
    protected void initWidget(View view) {
        backBtn.setOnClickListener(this);
        popupMenuBtn.setOnClickListener(this);
        //开启调试
        webView.enableLogging();
        //设置Handler用于接收Js发过来的消息
        webView.setDefaultHandler(new DefaultHandler());
        webView.setListener(this);
        webView.setWebChromeClient(new WebChromeClient());
        // Passes the headers map so the request to INDEX_URL's host can carry the access token.
        webView.loadUrl(INDEX_URL, headers);
        super.initWidget(view);
    }

    @Override
    protected void initData() {
        headers = new HashMap<>();
        String accesstoken = Cache.getConstant(getContext(), "accesstoken");
        // An empty or missing token adds no header at all rather than sending a blank value.
        if (!TextUtils.isEmpty(accesstoken)) {
            headers.put("accesstoken", accesstoken);
        }
        super.initData();
    }

    @Override
    public void onClick(View v) {
        // Only backBtn and popupMenuBtn are given this listener, so any other id reaching the else
        // branch is the menu button.
        if (v.getId() == R.id.backBtn) {
            // Walks back through the WebView history first and closes the activity only once no
            // earlier page is left.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                baseActivity.finish();
            }
        } else {
            // A new menu is built on every tap; the order of the items fixes the positions 0 to 2
            // that topRightMenuItemClickListener switches on.
            mTopRightMenu = new TopRightMenu(getActivity());
            mTopRightMenu
                    .showIcon(true)
                    .dimBackground(false)
                    .needAnimationStyle(true)
                    .setAnimationStyle(R.style.TRM_ANIM_STYLE)
                    .addMenuItem(new MenuItem(R.drawable.top_establish_group, "创建群组"))

                    .addMenuItem(new MenuItem(R.drawable.top_capture, "扫一扫"))
                    .addMenuItem(new MenuItem(R.drawable.top_add_friend, "添加联系人"))
                    .setOnMenuItemClickListener(topRightMenuItemClickListener);
            // Anchors the drop-down 108 dp to the left of the button and 15 dp below it, converted
            // to pixels for the screen density.
            mTopRightMenu.showAsDropDown(v, -DensityUtils.dip2px(baseActivity, 108), DensityUtils.dip2px(baseActivity, 15));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Child views are detached before destroy releases the WebView, and then the field is
        // cleared so the fragment holds no reference to it.
        webView.removeAllViews();
        webView.destroy();
        webView = null;
    }

    /*
     * 响应back事件
     */
    public void goBack() {
        webView.goBack();
    }

    /**
     * 是否可以返回
     */
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @Override
    public boolean onCustomProcessPageRequest(final String pageUrl) {
        // A URL on INDEX_URL's host gets the token headers. A URL on another host, or one with no
        // host, is loaded bare, so the token only goes to that host. Returns true after starting
        // the load itself.
        if (isAppHost(pageUrl)) {
            webView.loadUrl(pageUrl,headers);
        } else {
            webView.loadUrl(pageUrl);
        }
        return true;
    }

    private static boolean isAppHost(String url) {
        if (url == null) {
            return false;
        }
        // The comparison ignores case, so an upper-case host still matches; a URL with no host
        // part gives null and therefore false.
        String host = Uri.parse(url).getHost();
        String appHost = Uri.parse(INDEX_URL).getHost();
        return host != null && host.equalsIgnoreCase(appHost);
    }

    /**
     * Positions follow the order the items were added in onClick: 0 is create group, 1 is scan and
     * 2 is add contact.
     */
    protected TopRightMenu.OnMenuItemClickListener topRightMenuItemClickListener = new TopRightMenu.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(int position, int menuItemId) {
            switch (position) {
                case 0:
                    ActivityUtil.showActivity(getActivity(), AddWorkGroupActivity.class);
                    break;
                case 1:
                    NewsFragmentPermissionsDispatcher.scanQRCodeWithPermissionCheck(NewsFragment.this);
                    break;
                case 2:
                    Bundle bundle = new Bundle();
                    // The same pick type goes into the bundle and is also passed as the third
                    // argument to showActivity.
                    bundle.putInt("pickType", Constant.pickType.CONTACT_MODIFY_COLLECTION);
                    ActivityUtil.showActivity(getActivity(), PickActivity.class, Constant.pickType.CONTACT_MODIFY_COLLECTION, bundle);
                    break;

            }
        }
    };

    private class WebChromeClient extends android.webkit.WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar hides and the back button reflects the history; INVISIBLE rather than
            // GONE keeps the button's space in the title layout.
            if (newProgress == 100) {
                pb_webView.setVisibility(View.GONE);
                if (view.canGoBack()) {
                    backBtn.setVisibility(View.VISIBLE);
                } else {
                    backBtn.setVisibility(View.INVISIBLE);
                }
            } else {
                pb_webView.setVisibility(View.VISIBLE);
                pb_webView.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }


    /**
     * Called by the dispatcher only once the camera permission is held; opens the scan screen
     * through the ARouter path.
     */
    void scanQRCode() {
        ARouter.getInstance().build("/qrCode/scan").navigation();
    }
    /**
     * Called when the camera permission is denied and the system will no longer show its request
     * prompt.
     */
    void cameraPermissionNeverAsk() {
        showNeverAskDialog("此功能需要获取相机权限，为了您能正常使用，请前往\"设置-应用-权限管理\"中开启相机权限");
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // delegate the permission handling to the dispatcher
        NewsFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Cannot be dismissed by tapping outside it. The positive button opens this app's details page
     * in system settings, where the permission can be switched on; the negative button only closes
     * the dialog.
     */
    void showNeverAskDialog(String message) {
        new MaterialDialog.Builder(baseActivity)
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
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", baseActivity.getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).build().show();
    }
}
