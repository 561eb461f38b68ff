package com.eltevel.wechat.ui.selfinfo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.ui.ImagePicker.ui.ImageCropActivity;
import com.eltevel.wechat.ui.ImagePicker.ui.ImageGridActivity;
import com.eltevel.wechat.ui.home.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 14-18 of the survey: my profile, reached from the Me tab. */
public class SelfInfoJobsTest extends AppTestCase {

    /** Logs in as zhangsan and opens 我 -> avatar -> SelfInfoActivity. */
    static SelfInfoActivity openSelfInfo() {
        HomeActivity home = login("zhangsan", "123456");
        RadioGroup tabs = (RadioGroup) home.findViewById(R.id.rg_home_tabs);
        ((RadioButton) tabs.getChildAt(4)).setChecked(true);
        click(home, R.id.imageView_self_avatar);
        return next(home, SelfInfoActivity.class);
    }

    @Test
    public void job14_viewMyProfile() {
        SelfInfoActivity info = openSelfInfo();
        String shown = texts(info);
        for (String s : new String[]{"张三", "主任", "13800000001", "6001", "办公室", "zhangsan@example.com", "男", "今天也要加油"})
            assertTrue(s + " in " + shown, shown.contains(s));
        click(info, R.id.iv_selfInfo_avatar);
        settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void job15_editMyPhoto() throws Exception {
        galleryPictures("me.png");
        SelfInfoActivity info = openSelfInfo();
        click(info, R.id.ll_selfInfo_avatar);
        // The camera is refused for good: the screen asks to grant it in the system settings.
        clickItem(info, R.id.rcv_image_source, 1);
        info.onRequestPermissionsResult(16, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString().contains("相机权限"));
        ShadowDialog.getLatestDialog().dismiss();
        clickItem(info, R.id.rcv_image_source, 2);
        ImageGridActivity grid = next(info, ImageGridActivity.class);
        ((GridView) grid.findViewById(R.id.ip_gridview)).performItemClick(null, 0, 0);
        ImageCropActivity crop = next(grid, ImageCropActivity.class);
        click(crop, R.id.ip_btn_ok);
        returnTo(grid, crop);
        returnTo(info, grid);
        waitFor("the new avatar", () -> !SQLs.me().getAvatarUrl().contains("avatar10001"));
        String url = SQLs.me().getAvatarUrl();
        assertEquals(url, Backend.row(4, 10001).get("avatar"));
        assertEquals(url, info.findViewById(R.id.iv_selfInfo_avatar).getTag());
        assertTrue(url.startsWith(Backend.baseUrl().replace("/api/", "/oss/")) && new URL(url).openStream().read() >= 0);
    }
}
