/*
 * Covers profile jobs 14 to 18, reached from the Me tab. openSelfInfo logs in, switches to the
 * fifth tab and opens the profile. editRow and submit work as a pair: one opens a row's edit
 * screen, the other saves it and hands the result back through returnTo so the profile shows the
 * new value. Each test compares three places: the backend row read by Backend.row(4, 10001), the
 * local record from SQLs.me(), and the text shown on screen.
 */
package com.eltevel.wechat.ui.selfinfo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.ui.ImagePicker.ui.ImageCropActivity;
import com.eltevel.wechat.ui.ImagePicker.ui.ImageGridActivity;
import com.eltevel.wechat.ui.home.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.List;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 14-18 of the survey: my profile, reached from the Me tab. */
public class SelfInfoJobsTest extends AppTestCase {

    /** Logs in as zhangsan and opens 我 -> avatar -> SelfInfoActivity. */
    static SelfInfoActivity openSelfInfo() {
        HomeActivity home = login("zhangsan", "123456");
        // Child index 4 is the fifth RadioButton of the tab group; checking it switches the home
        // screen to the tab holding the avatar.
        RadioGroup tabs = (RadioGroup) home.findViewById(R.id.rg_home_tabs);
        ((RadioButton) tabs.getChildAt(4)).setChecked(true);
        click(home, R.id.imageView_self_avatar);
        return next(home, SelfInfoActivity.class);
    }

    @Test
    public void job14_viewMyProfile() {
        SelfInfoActivity info = openSelfInfo();
        String shown = texts(info);
        // All expected values are searched in one joined text, so only their presence is checked,
        // not their order. The failure message carries the whole text for diagnosis.
        for (String s : new String[]{"张三", "主任", "13800000001", "6001", "办公室", "zhangsan@example.com", "男", "今天也要加油"})
            assertTrue(s + " in " + shown, shown.contains(s));
        // The big-avatar dialog is shown through posted work, so settle runs it before isShowing
        // is checked.
        click(info, R.id.iv_selfInfo_avatar);
        settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void job15_editMyPhoto() throws Exception {
        // Puts me.png in the gallery so the picker grid has a first item to tap later.
        galleryPictures("me.png");
        SelfInfoActivity info = openSelfInfo();
        click(info, R.id.ll_selfInfo_avatar);
        // The camera is refused for good: the screen asks to grant it in the system settings.
        clickItem(info, R.id.rcv_image_source, 1);
        // The permission callback is invoked directly with a denial for request code 16. The
        // dialog it raises must mention 相机权限 and send the user to the system settings.
        info.onRequestPermissionsResult(16, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString().contains("相机权限"));
        ShadowDialog.getLatestDialog().dismiss();
        // Row 2 of the image sources opens the gallery grid; row 1 was the camera.
        clickItem(info, R.id.rcv_image_source, 2);
        ImageGridActivity grid = next(info, ImageGridActivity.class);
        ((GridView) grid.findViewById(R.id.ip_gridview)).performItemClick(null, 0, 0);
        ImageCropActivity crop = next(grid, ImageCropActivity.class);
        click(crop, R.id.ip_btn_ok);
        // Results are handed back in reverse order of opening: the crop result goes to the grid
        // first, then the grid result goes to the profile.
        returnTo(grid, crop);
        returnTo(info, grid);
        // The upload is asynchronous; the wait ends once the local avatar URL no longer contains
        // avatar10001, the initial value.
        waitFor("the new avatar", () -> !SQLs.me().getAvatarUrl().contains("avatar10001"));
        String url = SQLs.me().getAvatarUrl();
        assertEquals(url, Backend.row(4, 10001).get("avatar"));
        assertEquals(url, info.findViewById(R.id.iv_selfInfo_avatar).getTag());
        // The new URL must sit under the backend base URL with /api/ swapped for /oss/, and must
        // be readable: read() returning at least 0 means one byte or more came back.
        assertTrue(url.startsWith(Backend.baseUrl().replace("/api/", "/oss/")) && new URL(url).openStream().read() >= 0);
    }

    /** Taps a row of the profile (0 name ... 9 signature) and returns the edit screen it opens. */
    static SelfInfoEditActivity editRow(SelfInfoActivity info, int row) {
        ((LinearLayout) info.findViewById(R.id.ll_selfInfo)).getChildAt(row).performClick();
        // The row index doubles as the child index inside ll_selfInfo, so a change in the
        // profile's row order changes which screen opens.
        return next(info, SelfInfoEditActivity.class);
    }

    /** Submits with 完成 and, once the screen closes, hands its result back to the profile. */
    static void submit(SelfInfoActivity info, SelfInfoEditActivity edit) {
        // Saving is asynchronous, so returnTo is called only after the edit screen reports
        // isFinishing; calling it earlier would hand back no result.
        click(edit, R.id.toolbar_right);
        waitFor("the edit to finish", edit::isFinishing);
        returnTo(info, edit);
    }

    @Test
    public void job16_editMyDetails() {
        SelfInfoActivity info = openSelfInfo();
        SelfInfoEditActivity edit = editRow(info, 7);
        // The address has no @, so saving must show the e-mail error toast and keep the screen
        // open.
        type(edit, R.id.et_self_info, "zhangsan.example.com");
        click(edit, R.id.toolbar_right);
        assertEquals("请输入正确的邮箱地址", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // Rows 3 work phone, 5 short number, 6 office, 7 e-mail, 9 signature, and the backend's columns for them.
        String[] values = {null, null, null, "010-66001234", null, "6009", "三楼301", "zs@example.com", null, "新的签名"};
        String[] columns = {null, null, null, "workNum", null, "shortNum", "office", "email", null, "signature"};
        for (int row = 3; row < values.length; row++) {
            if (values[row] == null) continue;
            edit = editRow(info, row);
            type(edit, R.id.et_self_info, values[row]);
            submit(info, edit);
        }
        // Only the toast of the last save is checked, because each later toast replaces the
        // earlier one.
        assertEquals("修改成功!", ShadowToast.getTextOfLatestToast());
        edit = editRow(info, 8);
        ((RadioButton) edit.findViewById(R.id.rb_self_info_female)).setChecked(true);
        submit(info, edit);
        Map<String, Object> held = Backend.row(4, 10001);
        for (int row = 3; row < values.length; row++) if (values[row] != null) assertEquals(values[row], held.get(columns[row]));
        assertEquals("2", held.get("gender"));
        Person me = SQLs.me();
        assertEquals("2", me.getSex());
        assertEquals("zs@example.com", me.getEmail());
        // texts joins the views with newlines, so this exact substring also proves the order of
        // the office, e-mail, gender and signature rows.
        assertTrue(texts(info).contains("三楼301\n邮箱\nzs@example.com\n性别\n女\n个性签名\n新的签名"));
    }

    @Test
    public void job17_requestNamePositionDepartmentChange() {
        SelfInfoActivity info = openSelfInfo();
        // An unchanged position is no request: the screen just closes.
        SelfInfoEditActivity edit = editRow(info, 2);
        click(edit, R.id.toolbar_right);
        assertTrue(edit.isFinishing());
        // Values are indexed by row: 0 name, 1 department, 2 position.
        String[] wanted = {"张叁", "技术部", "副主任"};
        for (int row = 0; row < wanted.length; row++) {
            edit = editRow(info, row);
            type(edit, R.id.et_self_info, wanted[row]);
            submit(info, edit);
            assertEquals("修改已提交，请等待审核。", ShadowToast.getTextOfLatestToast());
        }
        List<Map<String, Object>> matters = Backend.matters();
        // Three requests are filed here but five matters exist, so the list also holds other
        // entries. Index 0 is the position request, filed last, and index 2 is the name request,
        // filed first, so the list runs newest first.
        assertEquals(5, matters.size());
        assertEquals("修改职务", matters.get(0).get("title"));
        assertEquals("职务改成\"副主任\"", matters.get(0).get("content"));
        assertEquals("修改姓名", matters.get(2).get("title"));
        // The name stays 张三 both locally and on the backend, because the request only awaits
        // review.
        assertEquals("张三", SQLs.me().getName());
        assertEquals("张三", Backend.row(4, 10001).get("name"));
    }

    @Test
    public void job18_changeMyMobileNumber() {
        SelfInfoActivity info = openSelfInfo();
        SelfInfoEditActivity edit = editRow(info, 4);
        // Ten digits are one short of a mobile number, so the SMS button must refuse with a toast.
        type(edit, R.id.et_self_info_phone, "1390000000");
        click(edit, R.id.btn_self_info_getSmsCode);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.et_self_info_phone, "13900000009");
        click(edit, R.id.btn_self_info_getSmsCode);
        // The wait needs both a code recorded by the backend and the SMS button disabled, which
        // happens once the code has been requested.
        waitFor("the SMS code", () -> Backend.lastSmsCode("13900000009") != null && !edit.findViewById(R.id.btn_self_info_getSmsCode).isEnabled());
        type(edit, R.id.et_self_info_sms, Backend.lastSmsCode("13900000009"));
        click(edit, R.id.btn_self_info_confirm);
        waitFor("the change to finish", edit::isFinishing);
        assertEquals("修改成功!", ShadowToast.getTextOfLatestToast());
        returnTo(info, edit);
        // The new number must show up in three places: the backend's mobileNum, the local record
        // and the 手机 row on screen.
        assertEquals("13900000009", Backend.row(4, 10001).get("mobileNum"));
        assertEquals("13900000009", SQLs.me().getMobilePhone());
        assertTrue(texts(info).contains("手机\n13900000009"));
    }
}
