/*
 * Receives callbacks from the WeChat SDK. Each incoming intent goes to the IWXAPI, which calls
 * onReq or onResp. A pay response is forwarded to WebViewActivity with the extras type=WXPAY and
 * errCode. The screen finishes after every callback, and also when the SDK cannot handle the
 * intent.
 */
package com.eltevel.wechat.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.eltevel.wechat.ui.webview.WebViewActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat starts this screen with the answer to a pay request; the result code goes back to the web
 * page that asked (WebViewActivity, type WXPAY, errCode).
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app id comes from ActivityUtil.getMetaValue under the key WEIXIN_APP_ID.
        api = WXAPIFactory.createWXAPI(this, ActivityUtil.getMetaValue(this, "WEIXIN_APP_ID"));
        if (!api.handleIntent(getIntent(), this))
            finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the intent being handled, since a running instance can
        // receive a later response.
        setIntent(intent);
        if (!api.handleIntent(intent, this))
            finish();
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("type", "WXPAY");
            intent.putExtra("errCode", resp.errCode);
            // CLEAR_TOP with SINGLE_TOP returns to an existing WebViewActivity and closes the
            // screens above it, instead of stacking a new copy. An existing instance then gets the
            // result through onNewIntent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }
}
