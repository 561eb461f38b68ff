/*
 * Shows the current user's profile: a round avatar and ten labelled rows built from the local
 * record, with edit arrows only on fields named in the infoEditAllowed global setting. Tapping an
 * editable row opens SelfInfoEditActivity, and a RESULT_OK return reloads every row from the
 * database. Tapping the avatar row raises a bottom sheet offering camera or gallery. Both go
 * through the shared ImagePicker with a 500-pixel crop, and the picked file is uploaded,
 * registered as the new avatar on the server, then saved locally and redrawn. Tapping the avatar
 * itself opens it full-screen, and network subscriptions are collected so onDestroy can drop them.
 */
package com.eltevel.wechat.ui.selfinfo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.ImageResult;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.imagebrowser.style.index.CircleIndexIndicator;
import com.eltevel.imagebrowser.style.progress.ProgressPieIndicator;
import com.eltevel.imagebrowser.transfer.TransferConfig;
import com.eltevel.imagebrowser.transfer.Transferee;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.ui.ImagePicker.ImagePicker;
import com.eltevel.wechat.ui.ImagePicker.adapter.ImageSourceAdapter;
import com.eltevel.wechat.ui.ImagePicker.bean.ImageItem;
import com.eltevel.wechat.ui.ImagePicker.ui.ImageCropActivity;
import com.eltevel.wechat.ui.ImagePicker.view.CropImageView;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;
import com.eltevel.wechat.widget.InfoTextView;
import com.eltevel.wechat.widget.NoFastClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * 个人信息界面
 */

public class SelfInfoActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener {

    /**
     * Container the info rows are appended to; updateSelfInfo addresses its children by index, so
     * child i must be the row for field i.
     */
    @BindView(id = R.id.ll_selfInfo)
    private LinearLayout ll_selfInfo;

    /**
     * Holds the current avatar URL in its view tag; the full-screen viewer reads the tag, so it
     * must be kept in step after each avatar change.
     */
    @BindView(id = R.id.iv_selfInfo_avatar)
    private CharAvatarView iv_selfInfo_avatar;

    /**
     * Made visible only when the avatar is editable, marking the avatar row as tappable.
     */
    @BindView(id = R.id.iv_selfInfo_arrow)
    private ImageView iv_selfInfo_arrow;

    @BindView(id = R.id.ll_selfInfo_avatar)
    private LinearLayout ll_selfInfo_avatar;

    /**
     * Bottom sheet list of image sources: position 1 opens the camera and position 2 the gallery.
     */
    @BindView(id = R.id.rcv_image_source)
    private RecyclerView rcv_image_source;

    /**
     * Dimming overlay behind the sheet: it fades with the slide offset and collapses the sheet
     * when tapped.
     */
    @BindView(id = R.id.blackView)
    public View blackView;

    private ImageSourceAdapter imageSourceAdapter;
    private BottomSheetBehavior behavior;

    /**
     * Request code for SelfInfoEditActivity, whose RESULT_OK triggers updateSelfInfo; camera,
     * gallery and crop use the literal codes 1001, 1002 and 1003.
     */
    public static final int REQUEST_CODE_EDIt_SELF_INFO = 1000;

    private CompositeSubscription mSubscriptions;

    private Person me;

    /**
     * Label resources, parallel to infoFiledTag and infoFiledValue: index i in each array
     * describes the same row, and both the click listener and updateSelfInfo rely on that order.
     */
    int[] infoFiledName = {R.string.person_info_name, R.string.person_info_department, R.string.person_info_position, R.string.person_info_workPhoneNum,
            R.string.person_info_mobilePhoneNum, R.string.person_info_shortPhoneNum, R.string.person_info_roomNumber, R.string.person_info_email, R.string.person_info_gender, R.string.person_info_signature};

    /**
     * Row tags; a row is editable when its tag occurs as text in the infoEditAllowed setting
     * value.
     */
    String[] infoFiledTag = {"name", "organize", "duty", "workNum", "mobileNum", "shortNum","office","email","gender","signature"};

    /**
     * Filled in initWidget and replaced by updateSelfInfo; rows read it by index at click time.
     */
    String[] infoFiledValue = null;


    private Transferee transferee;

    /**
     * Viewer settings shared by every avatar tap; the image lists are overwritten before each
     * show.
     */
    private TransferConfig config;

    @Override
    protected void setRootView() {
        setContentView(R.layout.fragment_self_info);
    }

    @Override
    protected void initData() {
        super.initData();
        // Snapshot of the current user; updateSelfInfo and editAvatar load their own copies and
        // leave this one as it is.
        me = SQLs.me();

        imageSourceAdapter = new ImageSourceAdapter(new ArrayList<>(), true);

        mSubscriptions = new CompositeSubscription();

        transferee = Transferee.getDefault(this);
        // The default person avatar is used both when the image is absent and when loading fails.
        config = TransferConfig.build()
                .setMissPlaceHolder(R.drawable.default_avatar_person)
                .setErrorPlaceHolder(R.drawable.default_avatar_person)
                .setProgressIndicator(new ProgressPieIndicator())
                .setIndexIndicator(new CircleIndexIndicator())
                .setJustLoadHitImage(true)
                .setImageLoader(ImageLoaderUtil.getInstance())
                .create();

    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("我");
        hideRightButton();

        // Runs only once the sheet can be shown, by which point behavior has been assigned below.
        blackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        // The sheet is the RecyclerView itself, so its layout params must carry a
        // BottomSheetBehavior.
        behavior = BottomSheetBehavior.from(rcv_image_source);
        behavior.setBottomSheetCallback(new BottomSheetCallback());

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rcv_image_source.setLayoutManager(layoutManager);
        DividerDecoration itemDecoration = new DividerDecoration(this, layoutManager.getOrientation(),
                DensityUtils.px2dip(this, 6), R.color.divider, true);
        rcv_image_source.addItemDecoration(itemDecoration);

        rcv_image_source.setAdapter(imageSourceAdapter);

        imageSourceAdapter.setOnItemClickListener(this);

        // Read once here; edit rights are not rechecked after returning from the edit screen.
        String infoEditAllowedJson = SQLs.getGlobalSettingValueByName("infoEditAllowed");

        // The tag, not me, is what the viewer and later avatar updates treat as the current URL.
        iv_selfInfo_avatar.setTag(me.getAvatarUrl());
        iv_selfInfo_avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ImageLoaderUtil.getInstance().displayRoundAvatar(me.getAvatarUrl(), me.getCharacter(), iv_selfInfo_avatar);

        // Without "avatar" in the setting the row gets no click listener, so the sheet can never
        // open.
        if (infoEditAllowedJson.contains("avatar")) {
            iv_selfInfo_arrow.setVisibility(View.VISIBLE);
            ll_selfInfo_avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });
        }
        iv_selfInfo_avatar.setOnClickListener(new NoFastClickListener() {
            @Override
            public void onNoFastClick(View v) {
                // A missing or empty tag means there is no URL to show, so the tap does nothing.
                if (v.getTag()!=null&&!TextUtils.isEmpty(v.getTag().toString())) {
                    List originImageList = new ArrayList<>();
                    List<String> sourceImageList = new ArrayList<>();
                    // The avatar view is passed as the origin view for image 0, the only image in
                    // the lists.
                    originImageList.add(iv_selfInfo_avatar);
                    sourceImageList.add(v.getTag().toString());

                    config.setSourceImageList(sourceImageList);
                    config.setThumbnailImageList(sourceImageList);

                    config.setNowThumbnailIndex(0);
                    config.setOriginImageList(originImageList);
                    transferee.apply(config).show();
                }
            }
        });

        // Position and organisation names come from separate queries, not from the Person record.
        String jobPosition = SQLs.getJobPosition(me.getId(),false);
        String myOrganizeNames = SQLs.getMyOrganizeNames(me.getId());
        // Order must match infoFiledTag; sex "1" shows as 男 and any other value, including null,
        // as 女.
        infoFiledValue = new String[]{me.getName(), myOrganizeNames, jobPosition, me.getWorkPhone(),
                me.getMobilePhone(), me.getShortPhone(),me.getOffice() ,me.getEmail(), ("1".equals(me.getSex()) ? "男" : "女"),me.getSignature()};

        for (int i = 0; i < infoFiledTag.length; i++) {
            InfoTextView infoTextView = new InfoTextView(this);
            infoTextView.setClickable(false);
            infoTextView.setBackgroundResource(R.color.white);

            infoTextView.setLabel(getString(infoFiledName[i]));
            infoTextView.setTag(infoFiledTag[i]);
            infoTextView.setValue(infoFiledValue[i]);
            infoTextView.setValueMaxLines(20);
            // Non-editable rows get no listener at all, so setClickable(false) above leaves them
            // inert.
            if (!infoEditAllowedJson.contains(infoTextView.getTag().toString())) {
                infoTextView.showRightArrow(false);
            } else {
                infoTextView.showRightArrow(true);
                infoTextView.setOnClickListener(new InfoFieldClickListener(i));
            }
            /**
             * 分组末尾的条目不显示分割线
             */
            if (i ==0|| i ==7|| i ==9) {
                // The groups are name alone, department through email, and gender with signature.
                infoTextView.showDivider(false);
            }

            // Rows 1 and 8 start the second and third groups, so they get a 12 dp top gap; row 0
            // has none.
            if (i == 1 || i == 8) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, DensityUtils.dip2px(this, 12), 0, 0);
                ll_selfInfo.addView(infoTextView, lp);
            } else {
                ll_selfInfo.addView(infoTextView);
            }
        }
    }


    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Any position other than 1 or 2 only collapses the sheet.
        switch (position) {
            case 1:
                // Goes through the dispatcher so the camera opens only once camera and storage
                // permissions are held.
                SelfInfoActivityPermissionsDispatcher.selectImageFromCameraWithPermissionCheck(SelfInfoActivity.this);
                break;
            case 2:
                getCropImagePicker().setMultiMode(false);
                // A gallery result is handled only if it comes back with
                // ImagePicker.RESULT_CODE_ITEMS, in the branch of onActivityResult that ignores
                // the request code.
                getCropImagePicker().chooseLocalPicture(SelfInfoActivity.this, 1002);
                break;
        }
        // The sheet collapses right away, before the camera or gallery screen appears.
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribes both the upload and the follow-up avatar update, so their callbacks no
        // longer reach the views after destruction.
        mSubscriptions.clear();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the shared picker state across recreation, since the camera result handler reads
        // the captured file from it.
        ImagePicker.getInstance().saveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ImagePicker.getInstance().restoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Restores the two cache values set in selectImageFromCamera when the camera returns
        // without RESULT_OK; the 1001 case below does the same on success.
        if (requestCode == 1001 && resultCode != RESULT_OK) {
            Cache.addConstant(this, "push_state", "false");
            Cache.addConstant(this, "update_state", "on");
        }
        // Matched on result code alone, so any screen returning RESULT_CODE_ITEMS leads here
        // whatever the request code; only the first item is used.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            if (data != null) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                if (!images.isEmpty()&&images.size()>0){
                    changeAvatar(images.get(0).path);
                }
            }
        } else if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    Cache.addConstant(this, "push_state", "false");
                    Cache.addConstant(this, "update_state", "on");
                    // Null means the picker holds no captured file, and nothing further happens.
                    File takeFile = ImagePicker.getInstance().getTakeImageFile();
                    if (resultCode == RESULT_OK && takeFile != null) {
                        ImagePicker.galleryAddPic(SelfInfoActivity.this, takeFile);
                        ImageItem imageItem = new ImageItem();
                        imageItem.path = takeFile.getAbsolutePath();
                        // The photo becomes the sole selected item in the shared picker before the
                        // crop screen is started with no extras.
                        ImagePicker.getInstance().clearSelectedImages();
                        ImagePicker.getInstance().addSelectedImageItem(0, imageItem, true);
                        // getCropImagePicker turned crop on before the camera started; if crop
                        // were off the photo would stop here, as this branch never passes it to
                        // changeAvatar.
                        if (ImagePicker.getInstance().isCrop()) {
                            startActivityForResult(new Intent(SelfInfoActivity.this, ImageCropActivity.class), 1003);
                        }
                    }
                    break;
                case REQUEST_CODE_EDIt_SELF_INFO:
                    updateSelfInfo();
                    break;

            }
        }
    }

    /**
     * Rereads the user and both queries, then writes the new values into the existing rows by
     * index instead of rebuilding them.
     */
    private void updateSelfInfo() {
        // This local copy shadows the field, which keeps its start-up value.
        Person me = SQLs.me();
        String jobPosition = SQLs.getJobPosition(me.getId(),false);
        String myOrganizeNames = SQLs.getMyOrganizeNames(me.getId());
        infoFiledValue = new String[]{me.getName(), myOrganizeNames, jobPosition, me.getWorkPhone(),
                me.getMobilePhone(), me.getShortPhone(),me.getOffice() ,me.getEmail(), ("1".equals(me.getSex()) ? "男" : "女"),me.getSignature()};

        // Every child is cast to InfoTextView and indexed into the ten values, so the container
        // must hold exactly those rows, in order.
        for (int i = 0; i < ll_selfInfo.getChildCount(); i++) {
            ((InfoTextView) ll_selfInfo.getChildAt(i)).setValue(infoFiledValue[i]);
        }
    }


    /**
     * A null, empty or nonexistent path gets a toast and no network call.
     */
    private void changeAvatar(String pathName) {
        if (!TextUtils.isEmpty(pathName)&&new File(pathName).exists()) {
            editAvatar(pathName);
        } else {
            ActivityUtil.showToast(R.string.changeAvatar_readImg_failure);
        }
    }

    /**
     * Two chained calls: the file is uploaded to the URL in the ossUrl setting, then the returned
     * URL is sent as the new avatar; the progress dialog stays up until the second call ends or
     * either call fails.
     */
    private void editAvatar(String pathName) {
        showProgressDialog("正在修改头像...");
        Subscription mSubscription = Api.uploadImage(this, SQLs.getGlobalSettingValueByName("ossUrl"), new File(pathName), null)
                .subscribe(new ResultObserver<ImageResult>() {
                    // Left empty so the dialog stays up while the nested call runs.
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(final ImageResult imageResult) {
                        // imageResult.html is sent to the server here and stored locally on
                        // success.
                        Subscription mSubscriptionEditAvatar = Api.editMyAvatar(SelfInfoActivity.this, imageResult.html).subscribe(new ResultObserver<Result>() {
                            @Override
                            protected void onError(ApiException e) {
                                hideProgressDialog();
                                Toast.makeText(SelfInfoActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onCompleted() {
                                hideProgressDialog();
                            }

                            @Override
                            public void onNext(Result result) {
                                // The local record changes only after the server accepts the new
                                // avatar: the character is cleared and the URL stored, then the
                                // tag and view are refreshed.
                                Person p = SQLs.me();
                                p.setCharacter("");
                                p.setAvatarUrl(imageResult.html);
                                DBManager.getInstance().update(p);
                                iv_selfInfo_avatar.setTag(p.getAvatarUrl());
                                ImageLoaderUtil.getInstance().displayRoundAvatar(p.getAvatarUrl(), p.getCharacter(), iv_selfInfo_avatar);
                            }
                        });
                        // Tracked alongside the upload so onDestroy also cancels this call.
                        mSubscriptions.add(mSubscriptionEditAvatar);

                    }

                    @Override
                    protected void onError(ApiException e) {
                        hideProgressDialog();
                        Toast.makeText(SelfInfoActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
        // Added so onDestroy can cancel it.
        mSubscriptions.add(mSubscription);

    }


    /**
     * 获取ImagePicker，初始化参数
     */
    private ImagePicker getCropImagePicker() {
        // Each call reapplies these settings to the shared picker, so camera and gallery both get
        // a 500 by 500 rectangular crop.
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);//裁剪框的形状
        imagePicker.setFocusWidth(500);//   裁剪框的宽度。单位像素
        imagePicker.setFocusHeight(500);//  裁剪框的高度。单位像素
        imagePicker.setOutPutX(500);// 保存文件的宽度。单位像素
        imagePicker.setOutPutY(500); //保存文件的高度。单位像素
        imagePicker.setCrop(true); // 是否裁剪
        imagePicker.setSaveRectangle(true);
        return imagePicker;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Hands the grant results to the dispatcher, which either opens the camera or shows the
        // settings dialog.
        SelfInfoActivityPermissionsDispatcher.onRequestPermissionsResult(this,requestCode,grantResults);
    }

    /**
     * Called only by the dispatcher once permissions are held; it sets the two cache values that
     * onActivityResult restores for code 1001, then starts the camera with that code.
     */
    void selectImageFromCamera() {
        Cache.addConstant(this, "push_state", "true");
        Cache.addConstant(this, "update_state", "off");
        getCropImagePicker().setMultiMode(false);
        getCropImagePicker().takePicture(this, 1001);

    }

    /**
     * Called by the dispatcher when a denial comes with no rationale to show.
     */
    void cameraPermissionNeverAsk(){
        showNeverAskDialog("此功能需要获取相机权限和访问存储空间权限，为了您能正常使用，请前往\"设置-应用-权限管理\"中开启相机权限和存储空间权限");
    }

    void showNeverAskDialog(String msg) {
        new MaterialDialog.Builder(this)
                .title("提示")
                .backgroundColorRes(R.color.white)
                .titleColorRes(R.color.text_colorPrimary)
                .contentColorRes(R.color.text_colorPrimary)
                .content(msg)
                .positiveText("授权")
                .negativeText("取消")
                .negativeColorRes(R.color.active)
                .positiveColorRes(R.color.active)
                .canceledOnTouchOutside(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Opens this app's system settings page so the user can grant the
                        // permissions by hand.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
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
                })
                .build().show();
    }


    /**
     * Keeps the dimming overlay in step with the sheet's position and state.
     */
    private class BottomSheetCallback extends BottomSheetBehavior.BottomSheetCallback {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            switch (newState) {
                // 4 and 5 are STATE_COLLAPSED and STATE_HIDDEN; in either state the overlay is
                // removed so it stops taking taps.
                case 4:
                case 5:
                    blackView.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
            // The offset runs from 0 when collapsed to 1 when expanded, so the overlay darkens as
            // the sheet rises; halfway gives alpha 0.5.
            blackView.setVisibility(View.VISIBLE);
            ViewCompat.setAlpha(blackView, slideOffset);

        }
    }

    private class InfoFieldClickListener implements View.OnClickListener {

        /**
         * Index into the three parallel arrays, fixed when the row is built.
         */
        private int position;

        public InfoFieldClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putInt("infoFiledNameRes", infoFiledName[position]);
            // Read at click time, so after updateSelfInfo the edit screen gets the refreshed
            // value.
            bundle.putString("infoFiledValue", infoFiledValue[position]);
            ActivityUtil.showActivity(SelfInfoActivity.this, SelfInfoEditActivity.class, REQUEST_CODE_EDIt_SELF_INFO, bundle);
        }
    }
}
