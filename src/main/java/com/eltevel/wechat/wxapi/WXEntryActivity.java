/*
 * Adds nothing to WXCallbackActivity, so every callback behaviour comes from that Umeng base
 * class.
 */
package com.eltevel.wechat.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
