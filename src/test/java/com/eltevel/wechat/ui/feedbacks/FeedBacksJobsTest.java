/*
 * Drives the settings feedback flow through AppTestCase helpers. openFeedBacks goes from the
 * settings screen to the ticket list and waits until a seeded ticket title is shown. One test
 * reads the listed tickets and opens a ticket picture. The other submits a new ticket field by
 * field and checks the toasts, what Backend recorded and the refreshed list. Both tests rely on
 * the seed holding the ticket that openFeedBacks waits for.
 */
package com.eltevel.wechat.ui.feedbacks;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.GridView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.ui.ImagePicker.ui.ImageGridActivity;
import com.eltevel.wechat.ui.SettingActivity;
import com.eltevel.wechat.ui.SettingJobsTest;
import com.eltevel.wechat.ui.addfeedback.AddFeedBackActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 25-26 of the survey: 设置 -> 问题反馈. */
public class FeedBacksJobsTest extends AppTestCase {

    /**
     * Returns only once the list text contains the seeded title, so callers can read rows at once
     * without waiting again.
     */
    static FeedBacksActivity openFeedBacks() {
        SettingActivity settings = SettingJobsTest.openSettings();
        click(settings, R.id.it_setting_feedback);
        FeedBacksActivity feedBacks = next(settings, FeedBacksActivity.class);
        waitFor("my tickets", () -> texts(feedBacks).contains("希望支持夜间模式"));
        return feedBacks;
    }

    @Test
    public void job25_myFeedbackTickets() {
        FeedBacksActivity feedBacks = openFeedBacks();
        String shown = texts(feedBacks);
        // The newline-joined expectation requires the title, status, type and description to
        // appear as consecutive texts in that order, not merely somewhere on screen.
        assertTrue(shown, shown.contains("消息提醒没有声音\n处理完毕\n问题反馈\n锁屏后收不到提示音"));
        assertTrue(shown, shown.contains("希望支持夜间模式\n未处理\n功能建议"));
        // A ticket's picture opens big.
        RecyclerView list = (RecyclerView) feedBacks.findViewById(R.id.rv_feedBacks);
        ((ViewGroup) list.getChildAt(0).findViewById(R.id.layout_feedBacks_images)).getChildAt(0).performClick();
        // Clicking the first picture of the first row must leave a dialog showing, which is the
        // most recent dialog created in this test.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void job26_submitFeedbackWithTypeAndPictures() throws Exception {
        // Two gallery pictures are set up before any screen opens, so the picker grid below has
        // positions 0 and 1 to select.
        galleryPictures("a.png", "b.png");
        FeedBacksActivity feedBacks = openFeedBacks();
        click(feedBacks, R.id.btn_feedBacks_add);
        AddFeedBackActivity add = next(feedBacks, AddFeedBackActivity.class);
        // Submitting with nothing filled in exposes the order of the checks: the title is checked
        // before the type, so each toast appears only after the field before it is filled.
        click(add, R.id.btn_feedback_submit);
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        type(add, R.id.et_feedback_title, "语音听不清");
        click(add, R.id.btn_feedback_submit);
        assertEquals("请选择问题反馈类型", ShadowToast.getTextOfLatestToast());
        click(add, R.id.tv_feedback_type);
        // The type list arrives asynchronously, so the test waits until the latest dialog is a
        // MaterialDialog with items before it picks item 0.
        waitFor("the feedback types", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems() != null);
        clickItem(((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView(), 0);
        clickItem(add, R.id.rv_feedback_images, 0);
        ImageGridActivity grid = next(add, ImageGridActivity.class);
        ((GridView) grid.findViewById(R.id.ip_gridview)).performItemClick(null, 0, 0);
        ((GridView) grid.findViewById(R.id.ip_gridview)).performItemClick(null, 1, 1);
        click(grid, R.id.ip_btn_ok);
        // The picker is finished here, and control goes back to the add screen before the
        // description is typed.
        returnTo(add, grid);
        type(add, R.id.et_feedback_content, "听筒模式下声音太小");
        click(add, R.id.btn_feedback_submit);
        waitFor("the feedback to be sent", add::isFinishing);
        assertEquals("感谢您的反馈!", ShadowToast.getTextOfLatestToast());
        // The first recorded submission is checked field by field. imgUrls is one comma-joined
        // string, so the two picked pictures must give two parts.
        Map<String, Object> sent = Backend.matters().get(0);
        assertEquals("语音听不清", sent.get("title"));
        assertEquals("问题反馈", sent.get("matterType"));
        assertEquals(2, sent.get("imgUrls").toString().split(",").length);
        returnTo(feedBacks, add);
        // The list must refresh after returning and show the new ticket as unprocessed, with its
        // type and description.
        waitFor("the new ticket in the list", () -> texts(feedBacks).contains("语音听不清\n未处理\n问题反馈\n听筒模式下声音太小"));
    }
}
