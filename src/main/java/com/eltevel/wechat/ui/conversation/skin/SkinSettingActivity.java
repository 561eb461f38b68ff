/*
 * Lets the user set a conversation's chat background from a camera photo, an album picture or the
 * built-in list. The camera path goes through SkinSettingActivityPermissionsDispatcher, which
 * calls selectImageFromCamera once permissions are held. The album uses ImagePicker with request
 * 1002, and the built-in list is DefaultSkinLIstActivity. onActivityResult turns either image
 * result into a file, stores its path in Cache under the conversation key the built-in list also
 * uses, and opens the chat. Two Cache flags are switched before the camera starts and switched
 * back when its result arrives.
 */
package com.eltevel.wechat.ui.conversation.skin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevel.common.BindView;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.ui.ImagePicker.ImagePicker;
import com.eltevel.wechat.ui.ImagePicker.bean.ImageItem;
import com.eltevel.wechat.ui.conversation.chat.ChatActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.Cache;

import java.io.File;
import java.util.ArrayList;

//可能要考虑到图片被删除的问题
public class SkinSettingActivity extends BaseActivity {

    @BindView(click = true, id = R.id.itv_skin_choose_camera)
    private LinearLayout itv_skin_choose_camera;

    @BindView(click = true, id = R.id.itv_skin_choose_album)
    private LinearLayout itv_skin_choose_album;

    @BindView(click = true, id = R.id.itv_skin_choose_bg)
    private LinearLayout itv_skin_choose_bg;
    /**
     * Read from the intent and reused in every cache key and forwarded bundle.
     */
    String conversationId;

    @Override
    protected void setRootView() {
        setContentView(R.layout.fragment_conversation_skin_setting);
    }

    @Override
    protected void initData() {
        super.initData();
        conversationId = getIntent().getExtras().getString("conversationId");
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("设置聊天背景");
        hideRightButton();
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = null;
        switch (v.getId()) {
            case R.id.itv_skin_choose_camera:
                //检查权限
                SkinSettingActivityPermissionsDispatcher.selectImageFromCameraWithPermissionCheck(this);
                break;
            case R.id.itv_skin_choose_album:
                // Single picture with no cropping, so the picker returns one item.
                ImagePicker.getInstance().setMultiMode(false);
                ImagePicker.getInstance().setCrop(false);
                ImagePicker.getInstance().chooseLocalPicture(this, 1002);
                break;
            case R.id.itv_skin_choose_bg:
                bundle = new Bundle();
                bundle.putString("conversationId", conversationId);
                ActivityUtil.showActivity(this, DefaultSkinLIstActivity.class, bundle);
                break;
        }
        super.onClick(v);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        File imageFile = null;
        // Picker results are recognised by result code, whatever the request code was, and the
        // first item's path is used.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {//是拍照或者图库选取返回的
            if (data != null) {
                ArrayList<ImageItem> imgPaths = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                // When data is not null, the extra must be present, because the list is used
                // directly.
                if (!imgPaths.isEmpty()) {
                    imageFile = new File(imgPaths.get(0).path);
                }
            }
        } else if (requestCode == 1001) { //拍照选取,还原回去

            // This is the camera result. The flags set in selectImageFromCamera are restored
            // whether or not a photo was taken.
            Cache.addConstant(this,
                    "push_state",
                    "false");
            Cache.addConstant(this,
                    "update_state",
                    "on");
            if (resultCode == RESULT_OK) {
                // Only a completed capture yields the file that ImagePicker wrote to.
                imageFile = ImagePicker.getInstance().getTakeImageFile();
            }
        }

        // A missing file changes nothing. Otherwise the path replaces any stored index under the
        // conversation key, so DefaultSkinLIstActivity will then fall back to its default tile.
        if (imageFile != null && imageFile.exists()) {
            Cache.addConstant(this, "converstionBackage" + conversationId, imageFile.getPath());
            Bundle bundle = new Bundle();
            bundle.putString("conversationId", conversationId);
            ActivityUtil.showActivity(this, ChatActivity.class, bundle);
        }
    }

    /**
     * Package-private so the dispatcher can call it, and run only after the camera and storage
     * permissions are granted. It sets the two flags that onActivityResult restores for request
     * 1001.
     */
    void selectImageFromCamera() {
        Cache.addConstant(this,
                "push_state",
                "true");
        Cache.addConstant(this,
                "update_state",
                "off");
        ImagePicker.getInstance().setCrop(false);
        ImagePicker.getInstance().setMultiMode(false);
        ImagePicker.getInstance().takePicture(this, 1001);
    }

    /**
     * Hands the grant result to the dispatcher. The dispatcher either starts the camera or, when
     * the denial is permanent, calls cameraPermissionNeverAsk.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SkinSettingActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    //用户点了禁止后提示用户进入设置进行权限配置
    void cameraPermissionNeverAsk() {
        this.showNeverAskDialog("此功能需要获取相机权限和访问存储空间权限，为了您能正常使用，请前往\"设置-应用-权限管理\"中开启相机权限和存储空间权限");
    }

    /**
     * Shows a dialog that cannot be closed by touching outside it. The positive button opens this
     * app's details page in system settings; the negative button only dismisses the dialog.
     */
    void showNeverAskDialog(String conent) {
        new MaterialDialog.Builder(this).title("提示")
                .backgroundColorRes(R.color.white)
                .titleColorRes(R.color.text_colorPrimary)
                .contentColorRes(R.color.text_colorPrimary)
                .content(conent)
                .positiveText("授权")
                .negativeText("取消")
                .negativeColorRes(R.color.active)
                .positiveColorRes(R.color.active)
                .canceledOnTouchOutside(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        // The 'package' URI built from this app's package name selects which app's
                        // settings page opens.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        }).build().show();
    }

}
