package com.eltevel.wechat.ui.selfinfo;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.ui.home.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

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
}
