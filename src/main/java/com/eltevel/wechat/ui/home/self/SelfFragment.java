/*
 * Shows the profile of the Person returned by SQLs.me() above a list of entries that each open
 * another screen, plus a top-right drop-down menu with the same three entries as NewsFragment's
 * menu. initWidget looks up every view, sets icons and click targets and builds the menu once.
 * onResume reloads the profile each time the fragment comes back to the front. onClick maps each
 * view id to its screen. The menu's scan entry goes through SelfFragmentPermissionsDispatcher,
 * which checks the camera permission and then calls back into scanQRCode or
 * cameraPermissionNeverAsk.
 */
package com.eltevel.wechat.ui.home.self;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.android.arouter.launcher.ARouter;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.base.BaseFragment;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.ui.ModifyPwdActivity;
import com.eltevel.wechat.ui.SettingActivity;
import com.eltevel.wechat.ui.addWorkGroup.AddWorkGroupActivity;
import com.eltevel.wechat.ui.collection.CollectionListActivity;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.ui.reduction.DataReductionActivity;
import com.eltevel.wechat.ui.selfinfo.SelfInfoActivity;
import com.eltevel.wechat.ui.trustedDevice.TrustedDevicesActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;
import com.eltevel.wechat.widget.InfoIconTextView;
import com.eltevel.wechat.widget.toprightmenu.MenuItem;
import com.eltevel.wechat.widget.toprightmenu.TopRightMenu;

public class SelfFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Avatar area; tapping it opens the profile detail screen.
     */
    private CharAvatarView myAvatar;
    /**
     * Title-bar action button that opens the drop-down menu.
     */
    private TextView commHeadOkBtn;
    private TextView commHeadBackBtn;
    /**
     * Shows the name, with a sex icon drawn at its right end.
     */
    private TextView myName;
    private TextView mySignature;
    /**
     * Built once in initWidget and reused for every tap on the title-bar action button.
     */
    private TopRightMenu mTopRightMenu;
    private InfoIconTextView setting;
    private InfoIconTextView favourite;
    private InfoIconTextView security;
    private InfoIconTextView trustedDevices;
    private InfoIconTextView dataRecovery;

    /**
     * Set in onAttach by casting the context, so the host must be a BaseActivity; used to build
     * the permission dialog and to read the package name.
     */
    private BaseActivity baseActivity;
    public static SelfFragment newInstance() {
        return new SelfFragment();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        baseActivity = (BaseActivity) context;
    }
    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_self, container, false);
    }

    @Override
    protected void initWidget(View root) {

        // Views are looked up by hand, so every id must exist in fragment_self or the calls that
        // follow throw NullPointerException on the null result.
        myAvatar = (CharAvatarView) root.findViewById(R.id.imageView_self_avatar);
        myAvatar.setOnClickListener(this);
        commHeadBackBtn = (TextView) root.findViewById(R.id.button_activityBack);
        commHeadOkBtn = (TextView) root.findViewById(R.id.button_activityOk);
        // The name goes into the view with the gender id; the sex icon is attached to it later in
        // setViewData.
        myName = (TextView) root.findViewById(R.id.textView_self_gender);
        mySignature = (TextView) root.findViewById(R.id.textView_self_signature);
        setting = (InfoIconTextView) root.findViewById(R.id.itv_self_setting);
        favourite = (InfoIconTextView) root.findViewById(R.id.itv_self_favourite);
        security = (InfoIconTextView) root.findViewById(R.id.itv_self_security);
        trustedDevices = (InfoIconTextView) root.findViewById(R.id.itv_self_trustedDevices);
        dataRecovery = (InfoIconTextView) root.findViewById(R.id.itv_self_dataRecovery);
        setting.setImage_myicon(R.drawable.self_setting);
        favourite.setImage_myicon(R.drawable.self_favourite);
        security.setImage_myicon(R.drawable.self_security);
        trustedDevices.setImage_myicon(R.drawable.self_trusteddevice);
        dataRecovery.setImage_myicon(R.drawable.self_datarecovery);


        commHeadOkBtn.setOnClickListener(this);
        setting.setOnClickListener(this);
        favourite.setOnClickListener(this);
        security.setOnClickListener(this);
        trustedDevices.setOnClickListener(this);
        dataRecovery.setOnClickListener(this);
        // The title bar's back button is hidden, and no click listener is ever set on it here.
        commHeadBackBtn.setVisibility(View.GONE);
        // The order of the entries fixes the positions 0 to 2 that topRightMenuItemClickListener
        // switches on.
        mTopRightMenu = new TopRightMenu(getActivity());
        mTopRightMenu
                .showIcon(true)
                .dimBackground(false)
                .needAnimationStyle(true)
                .setAnimationStyle(R.style.TRM_ANIM_STYLE)
                .addMenuItem(new MenuItem(R.drawable.top_establish_group, "创建群组"))

                .addMenuItem(new MenuItem(R.drawable.top_capture, "扫一扫"))
                .addMenuItem(new MenuItem(R.drawable.top_add_friend, "添加联系人"))
                .setOnMenuItemClickListener(topRightMenuItemClickListener);
        super.initWidget(root);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Refreshing here rather than only in initWidget means data stored while another screen
        // was open shows up on return.
        setViewData();
    }
    private void setViewData() {
        // When there is no stored Person, the views keep whatever they showed before.
        Person mPerson = SQLs.me();
        if (mPerson != null) {
            myAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ImageLoaderUtil.getInstance().displayRoundAvatar(
                    mPerson.getAvatarUrl(),
                    mPerson.getCharacter(), myAvatar);
            myName.setText(mPerson.getName());
            // Gap between the name text and the sex icon, given in pixels.
            myName.setCompoundDrawablePadding(18);
            Drawable sex = null;
            // "1" shows the male icon and "2" the female icon. Any other value clears the
            // right-hand drawable, so an icon set on an earlier refresh is not left behind.
            if (mPerson.getSex().equals("1")) {
                sex = getResources().getDrawable(R.drawable.icon_male);
                myName.setCompoundDrawablesWithIntrinsicBounds(null,null, sex,null);
            } else if (mPerson.getSex().equals("2")) {
                sex = getResources().getDrawable(R.drawable.icon_female);
                myName.setCompoundDrawablesWithIntrinsicBounds(null,null,sex,null);
            } else {
                myName.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
            }

            // An empty signature leaves the view's current text unchanged instead of showing the
            // bare label.
            if (!TextUtils.isEmpty(mPerson.getSignature())) {
                mySignature.setText("签名:" + mPerson.getSignature());
            }
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageView_self_avatar:
                ActivityUtil.showActivity(getActivity(), SelfInfoActivity.class);
                break;
            case R.id.button_activityOk:
                // Places the menu 108 dp to the left of the button and 15 dp below it, converted
                // to pixels.
                mTopRightMenu.showAsDropDown(v, -DensityUtils.dip2px(getActivity(), 108), DensityUtils.dip2px(getActivity(), 15));//带偏移量
                break;
            case R.id.itv_self_setting:
                ActivityUtil.showActivity(getActivity(), SettingActivity.class);
                break;
            case R.id.itv_self_favourite:
                ActivityUtil.showActivity(getActivity(), CollectionListActivity.class);
                break;
            case R.id.itv_self_security:
                Bundle bundle = new Bundle();
                // Passes whActivity "2" to the password screen; what the value selects is decided
                // there.
                bundle.putString("whActivity", "2");
                ActivityUtil.showActivity(getActivity(), ModifyPwdActivity.class,bundle);
                break;
            case R.id.itv_self_trustedDevices:
                ActivityUtil.showActivity(getActivity(), TrustedDevicesActivity.class);
                break;
            case R.id.itv_self_dataRecovery:
                ActivityUtil.showActivity(getActivity(), DataReductionActivity.class);
                break;
            default:
                break;
        }

    }

    protected TopRightMenu.OnMenuItemClickListener topRightMenuItemClickListener = new TopRightMenu.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(int position, int menuItemId) {
            // Positions follow the entry order set in initWidget: 0 is create group, 1 is scan and
            // 2 is add contact.
            switch (position) {
                case 0:
                    ActivityUtil.showActivity(getActivity(), AddWorkGroupActivity.class);
                    break;
                case 1:
                    // Goes through the dispatcher so the camera permission is checked or requested
                    // before scanning.
                    SelfFragmentPermissionsDispatcher.scanQRCodeWithPermissionCheck(SelfFragment.this);
                    break;
                case 2:
                    Bundle bundle = new Bundle();
                    bundle.putInt("pickType", Constant.pickType.CONTACT_MODIFY_COLLECTION);
                    // The pick type is passed both in the bundle and as the third argument to
                    // showActivity.
                    ActivityUtil.showActivity(getActivity(), PickActivity.class, Constant.pickType.CONTACT_MODIFY_COLLECTION, bundle);
                    break;
            }
        }
    };

    /**
     * Reached only from the dispatcher, once the camera permission is held.
     */
    void scanQRCode() {
        ARouter.getInstance().build("/qrCode/scan").navigation();
    }
    /**
     * Reached when the camera permission is denied and the system will no longer show its prompt.
     */
    void cameraPermissionNeverAsk() {
        showNeverAskDialog("此功能需要获取相机权限，为了您能正常使用，请前往\"设置-应用-权限管理\"中开启相机权限");
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // delegate the permission handling to the dispatcher
        SelfFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Must be answered with a button, since taps outside it are ignored. The positive button opens
     * this app's details page in system settings, and the negative one only closes the dialog.
     */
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
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", baseActivity.getPackageName(), null);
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
                }).build().show();
    }
}
