/*
 * Checks job 114. A known server message is deleted from the local database, and the data-recovery
 * screen is then driven twice. The first run uses an end time before the start: it must be refused
 * with a toast and restore nothing. The second run uses a valid range, after which the message is
 * back in the local database and conversation 303 is visible again. pickTime and all find the time
 * picker's wheel by walking the dialog's view tree.
 */
package com.eltevel.wechat.ui.reduction;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.ui.home.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 114: restore chat history from the server for a period. */
public class ReductionJobsTest extends AppTestCase {

    /** Opens the time picker of a field, turns the year wheel back by some years and confirms. */
    private static void pickTime(DataReductionActivity screen, int field, int yearsBack) {
        // The field tap opens the picker dialog, so it must come before getLatestDialog is read.
        click(screen, field);
        Dialog picker = ShadowDialog.getLatestDialog();
        List<View> views = new ArrayList<>();
        all(picker.getWindow().getDecorView(), views);
        // Only the first NumberPicker in depth-first order is changed; the loop breaks right after
        // it. Example: start at 1 year back and end at 2 years back puts the end before the start.
        for (View v : views) {
            if (v instanceof NumberPicker) {
                ((NumberPicker) v).setValue(((NumberPicker) v).getValue() - yearsBack);
                break;
            }
        }
        // Every TextView reading 确定 is clicked, not just the first one, so a second matching view
        // would also receive a click.
        for (View v : views) {
            if (v instanceof TextView && "确定".contentEquals(((TextView) v).getText())) v.performClick();
        }
    }

    /**
     * Collects the view and all its descendants in pre-order, with a parent before its children,
     * so the first NumberPicker found is the outermost one in layout order.
     */
    private static void all(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void job114_restoreChatHistoryForAPeriod() {
        HomeActivity home = login("zhangsan", "123456");
        // If no server message has this content, messageId stays null and the delete clause
        // compares against the text 'null'; if several match, the last one wins.
        String messageId = null;
        for (Map<String, Object> m : Backend.messages()) {
            if ("张主任，明天请假一天".equals(m.get("content"))) messageId = String.valueOf(m.get("messageId"));
        }
        // the phone lost this chat's history
        DBManager.getInstance().deleteByWhere(Message.class, "messageId='" + messageId + "'");
        click(home, R.id.itv_self_dataRecovery);
        DataReductionActivity screen = next(home, DataReductionActivity.class);

        pickTime(screen, R.id.itv_messageReduction_startTime, 1);
        pickTime(screen, R.id.itv_messageReduction_endTime, 2);
        click(screen, R.id.rtb_messageReduction_person);
        click(screen, R.id.btn_reduction);
        // The refusal must leave the local table untouched: the deleted message is still absent.
        assertEquals("结束时间必须大于开始时间，请重新选择！", ShadowToast.getTextOfLatestToast());
        assertNull(SQLs.findMessageByMessageId(messageId));

        // A yearsBack of 0 leaves the end year where the picker opens, which now lies after the
        // start picked one year back.
        pickTime(screen, R.id.itv_messageReduction_endTime, 0);
        click(screen, R.id.btn_reduction);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The restore runs asynchronously after the confirmation dialog, so the test polls for the
        // success toast before reading the database.
        waitFor("the restore", () -> "数据还原成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("张主任，明天请假一天", SQLs.findMessageByMessageId(messageId).getContent());
        // Restoring also marks conversation 303 as visible, stored as the string "1".
        assertEquals("1", SQLs.selectConversation("303").getIsVisible());
    }
}
