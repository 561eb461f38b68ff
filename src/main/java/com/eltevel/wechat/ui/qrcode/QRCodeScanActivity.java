/*
 * Opens the camera while the screen is resumed, shows its preview on the layout's surface, tries
 * to decode each preview frame as a QR code with zxing, and acts on the first text it decodes. The
 * camera (opened in onResume) and the surface (reported by surfaceCreated) arrive in either order,
 * and whichever comes second starts the preview. The scanning flag gates the frames: it is cleared
 * once a code decodes and set again only when the text is not understood, so a decoded code is
 * acted on once. handleResult gives the text back to the caller when asked to, and otherwise picks
 * an action from the text's prefix.
 */
package com.eltevel.wechat.ui.qrcode;

import android.content.Intent;
import android.hardware.Camera;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.eltevel.common.BindView;
import com.eltevel.common.UrlOpenService;
import com.eltevel.common.WorkGroupService;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫一扫：decodes QR codes from the camera preview. A group code joins the group, an app code
 * opens the app's scan page, a link opens in the web view; with extra getUrl the text goes back
 * to the caller as "scanResult".
 */
@Route(path = "/qrCode/scan")
public class QRCodeScanActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Everything after this prefix is passed on unchanged as the group id.
     */
    private static final String GROUP_PREFIX = "icwechat://joinworkgroup/";
    /**
     * After this prefix the text must hold two parts split by a slash, which handleResult passes
     * to UrlOpenService.open.
     */
    private static final String APP_PREFIX = "icwechat://app/";

    @BindView(id = R.id.sv_qrcode_scan)
    private SurfaceView sv_qrcode_scan;

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private MultiFormatReader reader;
    /**
     * Frames are decoded only while true; onPause and a successful decode clear it, so frames that
     * still arrive before the screen is left are ignored.
     */
    private boolean scanning;
    /**
     * The last code that was not understood, shown once rather than on every frame.
     */
    private String lastText;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_qrcode_scan);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("扫一扫");
        setLeftText("返回");
        // Limiting the formats to QR_CODE makes decodeWithState, which reuses these hints, try
        // only the QR reader on each frame.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        reader = new MultiFormatReader();
        reader.setHints(hints);
        sv_qrcode_scan.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open throws a RuntimeException when the camera is busy or unavailable, and
        // returns null on a device with no back-facing camera, so both cases end at the toast
        // below.
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            return;
        }
        scanning = true;
        camera.setPreviewCallback(this);
        // If the surface already exists the preview starts now; otherwise surfaceCreated starts it
        // once the surface is ready.
        if (surfaceHolder != null)
            startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanning = false;
        // The preview callback is removed before the release so that no frame reaches a released
        // camera, and the field is nulled so that surfaceCreated will not start a preview on it.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Needs both camera and surfaceHolder to be non-null; both callers check the other value
     * first.
     */
    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.setDisplayOrientation(90);
            camera.startPreview();
        } catch (IOException e) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null)
            startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that a later onResume does not attach the camera to a surface that no longer
        // exists.
        surfaceHolder = null;
    }

    /**
     * Preview frames are NV21: the first width*height bytes are the luminance zxing reads.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!scanning || data == null)
            return;
        // The preview size is read on every frame, and the crop spans the whole frame from 0,0,
        // unmirrored.
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            // When a frame holds no code zxing throws NotFoundException, which the catch swallows,
            // so scanning goes on with the next frame.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            scanning = false;
            handleResult(result.getText());
        } catch (Exception e) {
            // no code in this frame
        } finally {
            // Runs on success and on failure alike, so the reader keeps no state from one frame
            // into the next.
            reader.reset();
        }
    }

    private void handleResult(String text) {
        // The getUrl extra is checked first, so with it set the text goes back to the caller
        // untouched, whatever its prefix.
        if (getIntent().getBooleanExtra("getUrl", false)) {
            setResult(RESULT_OK, new Intent().putExtra("scanResult", text));
            finish();
        } else if (text.startsWith(GROUP_PREFIX)) {
            // The service opens the group's chat in place of this screen.
            ARouter.getInstance().navigation(WorkGroupService.class)
                    .joinWorkGroup(text.substring(GROUP_PREFIX.length()), this);
        } else if (text.startsWith(APP_PREFIX) && text.indexOf('/', APP_PREFIX.length()) > 0) {
            int slash = text.indexOf('/', APP_PREFIX.length());
            ARouter.getInstance().navigation(UrlOpenService.class)
                    .open(text.substring(APP_PREFIX.length(), slash), text.substring(slash + 1));
            finish();
        } else if (text.startsWith("http://") || text.startsWith("https://")) {
            ARouter.getInstance().build("/app/openUrl").withString("rootUrl", text).navigation();
            finish();
        } else {
            // The same unknown code sits in many frames in a row, so the toast shows only when the
            // text differs from the last one; empty text gets the generic message. Scanning then
            // resumes.
            if (!TextUtils.equals(text, lastText))
                Toast.makeText(this, TextUtils.isEmpty(text) ? "无法识别的二维码" : text, Toast.LENGTH_LONG).show();
            lastText = text;
            scanning = true;
        }
    }
}
