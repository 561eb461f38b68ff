/*
 * Hosts a BridgeWebView that loads rootUrl, adding an access-token header when one is cached,
 * takes over the host activity's toolbar buttons, and registers the named handlers that pages
 * call. A handler that needs a result stores the page's callback in bridgeCallBack (and its
 * payload in pendingData when needed later), then starts a picker, the camera, the scanner or
 * another screen, in several cases only after a permission check through the generated
 * WebViewFragmentPermissionsDispatcher. onActivityResult routes each result by request code to the
 * presenter, and the fragment hands the presenter the web view and the stored callback through the
 * view contract. Only one pending call is held, so a new call replaces the callback of an earlier
 * one.
 */
package com.eltevel.wechat.ui.webview;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.jsbridge.BridgeCallBack;
import com.eltevel.common.jsbridge.BridgeWebView;
import com.eltevel.common.jsbridge.DefaultHandler;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.base.BaseFragment;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.ui.ImagePicker.ImagePicker;
import com.eltevel.wechat.ui.ImagePicker.bean.ImageItem;
import com.eltevel.wechat.ui.about.ShareItem;
import com.eltevel.wechat.ui.apps.sign.SignInPoiActivity;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.widget.RecordButton;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.RuntimePermissions;

/**
 * In-app web page with the JS bridge. The host activity's toolbar is its header: back walks the
 * page history, close leaves, more opens the page menu. Every result the page waits for comes back
 * through the host's onActivityResult.
 */
@RuntimePermissions
public class WebViewFragment extends BaseFragment implements WebViewContract.View, BridgeWebView.Listener {

    /**
     * onActivityResult tells calls apart only by these codes, so they must stay distinct from each
     * other and from WebViewActivity.REQUEST_CODE_PAY_WEIXIN.
     */
    private static final int REQUEST_FILE_CHOOSER = 259;
    private static final int REQUEST_CAMERA = 1001;
    /**
     * Album results are recognized by ImagePicker.RESULT_CODE_ITEMS rather than by this code,
     * which the switch in onActivityResult never checks.
     */
    private static final int REQUEST_ALBUM = 1002;
    private static final int REQUEST_PICK_PERSONS = 104;
    private static final int REQUEST_SHARE_URL = 106;
    private static final int REQUEST_SHARE_MESSAGE = 108;
    private static final int REQUEST_LOCATION = 300;
    private static final int REQUEST_SCAN = 301;

    @BindView(id = R.id.webView)
    private BridgeWebView webView;
    @BindView(id = R.id.pb_webView)
    private ProgressBar pb_webView;
    @BindView(id = R.id.btn_web_record)
    private RecordButton btn_web_record;

    private String rootUrl;
    private String conversationId;
    private boolean operational;
    private boolean closeable;

    private BaseActivity baseActivity;
    private WebViewContract.Presenter mPresenter;
    /**
     * Holds only the accesstoken entry, and only when one is cached; it goes with rootUrl and with
     * any page on rootUrl's host.
     */
    private HashMap<String, String> headers;
    /**
     * The callback of the bridge call waiting for an activity result.
     */
    private BridgeCallBack bridgeCallBack;
    /**
     * The payload of the bridge call waiting for a picker result (share message, location).
     */
    private String pendingData;
    /**
     * The file chooser's pending answer, in its single-Uri form; uploadMessageAboveL holds the
     * Uri-array form. onActivityResult answers whichever one is set, once, and clears it.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;

    /**
     * The values travel in the arguments bundle, which the framework restores when it recreates
     * the fragment; initData reads them back.
     */
    public static WebViewFragment newInstance(String rootUrl, String conversationId, boolean operational, boolean closeable) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("rootUrl", rootUrl);
        args.putString("conversationId", conversationId);
        args.putBoolean("operational", operational);
        args.putBoolean("closeable", closeable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a BaseActivity, because the toolbar buttons and the progress dialog
        // come from it; any other host makes this cast throw.
        baseActivity = (BaseActivity) context;
    }

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    protected void initData() {
        super.initData();
        rootUrl = getArguments().getString("rootUrl");
        conversationId = getArguments().getString("conversationId");
        operational = getArguments().getBoolean("operational");
        closeable = getArguments().getBoolean("closeable");
        headers = new HashMap<>();
        String accesstoken = Cache.getConstant(getContext(), "accesstoken");
        if (!TextUtils.isEmpty(accesstoken)) {
            headers.put("accesstoken", accesstoken);
        }
        mPresenter = new WebViewPresenter(this);
    }

    @Override
    protected void initWidget(View root) {
        super.initWidget(root);
        TextView leftTv = baseActivity.getLeftButton();
        TextView closeTv = baseActivity.getCloseButton();
        TextView moreTv = baseActivity.getRightButton();
        leftTv.setText("返回");
        // Back walks the page's own history first and leaves the host only when there is nothing
        // left to go back to.
        leftTv.setOnClickListener(v -> {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                baseActivity.finish();
            }
        });
        closeTv.setText("关闭");
        closeTv.setOnClickListener(v -> baseActivity.finish());
        moreTv.setOnClickListener(v -> showOperationMenu());

        webView.setDefaultHandler(new DefaultHandler());
        webView.setListener(this);
        webView.setWebChromeClient(new WebChromeClient(this, rootUrl, operational, closeable, pb_webView,
                leftTv, baseActivity.getTitleButton(), closeTv, moreTv));
        registerHandlers();

        btn_web_record.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {
            @Override
            public void onStartRecord() {
                // Recording is enabled only after the microphone and storage permissions are
                // granted, through enableRecordButton.
                WebViewFragmentPermissionsDispatcher.enableRecordButtonWithPermissionCheck(WebViewFragment.this);
            }

            @Override
            public void onFinishedRecord(String audioPath, long audioTime) {
                // Posted to the UI thread because it changes a view's visibility. The length
                // passed is audioTime / 1000, but never below 1: 2500 gives "2" and 400 gives "1".
                getActivity().runOnUiThread(() -> {
                    btn_web_record.setVisibility(View.GONE);
                    mPresenter.callbackVoice(new File(audioPath), "" + Math.max(1, audioTime / 1000));
                });
            }
        });

        // The presenter subscribes before the first page loads.
        mPresenter.subscribe();
        webView.loadUrl(rootUrl, headers);
    }

    /**
     * The names the pages call through window.WebViewJavascriptBridge.callHandler.
     */
    private void registerHandlers() {
        webView.registerHandler("selectImageFromLocal", (data, function) -> {
            bridgeCallBack = function;
            WebViewFragmentPermissionsDispatcher.selectImageFromLocalWithPermissionCheck(this);
        });
        webView.registerHandler("selectImageFromCamera", (data, function) -> {
            bridgeCallBack = function;
            WebViewFragmentPermissionsDispatcher.selectImageFromCameraWithPermissionCheck(this);
        });
        // Only shows the record button; the voice reaches the page later, through onFinishedRecord
        // and callbackVoice.
        webView.registerHandler("startRecord", (data, function) -> {
            bridgeCallBack = function;
            btn_web_record.setVisibility(View.VISIBLE);
        });
        webView.registerHandler("previewVoice", (data, function) -> mPresenter.previewVoice(data));
        webView.registerHandler("previewFile", (data, function) -> mPresenter.previewFile(data));
        webView.registerHandler("selectPersons", (data, function) -> {
            bridgeCallBack = function;
            Bundle bundle = new Bundle();
            String sourcePersonIds = optString(data, "sourcePersonIds");
            // Without preset ids the picker opens in CONTACT_FOR_WEB_JSBRIDGE mode; with them it
            // opens in CONTACT_FOR_WEB mode and is given those ids.
            bundle.putInt("pickType", TextUtils.isEmpty(sourcePersonIds) ? Constant.pickType.CONTACT_FOR_WEB_JSBRIDGE : Constant.pickType.CONTACT_FOR_WEB);
            bundle.putString("sourcePersonIds", sourcePersonIds);
            ActivityUtil.showActivity(getActivity(), PickActivity.class, REQUEST_PICK_PERSONS, bundle);
        });
        webView.registerHandler("startLocation", (data, function) -> {
            bridgeCallBack = function;
            // The dispatcher call takes no payload, so startLocation reads the search point from
            // pendingData after the permission is granted.
            pendingData = data;
            WebViewFragmentPermissionsDispatcher.startLocationWithPermissionCheck(this);
        });
        webView.registerHandler("addScheduleEvent", (data, function) -> {
            bridgeCallBack = function;
            WebViewFragmentPermissionsDispatcher.addScheduleEventWithPermissionCheck(this, data);
        });
        webView.registerHandler("deleteScheduleEvent", (data, function) -> mPresenter.deleteScheduleEvent(data));
        webView.registerHandler("weiXinPay", (data, function) -> {
            bridgeCallBack = function;
            // A WeChat API object is made on each call with the app id from the manifest meta-data
            // WEIXIN_APP_ID; the outcome comes back to onActivityResult under
            // REQUEST_CODE_PAY_WEIXIN.
            mPresenter.requestWeiXinPay(data, WXAPIFactory.createWXAPI(getContext(),
                    ActivityUtil.getMetaValue(getContext(), "WEIXIN_APP_ID")));
        });
        webView.registerHandler("sendMessage", (data, function) -> {
            String threadId = optString(data, "thread_id");
            // A thread_id in the payload chooses the target; when it is empty, or the payload is
            // not JSON, the message goes to this page's conversation.
            mPresenter.onSendMessage(data, TextUtils.isEmpty(threadId) ? conversationId : threadId);
        });
        webView.registerHandler("shareMessage", (data, function) -> {
            // No callback is stored here; the payload waits in pendingData until
            // REQUEST_SHARE_MESSAGE returns the chosen conversations.
            pendingData = data;
            Bundle bundle = new Bundle();
            bundle.putInt("pickType", 108);
            ActivityUtil.showActivity(getActivity(), PickActivity.class, REQUEST_SHARE_MESSAGE, bundle);
        });
        webView.registerHandler("shareSchedule", (data, function) -> {
            // A web app opened from a chat (request 108) hands its content back to that chat.
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("scheduleContent", data));
            getActivity().finish();
        });
        webView.registerHandler("scanQRCode", (data, function) -> {
            bridgeCallBack = function;
            // Any needResult other than "0", including an absent field or a payload that is not
            // JSON, asks the scanner to return the text; "0" lets the scanner act on the code
            // itself.
            WebViewFragmentPermissionsDispatcher.scanQRCodeWithPermissionCheck(this, !"0".equals(optString(data, "needResult")));
        });
        webView.registerHandler("callPhone", (data, function) -> {
            String phone = optString(data, "phone");
            // The number comes from the payload's phone field; otherwise the whole payload is
            // taken as the number, so the bare payload 12345 dials "tel:12345".
            WebViewFragmentPermissionsDispatcher.callPhoneWithPermissionCheck(this, "tel:" + (TextUtils.isEmpty(phone) ? data : phone));
        });
    }

    /**
     * A field of the page's JSON payload, "" when the payload is not JSON or lacks it.
     */
    private static String optString(String data, String name) {
        try {
            // Payloads that are null or not a JSON object throw here and end in the catch, so
            // callers only ever see "" for them.
            return new JSONObject(data).optString(name, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 分享、复制链接、刷新、在浏览器打开、字体调整、收藏
     */
    private void showOperationMenu() {
        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        OperationAdapter adapter = new OperationAdapter(new ArrayList<>());
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                dialog.dismiss();
                // The URL is read when an item is tapped, so share, copy, browser and collect all
                // use the page shown now, not rootUrl.
                String url = webView.getUrl();
                // The positions follow the menu order in the comment above, so reordering the
                // items means changing these cases too.
                switch (position) {
                    case 0:
                        Bundle bundle = new Bundle();
                        bundle.putInt("pickType", Constant.pickType.CONVERSATION_SHARE_URL);
                        ActivityUtil.showActivity(getActivity(), PickActivity.class, REQUEST_SHARE_URL, bundle);
                        break;
                    case 1:
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("url", url));
                        showToast("已复制");
                        break;
                    case 2:
                        webView.reload();
                        break;
                    case 3:
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        break;
                    case 4:
                        showFontSizeDialog();
                        break;
                    case 5:
                        mPresenter.addCollection(url);
                        break;
                }
            }
        });
        recyclerView.setAdapter(adapter);
        dialog.setContentView(recyclerView);
        dialog.show();
    }

    private void showFontSizeDialog() {
        // Indexed by the tapped item's position, so it must keep the same length and order as the
        // four items. setTextZoom takes a percentage, so "大" shows text at 115% of the normal
        // size.
        final int[] zooms = new int[]{85, 100, 115, 130};
        new MaterialDialog.Builder(getActivity())
                .title("字体调整")
                .items("小", "标准", "大", "超大")
                .itemsCallback((dialog, itemView, position, text) -> webView.getSettings().setTextZoom(zooms[position]))
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Puts back the two cache flags that selectImageFromCamera changed, for both the
        // file-chooser and the camera result.
        if (requestCode == REQUEST_FILE_CHOOSER || requestCode == REQUEST_CAMERA) {
            Cache.addConstant(getContext(), "push_state", "false");
            Cache.addConstant(getContext(), "update_state", "on");
        }
        if (requestCode == REQUEST_FILE_CHOOSER) {
            // A cancelled or empty result still answers the chooser, with null, which lets the
            // page open the chooser again.
            Uri result = (data == null || resultCode != Activity.RESULT_OK) ? null : data.getData();
            if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(result == null ? null : new Uri[]{result});
                uploadMessageAboveL = null;
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
            return;
        }
        // This comes before the RESULT_OK test below, which lets through only a resultCode of -1
        // and so would drop most WeChat codes.
        if (requestCode == WebViewActivity.REQUEST_CODE_PAY_WEIXIN) {
            // resultCode carries the WeChat errCode here.
            mPresenter.callbackWeiXinPayResult(resultCode);
            return;
        }
        // Album results are recognized by this result code, whatever the request code.
        // Multi-select is off in selectImageFromLocal, so only the first image is used.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null) {
            ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
            if (images != null && !images.isEmpty())
                mPresenter.callbackImage(new File(images.get(0).path));
            return;
        }
        // && binds tighter than ||, so this returns when the result is not RESULT_OK, or when data
        // is null for any request other than the camera. The camera's photo is read from
        // ImagePicker's file, so that result may arrive without data.
        if (resultCode != Activity.RESULT_OK || data == null && requestCode != REQUEST_CAMERA)
            return;
        switch (requestCode) {
            case REQUEST_CAMERA:
                mPresenter.callbackImage(ImagePicker.getInstance().getTakeImageFile());
                break;
            case REQUEST_PICK_PERSONS:
                mPresenter.callbackPersons(data.getStringExtra("selectedPersonIds"));
                break;
            case REQUEST_SHARE_URL: {
                List<Conversation> conversations = data.getExtras().getParcelableArrayList("selectedConversations");
                if (conversations != null && !conversations.isEmpty())
                    mPresenter.shareUrl(conversations, webView.getUrl());
                break;
            }
            case REQUEST_SHARE_MESSAGE: {
                List<Conversation> conversations = data.getExtras().getParcelableArrayList("selectedConversations");
                if (conversations != null && !conversations.isEmpty())
                    mPresenter.onShareMessage(pendingData, conversations);
                break;
            }
            case REQUEST_LOCATION:
                mPresenter.callbackLocation(data.getStringExtra("detailAddress"),
                        data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0));
                break;
            // The scanner sets RESULT_OK only when it was opened with getUrl, so a scan the
            // scanner acted on itself never reaches callbackUrl.
            case REQUEST_SCAN:
                mPresenter.callbackUrl(data.getStringExtra("scanResult"));
                break;
        }
    }

    public void setUploadMessage(ValueCallback<Uri> uploadMessage) {
        this.uploadMessage = uploadMessage;
    }

    public void setUploadMessageAboveL(ValueCallback<Uri[]> uploadMessageAboveL) {
        this.uploadMessageAboveL = uploadMessageAboveL;
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    @Override
    public boolean onCustomProcessPageRequest(String pageUrl) {
        // Every page request loads here; only pages on rootUrl's host get the headers, so other
        // hosts never receive the access token.
        if (isSameHost(pageUrl, rootUrl)) {
            webView.loadUrl(pageUrl, headers);
        } else {
            webView.loadUrl(pageUrl);
        }
        return true;
    }

    /**
     * The access token only goes to the host of the page that was opened.
     */
    private static boolean isSameHost(String url, String root) {
        // A null on either side, or a URL with no host, returns false, and the page then loads
        // without headers. Hosts compare without case, so "A.example" matches "a.example".
        if (url == null || root == null)
            return false;
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(root).getHost());
    }

    @Override
    public void onPause() {
        super.onPause();
        btn_web_record.stopRecording();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.unSubscribe();
        webView.removeAllViews();
        webView.destroy();
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showProgressDialog(String dialogInfo) {
        baseActivity.showProgressDialog(dialogInfo);
    }

    @Override
    public void hideProgressDialog() {
        baseActivity.hideProgressDialog();
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    @Override
    public BridgeWebView getBridgeWebview() {
        return webView;
    }

    /**
     * Returns the callback of the most recent call that stored one, or null if none has.
     */
    @Override
    public BridgeCallBack getBridgeCallBack() {
        return bridgeCallBack;
    }

    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void selectImageFromLocal() {
        ImagePicker.getInstance().clearSelectedImages();
        ImagePicker.getInstance().setMultiMode(false);
        ImagePicker.getInstance().chooseLocalPicture(getActivity(), REQUEST_ALBUM);
    }

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void selectImageFromCamera() {
        // onActivityResult resets both flags when the camera result for REQUEST_CAMERA comes back.
        Cache.addConstant(getContext(), "push_state", "true");
        Cache.addConstant(getContext(), "update_state", "off");
        ImagePicker.getInstance().clearSelectedImages();
        ImagePicker.getInstance().takePicture(getActivity(), REQUEST_CAMERA);
    }

    /**
     * getUrl: the page wants the scanned text back instead of the scanner acting on it.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    void scanQRCode(Boolean getUrl) {
        // Started from the activity with REQUEST_SCAN, so the result arrives through the host's
        // onActivityResult.
        ARouter.getInstance().build("/qrCode/scan").withBoolean("getUrl", getUrl).navigation(getActivity(), REQUEST_SCAN);
    }

    /**
     * The page may pass the point to search around: {"latitude":..,"longitude":..,"city":..}.
     */
    @NeedsPermission({Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    void startLocation() {
        Bundle bundle = new Bundle();
        // Missing fields fall back to 0, 0 and an empty city; if pendingData is null or not JSON,
        // the coordinates are set to 0 and no city is passed.
        try {
            JSONObject point = new JSONObject(pendingData);
            bundle.putDouble("latitude", point.optDouble("latitude", 0));
            bundle.putDouble("longitude", point.optDouble("longitude", 0));
            bundle.putString("city", point.optString("city", ""));
        } catch (Exception e) {
            bundle.putDouble("latitude", 0);
            bundle.putDouble("longitude", 0);
        }
        ActivityUtil.showActivity(getActivity(), SignInPoiActivity.class, REQUEST_LOCATION, bundle);
    }

    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void callPhone(String phone) {
        // ACTION_CALL places the call directly, without the dialer, which is why this needs
        // CALL_PHONE.
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(phone)));
    }

    @NeedsPermission({Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void enableRecordButton() {
        btn_web_record.enableRecord();
    }

    @NeedsPermission({Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR})
    void addScheduleEvent(Object data) {
        mPresenter.addScheduleEvent(data);
    }

    @OnNeverAskAgain(Manifest.permission.CALL_PHONE)
    void callPhonePermissionNeverAsk() {
        showNeverAskDialog("此功能需要获取拨打电话权限，为了您能正常使用，请前往\"设置-应用-权限管理\"中开启电话权限");
    }

    @OnNeverAskAgain(Manifest.permission.RECORD_AUDIO)
    void recordAudioPermissionNeverAsk() {
        showNeverAskDialog("此功能需要获取麦克风权限，为了您能正常使用，请前往\"设置-应用-权限管理\"中开启麦克风权限");
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    void scanCameraPermissionNeverAsk() {
        showNeverAskDialog("此功能需要获取相机权限，为了您能正常使用，请前往\"设置-应用-权限管理\"中开启相机权限");
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void cameraPermissionNeverAsk() {
        showNeverAskDialog("此功能需要获取相机权限和读写手机存储权限，为了您能正常使用，请前往\"设置-应用-权限管理\"中开启相机权限和读写手机存储权限");
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void storagePermissionNeverAsk() {
        showNeverAskDialog("此功能需要获取访问存储空间权限，为了您能正常使用，请前往\"设置-应用-权限管理\"中开启读写手机存储权限");
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    void locationPermissionNeverAsk() {
        showNeverAskDialog("此功能需要获取定位权限，为了您能正常使用，请前往\"设置-应用-权限管理\"中开启定位权限");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the grant results to the generated dispatcher, which then runs the method that was
        // waiting for them or the matching never-ask handler.
        WebViewFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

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
                        // Opens this app's own details page in the system settings, where the
                        // permission can be switched on by hand.
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", baseActivity.getPackageName(), null));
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
