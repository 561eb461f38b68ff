/*
 * Drives the about screen, reached from settings, and checks what it shows and how it shares the
 * app. openAbout builds on the settings helper, so each test starts from a fresh settings screen.
 * job23 decodes the bitmap in the logo view with ZXing and compares the link inside it. job24
 * opens the share list twice to try two share targets in turn.
 */
package com.eltevel.wechat.ui.about;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.ui.SettingActivity;
import com.eltevel.wechat.ui.SettingJobsTest;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 23-24 of the survey: 设置 -> 关于. */
public class AboutJobsTest extends AppTestCase {

    /**
     * Clicking the about row starts AboutActivity from settings, and next takes up that started
     * activity so the test can drive it.
     */
    static AboutActivity openAbout() {
        SettingActivity settings = SettingJobsTest.openSettings();
        click(settings, R.id.it_setting_about);
        return next(settings, AboutActivity.class);
    }

    @Test
    public void job23_versionAndDownloadQrCode() throws Exception {
        AboutActivity about = openAbout();
        assertTrue(texts(about).contains("软件版本:4.2.1"));
        // The logo view's drawable must be a BitmapDrawable here, or the cast fails; its bitmap is
        // the QR code decoded below.
        Bitmap qr = ((BitmapDrawable) ((ImageView) about.findViewById(R.id.iv_about_logo)).getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row, with a stride equal to the width,
        // which is the layout RGBLuminanceSource reads.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // HybridBinarizer turns luminance into black and white before QRCodeReader searches;
        // decode throws when no code is found, which fails the test.
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals("https://portal.example/app", link);
    }

    @Test
    public void job24_recommendTheApp() {
        AboutActivity about = openAbout();
        // The share list sits behind the toolbar's right button, so it is opened again before each
        // choice.
        click(about, R.id.toolbar_right);
        // WeChat is not on this device: the screen says so.
        clickItem(about, R.id.rcv_about_share, 2);
        assertEquals("未安装微信客户端", ShadowToast.getTextOfLatestToast());
        click(about, R.id.toolbar_right);
        clickItem(about, R.id.rcv_about_share, 1);
        // The SMS body must end with the same download link that the QR code in job23 holds.
        Intent sms = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getStringExtra("sms_body").endsWith("下载地址：https://portal.example/app"));
    }
}
