/*
 * Job 11. The test opens the trusted-devices screen and waits until this phone, listed as
 * robolectric, appears with the add button hidden. It switches the phone's trust off, then opens
 * the swipe delete twice, first cancelling and then confirming. Finally it adds the phone back.
 * Each step is checked against Backend.trustedDevices("zhangsan").
 */
package com.eltevel.wechat.ui.trustedDevice;

import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.ui.home.HomeActivity;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import backend.Backend;

import static org.junit.Assert.assertEquals;

/** Job 11 of the survey: trusted devices (switch, swipe delete, trust this phone). */
public class TrustedDevicesJobsTest extends AppTestCase {

    @Test
    public void job11_trustedDevices() {
        HomeActivity home = login("zhangsan", "123456");
        click(home, R.id.itv_self_trustedDevices);
        TrustedDevicesActivity screen = next(home, TrustedDevicesActivity.class);
        SwipeMenuRecyclerView list = (SwipeMenuRecyclerView) screen.findViewById(R.id.rcv_trusted_devices);
        View add = screen.findViewById(R.id.btn_device_add);
        // The add button is hidden while the list holds this phone, so both conditions together
        // show the list has loaded.
        waitFor("this phone listed", () -> texts(screen).contains("robolectric") && !add.isShown());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rtb_device_open).performClick();
        // Tapping the row's switch must reach the backend as isOpen "0" on the first device.
        waitFor("trust switched off", () -> "0".equals(Backend.trustedDevices("zhangsan").get(0).get("isOpen")));

        // Cancelling first must keep one device; confirming second must leave none.
        for (DialogAction answer : new DialogAction[]{DialogAction.NEGATIVE, DialogAction.POSITIVE}) {
            // The right menu opens through an animated scroll. Idling the main looper for one
            // second runs the animation, and computeScroll lets the row apply the final scroll
            // position before the first button in swipe_right is tapped.
            list.smoothOpenRightMenu(0, 0);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            View row = list.findViewHolderForAdapterPosition(0).itemView;
            row.computeScroll();
            ((ViewGroup) row.findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_right)).getChildAt(0).performClick();
            MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("是否删除可信任设备？", confirm.getContentView().getText().toString());
            confirm.getActionButton(answer).performClick();
            // settle runs the delete request's posted work before the backend count is read.
            settle();
            assertEquals(answer == DialogAction.NEGATIVE ? 1 : 0, Backend.trustedDevices("zhangsan").size());
        }
        // With no device left, the add button comes back.
        waitFor("the add button", add::isShown);

        add.performClick();
        waitFor("this phone trusted again", () -> !add.isShown() && texts(screen).contains("robolectric"));
        // Re-adding records this phone under the deviceToken ANDROIDunknown.
        assertEquals("ANDROIDunknown", Backend.trustedDevices("zhangsan").get(0).get("deviceToken"));
    }
}
