/*
 * Jobs 101 to 111 cover the in-app web page. open prepares storage, logs in, routes to
 * /app/openUrl and reports the load as finished. Some tests drive the toolbar menu through menu.
 * Others act as the page: call posts a bridge message to the AndroidBridge interface, and answer
 * and waitForAnswer read the app's reply from the last JavaScript the WebView evaluated. Screens
 * the page launches are answered with receiveResult or returnTo, and the effects are checked in
 * Backend, SQLs or the shadows.
 */
package com.eltevel.wechat.ui.webview;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.android.arouter.launcher.ARouter;
import com.amap.api.services.core.PoiItem;
import com.eltevel.common.jsbridge.BridgeWebView;
import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.ui.apps.sign.SignInPoiActivity;
import com.eltevel.wechat.ui.FilePreviewActivity;
import com.eltevel.wechat.ui.ImagePicker.ImagePicker;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.ui.qrcode.QRCodeScanActivity;
import com.eltevel.wechat.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import backend.Backend;

import static com.eltevel.wechat.ui.collection.CollectionJobsTest.picked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 101-111 of the survey: the in-app web page, its menu and its JavaScript bridge. */
public class WebViewJobsTest extends AppTestCase {

    /** The stand-in's page that calls the bridge. */
    static String pageUrl() {
        // Example: a base URL ending in /api/ becomes the same host with /oss/static/bridge.html.
        // String.replace swaps every /api/ occurrence.
        return Backend.baseUrl().replace("/api/", "/oss/static/bridge.html");
    }

    /** Logs in, then opens the page the way the app's links do (route /app/openUrl). */
    static WebViewActivity open(String url) throws Exception {
        // FileProvider keeps the storage roots of the first test's sandbox; each test has its own, and
        // the external storage holds the public folders (DCIM) as on a device.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        // sCache is a private static field, so it is read through reflection with setAccessible,
        // and get(null) needs no instance.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        login("zhangsan", "123456");
        // The route carries rootUrl and operational=true, and job 101 expects toolbar_right to be
        // visible on the resulting screen.
        ARouter.getInstance().build("/app/openUrl").withString("rootUrl", url).withBoolean("operational", true).navigation();
        // The screen is started by the router rather than by an activity, so next gets null as the
        // starting screen.
        WebViewActivity web = next(null, WebViewActivity.class);
        BridgeWebView view = view(web);
        // Reporting 100% progress to the screen's WebChromeClient is what a finished load would
        // do, so the screen acts as if the page were loaded.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        return web;
    }

    static BridgeWebView view(Activity web) {
        return (BridgeWebView) web.findViewById(R.id.webView);
    }

    /** What the page's WebViewJavascriptBridge.callHandler(handler, data, callback) posts to the app. */
    public static void call(Activity web, String handler, String data) throws Exception {
        // The message has the shape of the bridge's JSON: handlerName, data as a string, and the
        // fixed callbackId cb_1. setAccessible lets reflection call postMessage even if the bridge
        // class is not public. settle then runs the work the handler posts.
        Object bridge = shadowOf(view(web)).getJavascriptInterface("AndroidBridge");
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        post.setAccessible(true);
        post.invoke(bridge, new JSONObject().put("handlerName", handler).put("data", data).put("callbackId", "cb_1").toString());
        settle();
    }

    /** The answer the app last sent to the page's callback (responseData of the message it evaluates). */
    static String answer(Activity web) throws Exception {
        // The app replies by evaluating script of the form ..._handleMessageFromNative("<escaped
        // JSON>"); with anything else, or no script at all, the result is null.
        String js = shadowOf(view(web)).getLastEvaluatedJavascript();
        if (js == null || !js.contains("_handleMessageFromNative(")) return null;
        // The index is moved past the 25 characters of _handleMessageFromNative( and the trailing
        // ); is dropped. Wrapping the quoted argument in [ ] and reading element 0 unescapes it to
        // the message JSON, whose responseData is returned, or null if it is absent.
        String quoted = js.substring(js.lastIndexOf("_handleMessageFromNative(") + 25, js.length() - 2);
        return new JSONObject(new JSONArray("[" + quoted + "]").getString(0)).optString("responseData", null);
    }

    static String waitForAnswer(Activity web) {
        // answer declares a checked exception, so the second read is wrapped in an AssertionError
        // to keep this helper's signature free of it.
        waitFor("the page's answer", () -> answer(web) != null);
        try {
            return answer(web);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps an entry of the page menu (toolbar more): 0 share, 1 copy, 2 refresh, 3 browser, 4 font, 5 favourite. */
    static void menu(WebViewActivity web, int entry) {
        click(web, R.id.toolbar_right);
        // The menu's RecyclerView is found as the grandparent of its first label view; the entry
        // index follows the order in the doc comment.
        RecyclerView entries = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.label).getParent().getParent();
        entries.findViewHolderForAdapterPosition(entry).itemView.performClick();
        settle();
    }

    static void grant(String... permissions) {
        // Grants the permissions on the application, so the screen's runtime checks pass without a
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Lets the last screen's pending layout pass run while its application is still there. */
    @After
    public void drawLastFrame() {
        settle();
    }

    @Test
    public void job101_openAnInAppPage() throws Exception {
        WebViewActivity web = open(pageUrl());
        // The page must be loaded with the access token sent as the accesstoken HTTP header.
        assertEquals(pageUrl(), shadowOf(view(web)).getLastLoadedUrl());
        assertTrue(shadowOf(view(web)).getLastAdditionalHttpHeaders().containsKey("accesstoken"));
        assertEquals(View.VISIBLE, web.findViewById(R.id.toolbar_right).getVisibility());
        assertEquals("关闭", web.getCloseButton().getText().toString());
    }

    @Test
    public void job102_shareAPageIntoChats() throws Exception {
        WebViewActivity web = open(pageUrl());
        menu(web, 0);
        PickActivity pick = next(web, PickActivity.class);
        // Sharing a page opens the picker with pickType 106; the page's own person picker in job
        // 104 uses 104.
        assertEquals(106, pick.getIntent().getIntExtra("pickType", 0));
        // The result built by picked for "300" is handed back as if the user chose conversation
        // 300, and the page URL must then arrive as the newest message's content.
        shadowOf(web).receiveResult(pick.getIntent(), Activity.RESULT_OK, picked("300"));
        waitFor("the link message", () -> pageUrl().equals(last(Backend.messages()).get("content")));
        assertEquals("已分享", ShadowToast.getTextOfLatestToast());
    }

    static Map<String, Object> last(List<Map<String, Object>> rows) {
        // Returns null on an empty list instead of throwing.
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    @Test
    public void job103_pageMenu() throws Exception {
        WebViewActivity web = open(pageUrl());
        menu(web, 1);
        ClipboardManager clipboard = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(pageUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menu(web, 2);
        // The refresh entry reloads the WebView exactly once.
        assertEquals(1, shadowOf(view(web)).getReloadInvocations());
        menu(web, 3);
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(pageUrl(), browser.getDataString());
        menu(web, 4);
        MaterialDialog fonts = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Position 2 of the font dialog sets the WebView's text zoom to 115.
        fonts.getRecyclerView().findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(115, view(web).getSettings().getTextZoom());
        menu(web, 5);
        waitFor("已收藏", () -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));
        // The favourite is saved locally under target id "10001" with the page URL as its content.
        assertEquals(pageUrl(), SQLs.getCollectionByTargetId("10001").getContent());
    }

    @Test
    public void job104_pageLetsMePickColleagues() throws Exception {
        WebViewActivity web = open(pageUrl());
        call(web, "selectPersons", "{}");
        PickActivity pick = next(web, PickActivity.class);
        assertEquals(104, pick.getIntent().getIntExtra("pickType", 0));
        // The picker returns only ids; the app answers with ids, the matching names and the word
        // attenders, separated by |.
        shadowOf(web).receiveResult(pick.getIntent(), Activity.RESULT_OK, new Intent().putExtra("selectedPersonIds", "10002,10003"));
        assertEquals("10002,10003|李四,王五|attenders", waitForAnswer(web));
    }

    @Test
    public void job105_pageTakesAPictureAndPlaysVoice() throws Exception {
        WebViewActivity web = open(pageUrl());
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        call(web, "selectImageFromCamera", "");
        Intent camera = shadowOf(web).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Three bytes go into the file the camera is meant to fill, so the upload has content; the
        // result intent carries no data because the picture is read from that file.
        try (FileOutputStream out = new FileOutputStream(ImagePicker.getInstance().getTakeImageFile())) {
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(web).receiveResult(camera, Activity.RESULT_OK, null);
        String url = waitForAnswer(web);
        // The uploaded picture comes back as a URL under /oss/files/, which is then played back as
        // a voice clip.
        assertTrue(url, url.contains("/oss/files/"));
        call(web, "previewVoice", new JSONObject().put("data", url).toString());
        // the clip is fetched into the voice cache and handed to the media player (the host's part)
        File voices = com.eltevel.wechat.utils.ImageLoaderUtil.getInstance().getVoiceCacheDir("10001");
        // Done once exactly one file has landed in the voice cache for user 10001.
        waitFor("the voice to download", () -> voices.list() != null && voices.list().length == 1);
    }

    @Test
    public void job106_pickACheckInLocation() throws Exception {
        WebViewActivity web = open(pageUrl());
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        call(web, "startLocation", "{\"latitude\":39.9,\"longitude\":116.4,\"city\":\"北京\"}");
        SignInPoiActivity poi = next(web, SignInPoiActivity.class);
        // The residential and office places within 2 km, nearest first.
        ListView places = (ListView) poi.findViewById(R.id.lv_signIn_poi_list);
        // The place list loads asynchronously; once its adapter exists, the loading dialog must be
        // gone and three places listed.
        waitFor("the places", () -> places.getAdapter() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, places.getAdapter().getCount());
        assertEquals("正义路小区", ((PoiItem) places.getAdapter().getItem(0)).getTitle());
        // Item 1 is the second place, whose detailAddress and latitude come back to the page after
        // the toolbar confirm.
        places.performItemClick(null, 1, 1);
        click(poi, R.id.toolbar_right);
        assertEquals(Activity.RESULT_OK, shadowOf(poi).getResultCode());
        returnTo(web, poi);
        JSONObject place = new JSONObject(waitForAnswer(web));
        assertEquals("东方广场", place.getString("detailAddress"));
        // A tolerance of 1e-9 requires the latitude to come back unchanged.
        assertEquals(39.9087, place.getDouble("latitude"), 1e-9);
    }

    @Test
    public void job107_pageAddsAndRemovesACalendarReminder() throws Exception {
        WebViewActivity web = open(pageUrl());
        grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // The start is one hour ahead (3,600,000 ms) and the end one hour later. The clock time is
        // 600,000 ms before the start, which yields a reminder of 10 minutes. All three times are
        // sent as strings.
        long start = System.currentTimeMillis() + 3600000;
        JSONObject event = new JSONObject().put("title", "例会").put("remark", "三楼").put("startTime", "" + start)
                .put("endTime", "" + (start + 3600000)).put("clockTime", "" + (start - 600000));
        call(web, "addScheduleEvent", new JSONObject().put("data", event).toString());
        String clock = waitForAnswer(web);
        assertTrue(clock, clock.startsWith("aClockId|"));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(web.getContentResolver()).getInsertStatements();
        // Two inserts are expected: the event first, then its reminder, which carries the minutes.
        assertEquals(2, inserts.size());
        // The reminder rings at clockTime: 10 minutes before the start.
        assertEquals(10, inserts.get(1).getContentValues().getAsInteger("minutes").intValue());
        // substring(9) drops the 9-character prefix aClockId| to get the id the delete handler
        // takes.
        call(web, "deleteScheduleEvent", new JSONObject().put("aClockId", clock.substring(9)).toString());
        assertEquals(1, shadowOf(web.getContentResolver()).getDeleteStatements().size());
    }

    @Test
    public void job108_payWithWeChat() throws Exception {
        WebViewActivity web = open(pageUrl());
        JSONObject order = new JSONObject().put("appid", "wx0").put("partnerid", "1").put("prepayid", "p1")
                .put("noncestr", "n").put("timestamp", "1").put("package", "Sign=WXPay").put("sign", "s");
        call(web, "weiXinPay", new JSONObject().put("data", order).toString());
        // WeChat answers the pay request through WXPayEntryActivity: not paid (cancelled).
        PayResp resp = new PayResp();
        resp.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        android.os.Bundle b = new android.os.Bundle();
        resp.toBundle(b);
        MMessageActV2.Args fromWeChat = new MMessageActV2.Args();
        fromWeChat.targetPkgName = web.getPackageName();
        fromWeChat.targetClassName = WXPayEntryActivity.class.getName();
        fromWeChat.bundle = b;
        fromWeChat.content = "weixin://sendresp?appid=";
        fromWeChat.token = "com.tencent.mm.openapi.token";
        MMessageActV2.send(web, fromWeChat);
        // The intent started by MMessageActV2.send is used to build the entry activity, with the
        // token added under wx_token_key.
        Intent answer = shadowOf(web).getNextStartedActivity().putExtra("wx_token_key", fromWeChat.token);
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
        // The entry screen forwards the response to WebViewActivity and finishes. onNewIntent
        // delivers it, and the page receives errCode as a string.
        Intent back = shadowOf(entry).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(entry.isFinishing());
        web.onNewIntent(back);
        assertEquals("" + PayResp.ErrCode.ERR_USER_CANCEL, waitForAnswer(web));
    }

    @Test
    public void job109_pageSendsAndSharesAMessage() throws Exception {
        WebViewActivity web = open(pageUrl());
        JSONObject message = new JSONObject().put("type", "101").put("content", "审批已通过").put("attachments", new JSONArray());
        call(web, "sendMessage", new JSONObject().put("thread_id", "300").put("data", message).toString());
        waitFor("the sent message", () -> "审批已通过".equals(last(Backend.messages()).get("content")));
        // The backend's conversationId is a number, so it is compared as a long.
        assertEquals(300L, ((Number) last(Backend.messages()).get("conversationId")).longValue());
        // put changes the same message object to 请查收, so the shared message can be told apart from
        // the one sent before.
        call(web, "shareMessage", new JSONObject().put("data", message.put("content", "请查收")).toString());
        PickActivity pick = next(web, PickActivity.class);
        shadowOf(web).receiveResult(pick.getIntent(), Activity.RESULT_OK, picked("303"));
        waitFor("the shared message", () -> "请查收".equals(last(Backend.messages()).get("content")));
        assertEquals(303L, ((Number) last(Backend.messages()).get("conversationId")).longValue());
    }

    @Test
    public void job110_pageScansACodeAndDials() throws Exception {
        WebViewActivity web = open(pageUrl());
        grant(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
        // needResult "1" must make the scanner start with getUrl true, so the scanned text goes
        // back to the page.
        call(web, "scanQRCode", "{\"needResult\":\"1\"}");
        QRCodeScanActivity scan = next(web, QRCodeScanActivity.class);
        assertTrue(scan.getIntent().getBooleanExtra("getUrl", false));
        shadowOf(web).receiveResult(scan.getIntent(), Activity.RESULT_OK, new Intent().putExtra("scanResult", "A-1001"));
        assertEquals("A-1001", waitForAnswer(web));
        call(web, "callPhone", "{\"phone\":\"010-66000100\"}");
        Intent call = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Dialing uses ACTION_CALL with a tel: URI holding the number unchanged.
        assertEquals("tel:010-66000100", call.getDataString());
    }

    @Test
    public void job111_fileChooserAndFilePreview() throws Exception {
        WebViewActivity web = open(pageUrl());
        // A one-element array lets the lambda store the URIs it receives.
        final Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> form = uris -> chosen[0] = uris;
        // The chooser is opened with null FileChooserParams, and the app must then start an
        // ACTION_CHOOSER intent.
        shadowOf(view(web)).getWebChromeClient().onShowFileChooser(view(web), form, null);
        Intent chooser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The file is never created; only its URI is passed back and must reach the form callback
        // as the first element.
        Uri file = Uri.fromFile(new File(web.getCacheDir(), "form.txt"));
        shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen[0][0]);
        String url = Backend.baseUrl().replace("/api/", "/oss/static/guide.html");
        call(web, "previewFile", new JSONObject().put("title", "guide.html").put("url", url).toString());
        FilePreviewActivity preview = next(web, FilePreviewActivity.class);
        assertEquals(url, preview.getIntent().getStringExtra("fileUrl"));
        // The preview screen gets the URL as fileUrl and must show the title it was given.
        assertTrue(texts(preview), texts(preview).contains("guide.html"));
    }
}
