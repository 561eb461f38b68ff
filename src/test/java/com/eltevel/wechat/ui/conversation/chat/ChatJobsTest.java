/*
 * Drives the chat screen end to end under Robolectric against the Backend test server. Each test
 * opens a conversation through the home screen's message list and acts on the real views, menus
 * and dialogs. It then waits until the outcome shows up in one of several places: the server's
 * stored messages, pushes or log, the local Message table, a toast, the clipboard or a started
 * intent. The helpers here are shared by the tests and rely on HomeJobsTest for login and the home
 * screen. They also rely on the seeded data, such as conversation 303 already holding the history
 * line that chat waits for.
 */
package com.eltevel.wechat.ui.conversation.chat;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.MyApp;
import com.eltevel.wechat.service.DemoIntentService;
import com.igexin.sdk.GTIntentService;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.ui.conversation.member.GroupMemberActivity;
import com.eltevel.wechat.ui.home.HomeActivity;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.widget.ChatInputBox.EmojiFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import backend.Backend;

import static com.eltevel.wechat.ui.home.HomeJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading, sending and receiving in the chat screen (jobs 63-67, 76-80, 86-91). */
public class ChatJobsTest extends AppTestCase {

    /** zhangsan opens his chat with 王五 (conversation 303) from the message tab. */
    static ChatActivity chat() {
        // Login and the home screen come from the home tests; the conversation row is found by its
        // title text in the message list.
        HomeActivity home = com.eltevel.wechat.ui.home.HomeJobsTest.home();
        row(home, R.id.rcv_messages, "王五").performClick();
        // next returns the activity that the click started, so the click has to happen first.
        ChatActivity chat = next(home, ChatActivity.class);
        // Waiting for a known line of the seeded history means later bubble lookups search a
        // loaded list rather than an empty one.
        waitFor("the history", () -> bubble(chat, "张主任，明天请假一天") != null);
        return chat;
    }

    /** zhangsan's chat 项目讨论组, opened from the message tab. */
    static ChatActivity groupChat() {
        HomeActivity home = com.eltevel.wechat.ui.home.HomeJobsTest.home();
        row(home, R.id.rcv_messages, "项目讨论组").performClick();
        // Unlike chat, this waits for no history, so callers that need messages on screen must
        // wait for them themselves.
        return next(home, ChatActivity.class);
    }

    /** The text bubble that shows this text, or null. */
    static TextView bubble(ChatActivity chat, String text) {
        View row = item(chat, text);
        // Null is passed through when no row matches, which lets callers wait for a bubble to
        // appear or to vanish.
        return row == null ? null : (TextView) row.findViewById(R.id.tv_message);
    }

    /** The list row of the text bubble that shows this text, or null. */
    static View item(ChatActivity chat, String text) {
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.rv_chat_messages);
        // Only the children the RecyclerView currently has attached are scanned, so a message that
        // is not laid out is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a text bubble, such as pictures, give null here and are skipped.
            TextView v = (TextView) list.getChildAt(i).findViewById(R.id.tv_message);
            // Matching is by substring, and the first attached row wins; e.g. searching
            // "13800138000" finds the bubble whose text also holds a mail address and a web link.
            if (v != null && v.getText().toString().contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** Long-presses a bubble and picks an item of its menu. */
    static void operate(ChatActivity chat, String text, String item) {
        // Throws NullPointerException when the bubble is not on screen; the long press is what
        // shows the menu dialog read next.
        bubble(chat, text).performLongClick();
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The item is chosen by the position of its label in the menu, calling the dialog's list
        // callback directly instead of clicking a list row.
        menu.onItemSelected(menu, new View(chat), menu.getItems().indexOf(item), item, false);
        settle();
    }

    /**
     * Scans every message the server holds and returns the first whose content equals the text
     * exactly, or null when none does.
     */
    static Map<String, Object> stored(String content) {
        for (Map<String, Object> m : Backend.messages()) if (content.equals(m.get("content"))) return m;
        return null;
    }

    static Message local(String content) {
        // Looks the content up in the local Message table and returns the first matching row, or
        // null when the list is empty.
        List<Message> l = DBManager.getInstance().findAllByWhere(Message.class, "content='" + content + "'");
        return l.isEmpty() ? null : l.get(0);
    }

    static void send(ChatActivity chat, String text) {
        type(chat, R.id.inputBox_et_message, text);
        click(chat, R.id.inputBox_btn_send);
        // Sending counts as done only when all three hold: a local row exists, its state is "1",
        // and the server has stored the text; the null check on the row comes before its state is
        // read.
        waitFor("the message sent", () -> local(text) != null && "1".equals(local(text).getState()) && stored(text) != null);
    }

    @Test
    public void job63_readChat() {
        ChatActivity chat = chat();
        // Just opening the chat must push a type "202" message to user 10003.
        waitFor("the read receipt (202) to 王五", () -> Backend.pushed(10003).stream().anyMatch(m -> "202".equals(m.get("type"))));
        // A second activity is built from the same intent so it can be paused and stopped without
        // touching the first.
        ActivityController<ChatActivity> leaving = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup();
        type(leaving.get(), R.id.inputBox_et_message, "明天见");
        // Pausing and stopping is what stores the text left in the box as a draft.
        leaving.pause().stop();
        // The draft is cached under the conversation id followed by "_draftMsg"; for conversation
        // 303 that key is "303_draftMsg".
        assertEquals("明天见", Cache.getConstant(chat, "303_draftMsg"));
        // A fresh activity for the same conversation must refill the box from that draft.
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup().get();
        assertEquals("明天见", ((TextView) again.findViewById(R.id.inputBox_et_message)).getText().toString());
    }

    @Test
    public void job64_sendText() {
        ChatActivity chat = chat();
        send(chat, "好的，批准了");
        // String.valueOf lets the check pass whether the server stored the id as a number or as a
        // string.
        assertEquals("303", String.valueOf(stored("好的，批准了").get("conversationId")));
    }

    /** The first page of a sticker pack in the open face panel. */
    static GridView stickers(ChatActivity chat, String pack) {
        // Searches the activity's fragments for the EmojiFragment whose "emojiPack" argument
        // equals the pack name; null when the face panel is not open.
        for (Fragment f : chat.getSupportFragmentManager().getFragments())
            if (f instanceof EmojiFragment && pack.equals(f.getArguments().getString("emojiPack")))
                return (GridView) ((ViewPager) f.getView().findViewById(R.id.vp_emoji)).getChildAt(0);
        return null;
    }

    @Test
    public void job65_mentionAMember() {
        ChatActivity chat = groupChat();
        EditText box = (EditText) chat.findViewById(R.id.inputBox_et_message);
        // The text is set first and the "@" is inserted after it at the cursor, so the box sees an
        // "@" typed after existing text.
        box.setText("请");
        box.setSelection(1);
        box.getText().insert(1, "@");
        // Typing the "@" must start the member picker.
        GroupMemberActivity members = next(chat, GroupMemberActivity.class);
        RecyclerView list = (RecyclerView) members.findViewById(R.id.rcv_group_members);
        waitFor("the members", () -> texts(list).contains("李四"));
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains("李四")) list.getChildAt(i).performClick();
        returnTo(chat, members);
        // Idling one second lets delayed work finish inserting the mention into the box.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The picked name follows the "@" and ends with a backspace character, and the sent
        // content keeps that character.
        assertEquals("请@李四\b", box.getText().toString());
        click(chat, R.id.inputBox_btn_send);
        waitFor("the mention sent", () -> stored("请@李四\b") != null);
        // The stored attachments must carry the mentioned member's id, 10002.
        assertTrue(String.valueOf(stored("请@李四\b").get("attachments")).contains("10002"));
    }

    @Test
    public void typingBeforeATrailingAtOpensNoPicker() {
        ChatActivity chat = groupChat();
        EditText box = (EditText) chat.findViewById(R.id.inputBox_et_message);
        box.setText("请@");
        // Setting text that ends in "@" may itself start an activity, so the next started activity
        // is consumed to clear it before the real check.
        shadowOf(chat).getNextStartedActivity();
        box.setSelection(1);
        // Inserting a character in front of a trailing "@" must not count as typing an "@".
        box.getText().insert(1, "好");
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    @Test
    public void job66_sendSticker() {
        ChatActivity chat = chat();
        click(chat, R.id.inputBox_btn_face);
        // Idling lets the face panel and its tabs lay out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The tab strip must list the three packs in this order.
        assertEquals("\n默认\n自定义\n办公", texts(chat.findViewById(R.id.inputBox_tabs)));
        GridView grid = stickers(chat, "办公");
        // getView builds a fresh cell for position 0 rather than using an attached child; clicking
        // its icon sends that sticker.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_emoji_icon).performClick();
        // The sticker is recognised by its image file name inside the server's stored attachments.
        waitFor("the sticker sent", () -> Backend.messages().stream().anyMatch(m -> String.valueOf(m.get("attachments")).contains("emoji_smile.png")));
    }

    @Test
    public void job67_addAndDeleteMySticker() {
        ChatActivity chat = chat();
        Map<String, Object> photo = new java.util.HashMap<>();
        photo.put("type", "2");
        photo.put("url", Backend.baseUrl() + "/oss/static/photo1.png");
        // User 10003 posts a picture into conversation 303 so there is an image to add as a
        // sticker.
        Backend.post(10003, 303, "103", "[图片]", photo);
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.rv_chat_messages);
        // The newly arrived picture is expected as the last attached row of the list.
        waitFor("the picture", () -> list.getChildAt(list.getChildCount() - 1).findViewById(R.id.iv_picture) != null);
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.iv_picture).performLongClick();
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        menu.onItemSelected(menu, new View(chat), menu.getItems().indexOf("添加到表情"), "添加到表情", false);
        // The "已添加" toast marks the add as finished.
        waitFor("the sticker added", () -> "已添加".equals(ShadowToast.getTextOfLatestToast()));
        click(chat, R.id.inputBox_btn_face);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The added picture is expected in the custom pack.
        GridView grid = stickers(chat, "自定义");
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_emoji_icon).performClick();
        // The cell at position 0 is clicked, then the delete mark of the cell at position 1, and
        // the confirmation dialog that follows is accepted.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.iv_emoji_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the sticker deleted", () -> "已删除".equals(ShadowToast.getTextOfLatestToast()));
        // The server must keep a custom row that is flagged as deleted, rather than lose the row.
        assertTrue(Backend.rows(12).stream().anyMatch(r -> "1".equals(r.get("isCustom")) && "1".equals(r.get("deleted"))));
    }

    @Test
    public void job76_copyText() {
        ChatActivity chat = chat();
        operate(chat, "张主任，明天请假一天", "复制");
        assertEquals("已经复制到剪贴板", ShadowToast.getTextOfLatestToast());
        ClipboardManager cb = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first item of the primary clip must hold the full message text.
        assertEquals("张主任，明天请假一天", cb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void job77_forwardToOtherChats() {
        ChatActivity chat = chat();
        operate(chat, "张主任，明天请假一天", "转发");
        PickActivity pick = next(chat, PickActivity.class);
        RecyclerView recent = (RecyclerView) pick.findViewById(R.id.rcv_recentConversations);
        // The recent chats fill in after the picker opens, so they are awaited before searching.
        waitFor("the recent chats", () -> texts(recent).contains("项目讨论组"));
        for (int i = 0; i < recent.getChildCount(); i++)
            if (texts(recent.getChildAt(i)).contains("项目讨论组")) recent.getChildAt(i).performClick();
        // The toolbar's right button confirms the choice and shows a confirmation dialog, whose
        // positive button is pressed next.
        click(pick, R.id.toolbar_right);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        returnTo(chat, pick);
        waitFor("the relay", () -> "已转发".equals(ShadowToast.getTextOfLatestToast()));
        // The relayed copy must be stored in conversation 301, the group chat picked above.
        assertTrue(Backend.messages().stream().anyMatch(m -> "张主任，明天请假一天".equals(m.get("content")) && "301".equals(String.valueOf(m.get("conversationId")))));
    }

    @Test
    public void job78_recallMyMessage() {
        ChatActivity chat = chat();
        // The message has to be stored and shown before it can be recalled.
        send(chat, "发错了");
        operate(chat, "发错了", "撤回");
        waitFor("the recall bubble", () -> texts(chat).contains("您撤回了一条消息"));
        // A recall pushes a type "201" message to user 10003.
        assertTrue(Backend.pushed(10003).stream().anyMatch(m -> "201".equals(m.get("type"))));
    }

    @Test
    public void job79_deleteOnThisPhone() {
        ChatActivity chat = chat();
        operate(chat, "张主任，明天请假一天", "删除");
        waitFor("the bubble gone", () -> bubble(chat, "张主任，明天请假一天") == null);
        // Deleting on this phone removes the local row as well as the bubble.
        assertNull(local("张主任，明天请假一天"));
    }

    @Test
    public void job80_favouriteMessage() {
        ChatActivity chat = chat();
        operate(chat, "张主任，明天请假一天", "收藏");
        // String.valueOf on the whole row matches the text in any of its fields.
        waitFor("the favourite stored", () -> Backend.rows(11).stream().anyMatch(r -> String.valueOf(r).contains("张主任，明天请假一天")));
    }

    @Test
    public void job86_actOnLinks() {
        ChatActivity chat = chat();
        // A single message holds a phone number, a mail address and a web link, and the bubble
        // must turn them into exactly three clickable spans.
        Backend.post(10003, 303, "101", "电话 13800138000 邮件 wang@example.com 网页 https://www.example.com/a");
        waitFor("the bubble with links", () -> bubble(chat, "13800138000") != null);
        Spanned text = (Spanned) bubble(chat, "13800138000").getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(3, links.length);
        // Both permissions are granted up front so the phone link is not held up by a permission
        // request.
        shadowOf(MyApp.instance).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (ClickableSpan link : links) link.onClick(bubble(chat, "13800138000"));
        settle();
        // The started activities are read in this order, the web page first and then mail; the
        // phone link shows a list dialog instead of starting an activity.
        Intent web = shadowOf(chat).getNextStartedActivity(), mail = shadowOf(chat).getNextStartedActivity();
        assertEquals("https://www.example.com/a", web.getStringExtra("rootUrl"));
        assertEquals("mailto:wang@example.com", mail.getDataString());
        ListView items = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicking the first item of that dialog starts the dial intent.
        items.performItemClick(items, 0, 0);
        assertEquals("tel:13800138000", shadowOf(chat).getNextStartedActivity().getData().toString());
    }

    @Test
    public void job87_resendFailedMessage() {
        ChatActivity chat = chat();
        // Only the next post fails, so the later resend can succeed.
        Backend.failNextPost();
        type(chat, R.id.inputBox_et_message, "晚点再说");
        click(chat, R.id.inputBox_btn_send);
        // State "3" is what the local row shows after the failed post; the row must also be on
        // screen so that its state view can be tapped.
        waitFor("the failure shown", () -> local("晚点再说") != null && "3".equals(local("晚点再说").getState()) && item(chat, "晚点再说") != null);
        item(chat, "晚点再说").findViewById(R.id.tv_message_state).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // After confirming, the same local row must move to state "1" and the server must hold the
        // text.
        waitFor("the message resent", () -> "1".equals(local("晚点再说").getState()) && stored("晚点再说") != null);
    }

    @Test
    public void job88_receiveInRealTime() {
        ChatActivity chat = chat();
        // The post returns the stored message, and its messageId is the id named in the expected
        // receipt line.
        Object id = Backend.post(10003, 303, "101", "我到公司了").get("messageId");
        waitFor("the new bubble", () -> bubble(chat, "我到公司了") != null);
        waitFor("the delivery receipt", () -> Backend.log().contains("receipt from 10001@im.example/examplecorpserver for message " + id));
    }

    @Test
    public void job89_notifiedInTheBackground() {
        com.eltevel.wechat.ui.home.HomeJobsTest.home();
        // Trimming memory with the UI hidden moves the app into the background; the push token
        // registration is awaited before any push is sent.
        MyApp.instance.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        waitFor("the push token registered", () -> Backend.log().contains("POST /api/registPushToken -> 20000"));
        // The push payload is a JSON object passed as bytes in the push SDK's payload extra.
        Intent push = new Intent(MyApp.instance, DemoIntentService.class).putExtra(GTIntentService.EXTRA_PAYLOAD,
                "{\"type\":\"conversation\",\"targetId\":\"10003\",\"title\":\"王五\",\"content\":\"在吗\"}".getBytes());
        // The notification is checked right after the service handles this one command.
        Robolectric.buildService(DemoIntentService.class, push).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) MyApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("在吗", shadowOf(n).getContentText());
        // Tapping the notification must open the chat for the conversation that matches the
        // sender, 303.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("303", open.getStringExtra("conversationId"));
    }

    @Test
    public void job90_silentDataSync() {
        com.eltevel.wechat.ui.home.HomeJobsTest.home();
        // Counts the incremental-update requests made so far, so the later wait needs a new
        // request rather than any.
        long before = Backend.log().stream().filter(l -> l.startsWith("GET /api/getIncrementalUpdates")).count();
        // A full update of "4" for user 10001 must trigger a further incremental request.
        Backend.fullUpdate(10001, "4");
        waitFor("the people synced again", () -> Backend.log().stream().filter(l -> l.startsWith("GET /api/getIncrementalUpdates")).count() > before);
    }
}
