/*
 * Drives the portal and apps tabs of the home screen the way a user would, and checks what the
 * screens and the Backend end up holding. Each test logs in through tab, which opens a tab by its
 * position. For the apps tab, apps waits until the grid has bound its rows, so row can read a
 * row's view by adapter position. From the grid, appCentre opens the app centre, and
 * meetingRoomApp goes one step further into one app's details page, which two tests share. The
 * scan test puts a generated QR code into a camera preview frame through show.
 */
package com.eltevel.wechat.ui.home.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevel.common.jsbridge.BridgeWebView;
import com.eltevel.common.utils.CipherUtils;
import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.ui.home.HomeActivity;
import com.eltevel.wechat.ui.qrcode.QRCodeScanActivity;
import com.eltevel.wechat.ui.webview.WebViewActivity;
import com.eltevel.wechat.ui.work.appcategory.AppCategoryActivity;
import com.eltevel.wechat.ui.work.appinfo.AppInfoActivity;
import com.eltevel.wechat.ui.work.appmarket.AllAppsActivity;
import com.eltevel.wechat.utils.Cache;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 95-100 and 112 of the survey: the portal tab, my apps, the app centre and app codes. */
public class AppJobsTest extends AppTestCase {

    /**
     * Logs in as zhangsan and clicks the child of the tab bar at index tab, so 0 opens the first
     * tab and 3 the fourth. settle then runs the pending work before the home screen is returned.
     */
    static HomeActivity tab(int tab) {
        HomeActivity home = login("zhangsan", "123456");
        ((RadioGroup) home.findViewById(R.id.rg_home_tabs)).getChildAt(tab).performClick();
        settle();
        return home;
    }

    /** The apps tab once my apps and the recommended ones are shown. */
    static RecyclerView apps(HomeActivity home) {
        RecyclerView apps = (RecyclerView) home.findViewById(R.id.rcv_apps);
        // Both conditions are needed. More than five items means the list has loaded, and a holder
        // at position 1 means the rows have been laid out; without that, row would get a null
        // holder.
        waitFor("the apps", () -> apps.getAdapter().getItemCount() > 5 && apps.findViewHolderForAdapterPosition(1) != null);
        return apps;
    }

    static View row(RecyclerView list, int position) {
        // Works only for positions that are already laid out. An unbound position gives a null
        // holder and a NullPointerException here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void job95_readThePortal() {
        HomeActivity home = tab(1);
        BridgeWebView portal = (BridgeWebView) home.findViewById(R.id.webView);
        assertEquals("https://app.example/api/appIndex", shadowOf(portal).getLastLoadedUrl());
        // The portal's first load must carry the access token from Cache as an extra HTTP header
        // named accesstoken.
        assertEquals(Cache.getConstant(home, "accesstoken"), shadowOf(portal).getLastAdditionalHttpHeaders().get("accesstoken"));
        // a news link of the portal keeps the token; another site does not get it
        shadowOf(portal).getWebViewClient().shouldOverrideUrlLoading(portal, "https://app.example/api/news/1");
        assertEquals(Cache.getConstant(home, "accesstoken"), shadowOf(portal).getLastAdditionalHttpHeaders().get("accesstoken"));
        shadowOf(portal).getWebViewClient().shouldOverrideUrlLoading(portal, "https://other.example/");
        // The other site still loads in the same view, but its load has no extra headers, so the
        // token goes only to the portal's own pages.
        assertEquals("https://other.example/", shadowOf(portal).getLastLoadedUrl());
        assertNull(shadowOf(portal).getLastAdditionalHttpHeaders());
    }

    @Test
    public void job96_openOneOfMyApps() {
        HomeActivity home = tab(3);
        RecyclerView apps = apps(home);
        assertEquals("通知公告", ((TextView) row(apps, 1).findViewById(R.id.tv_app_name)).getText().toString());
        row(apps, 1).performClick();
        WebViewActivity web = next(home, WebViewActivity.class);
        // The expected openId is the md5 of "1:10001": app id 1 (the id that job97 removes from
        // myApps), a colon, then zhangsan's user id 10001.
        String openId = CipherUtils.md5("1:10001");
        // The expected page address is the backend base URL with its /api/ part replaced by the
        // notice page path, followed by the hashed openId.
        assertEquals(Backend.baseUrl().replace("/api/", "/oss/static/notice.html?openId=") + openId,
                web.getIntent().getStringExtra("rootUrl"));
    }

    @Test
    public void job97_removeAnApp() {
        HomeActivity home = tab(3);
        RecyclerView apps = apps(home);
        // A long press puts the grid into edit mode, and only then is the delete badge of row 1
        // visible.
        row(apps, 1).performLongClick();
        settle();
        View delete = row(apps, 1).findViewById(R.id.iv_app_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the app to go", () -> !Backend.myApps("zhangsan").contains(1L));
        // The grid reloads after the backend removal, so row 1 then shows another app's name.
        waitFor("the grid to reload", () -> !"通知公告".equals(((TextView) row(apps, 1).findViewById(R.id.tv_app_name)).getText().toString()));
    }

    /** Apps tab -> 添加 tile -> the app centre. */
    static AllAppsActivity appCentre(HomeActivity home) {
        RecyclerView apps = apps(home);
        row(apps, 3).performClick();
        AllAppsActivity all = next(home, AllAppsActivity.class);
        // The more link exists only once the packs have been drawn, so its presence marks the app
        // centre as loaded.
        waitFor("the packs", () -> all.findViewById(R.id.tv_app_all_more) != null);
        return all;
    }

    @Test
    public void job98_browseTheAppCentreByCategory() {
        HomeActivity home = tab(3);
        AllAppsActivity all = appCentre(home);
        assertTrue(texts(all), texts(all).contains("行政"));
        all.findViewById(R.id.tv_app_all_more).performClick();
        AppCategoryActivity pack = next(all, AppCategoryActivity.class);
        RecyclerView list = (RecyclerView) pack.findViewById(R.id.rv_allApps);
        // The chosen pack holds two apps. Submitting the search 请假 narrows the list to one, 请假审批.
        waitFor("the pack's apps", () -> list.getAdapter().getItemCount() == 2);
        ((SearchView) pack.findViewById(R.id.searchView)).setQuery("请假", true);
        waitFor("the search", () -> list.getAdapter().getItemCount() == 1);
        assertTrue(texts(pack), texts(pack).contains("请假审批"));
    }

    /** The app centre's row of 会议室预订 (not mine) -> its details. */
    static AppInfoActivity meetingRoomApp() {
        HomeActivity home = tab(3);
        AllAppsActivity all = appCentre(home);
        // header, line and row per pack: 办公, 行政, 工具
        RecyclerView rows = (RecyclerView) ((android.view.ViewGroup) all.findViewById(R.id.layout_appsContainer)).getChildAt(5);
        row(rows, 0).performClick();
        return next(all, AppInfoActivity.class);
    }

    @Test
    public void job99_viewAppDetailsAndAddIt() {
        AppInfoActivity info = meetingRoomApp();
        assertTrue(texts(info), texts(info).contains("预订会议室"));
        click(info, R.id.btn_app_add);
        // Adding goes to the backend, so zhangsan's list there gains app id 3. The button switches
        // to 打开 once that reply arrives.
        waitFor("the app added", () -> Backend.myApps("zhangsan").contains(3L));
        waitFor("打开", () -> "打开".equals(((TextView) info.findViewById(R.id.btn_app_add)).getText().toString()));
    }

    @Test
    public void job100_callAnAppsHotline() {
        AppInfoActivity info = meetingRoomApp();
        // Granting the permission before the click lets the call start at once, with no permission
        // prompt in between.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(info, R.id.btn_app_service);
        Intent call = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:010-66000200", call.getDataString());
    }

    @Test
    public void job112_openAnAppPageByScanningItsCode() throws Exception {
        HomeActivity home = tab(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The toolbar's right button opens a popup menu, and its second item, at index 1, opens
        // the scanner.
        click(home, R.id.toolbar_right);
        ((android.view.ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .getChildAt(1).performClick();
        QRCodeScanActivity scan = next(null, QRCodeScanActivity.class);
        show(scan, "icwechat://app/1/A-1001");
        WebViewActivity web = next(null, WebViewActivity.class);
        assertEquals("https://app.example/api/app/scan/1/A-1001", web.getIntent().getStringExtra("rootUrl"));
        // After a hit the scanner closes itself, while the web page stays open.
        assertTrue(scan.isFinishing());
        assertFalse(web.isFinishing());
    }

    /** Holds a QR code with that text in front of the scanner's camera (one NV21 preview frame). */
    static void show(QRCodeScanActivity scan, String text) throws Exception {
        // The scanner keeps its camera in a private field. Reflection with setAccessible fetches
        // that instance so its preview callback can be fired.
        Field f = QRCodeScanActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(scan);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn at the full preview size, so each pixel of the matrix maps to one luma
        // byte of the frame.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // An NV21 frame holds width*height luma bytes followed by half as many chroma bytes. For a
        // 640x480 preview that is 307200 + 153600 = 460800 bytes, and the chroma part is left at
        // zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
        // Hands the frame to the preview callback the scanner registered, as a real camera would.
        // settle then lets the decode and the screen it opens run.
        shadowOf(camera).invokePreviewCallback(frame);
        settle();
    }
}
