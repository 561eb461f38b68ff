/*
 * Drives job 113 from start to finish. An ACTION_VIEW intent opens PickActivity directly; its
 * query carries URL-encoded JSON under data and a source app name under appName. The test searches
 * for a conversation, selects it and confirms the send. It then checks two things: the result
 * dialog, whose negative button reads 返回 followed by the appName value, and the newest message on
 * the backend.
 */
package com.eltevel.wechat.ui.pick;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.ui.home.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;

/** Job 113: content shared from another app through icwechat://share. */
public class PickJobsTest extends AppTestCase {

    @Test
    public void job113_sendContentSharedFromAnotherApp() throws Exception {
        login("zhangsan", "123456");
        String data = "{\"msgTitle\":\"周报\",\"msgContent\":\"本周工作总结\",\"msgLink\":\"http://oa.example/report/1\"}";
        // URLEncoder is needed because the JSON's quotes, braces, ampersand-free Chinese text and
        // the link's colon and slashes would otherwise be read as part of the icwechat query
        // string.
        Intent share = new Intent(Intent.ACTION_VIEW, Uri.parse("icwechat://share?data=" + URLEncoder.encode(data, "utf-8") + "&appName=OA"));
        PickActivity pick = Robolectric.buildActivity(PickActivity.class, share).setup().get();
        RecyclerView list = (RecyclerView) pick.findViewById(R.id.rcv_recentConversations);
        type(pick, R.id.et_pick_search, "项目"); // no recent chats yet after a fresh login: search one
        // The search answers asynchronously, so the test polls until the adapter holds exactly one
        // hit before tapping row 0.
        waitFor("the hit", () -> ((BaseQuickAdapter) list.getAdapter()).getData().size() == 1);
        clickItem(pick, R.id.rcv_recentConversations, 0);
        // The id is read right after the tap, before anything is sent, so the server check below
        // can match the message to this exact conversation.
        String conversationId = pick.getSelectedConversations().get(0).getId();
        click(pick, R.id.toolbar_right);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // The first dialog after the toolbar tap is the confirmation, so the test waits for a
        // MaterialDialog whose text is 已发送 to tell the result dialog apart from it.
        waitFor("the sent dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "已发送".contentEquals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText()));
        MaterialDialog sent = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("返回OA", sent.getActionButton(DialogAction.NEGATIVE).getText().toString());
        // Only the newest server message is inspected: it must belong to the chosen conversation
        // and have type "105", the type the shared content is stored with.
        waitFor("the message on the server", () -> {
            List<Map<String, Object>> all = Backend.messages();
            Map<String, Object> last = all.get(all.size() - 1);
            return conversationId.equals(String.valueOf(last.get("conversationId"))) && "105".equals(last.get("type"));
        });
        // The positive button on the result dialog stays in the app, and the next screen must be
        // HomeActivity.
        sent.getActionButton(DialogAction.POSITIVE).performClick();
        next(pick, HomeActivity.class);
    }
}
