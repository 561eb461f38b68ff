/*
 * Host activity, reached by route /app/openUrl, that shows a WebViewFragment in fl_self_info. The
 * fragment is built from the rootUrl, conversationId and operational extras that initData reads
 * into fields. initWidget creates the fragment only when none is attached. Activity results,
 * WeChat pay replies arriving through onNewIntent, and the back key are all routed to that
 * fragment.
 */
package com.eltevel.wechat.ui.webview;

import com.alibaba.android.arouter.facade.annotation.Route;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.eltevel.common.utils.ActivityUtils;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;

/**
 * WebView Activity
 */
@Route(path = "/app/openUrl")
public class WebViewActivity extends BaseActivity {

    private String rootUrl;
    private String conversationId;
    private boolean operational;

    /**
     * Request code used to pass a WeChat pay reply to the fragment as if it were an activity
     * result.
     */
    public final static int REQUEST_CODE_PAY_WEIXIN = 2018;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_framlayout);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        WebViewFragment mDetailFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fl_self_info);
        // Built only when none is attached, so after recreation the restored fragment is kept, not
        // duplicated. closeable is always true for this host.
        if (mDetailFragment == null) {
            mDetailFragment = WebViewFragment.newInstance(rootUrl, conversationId, operational, true);

            ActivityUtils.addFragmentToActivity(
                    getSupportFragmentManager(), mDetailFragment, R.id.fl_self_info, false);
        }
    }

    @Override
    protected void initData() {
        // getExtras() must be non-null. rootUrl has no default, while conversationId defaults to
        // null and operational to false.
        rootUrl = getIntent().getExtras().getString("rootUrl");
        conversationId = getIntent().getExtras().getString("conversationId", null);
        operational = getIntent().getExtras().getBoolean("operational", false);
        super.initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String type = intent.getExtras().getString("type");
        if (TextUtils.equals("WXPAY", type)) {
            // The pay reply becomes a synthetic result: errCode is passed as resultCode and data
            // is null, so the fragment must read the outcome from resultCode.
            onActivityResult(REQUEST_CODE_PAY_WEIXIN, intent.getExtras().getInt("errCode"), null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WebViewFragment fragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fl_self_info);
        // Forwarded for every request code, including the file chooser's 259 and the pay code
        // above.
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history, returning false without calling super so
        // the activity does not close. Other keys return false, and super is never called for
        // them.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            WebViewFragment fragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fl_self_info);
            if (fragment != null && fragment.isVisible() && fragment.canGoBack()) {
                fragment.goBack();
                return false;
            }
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }
}
