/*
 * Covers the home screen's message list. home() prepares Backend's history, logs in and waits for
 * a known conversation row. row() finds a clickable conversation row by its text. With these, the
 * tests open a chat, walk through the system notifications, and push live messages through
 * Backend. They then check that the list reorders, counts unread messages, sends a delivery
 * receipt and marks a mention of the user.
 */
package com.eltevel.wechat.ui.home;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.ui.conversation.chat.ChatActivity;
import com.eltevel.wechat.ui.systemconversation.SystemConversationActivity;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The home screen and its message tab (jobs 62, 91, live updates). */
public class HomeJobsTest extends AppTestCase {

    /** The clickable conversation row of a list that shows this text, or null. */
    public static View row(Activity screen, int listId, String text) {
        // Only attached children are scanned, so a row scrolled out of view is not found and the
        // method returns null.
        RecyclerView list = (RecyclerView) screen.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without a tv_msg_title view are skipped, because only conversation rows
            // have one.
            View v = list.getChildAt(i).findViewById(R.id.tv_msg_title);
            if (v != null && texts(list.getChildAt(i)).contains(text)) {
                while (!v.hasOnClickListeners()) v = (View) v.getParent();
                return v;
            }
        }
        return null;
    }

    /** Logs zhangsan in and waits for the conversations the stand-in held for him while he was away. */
    public static HomeActivity home() {
        try {
            // Backend.history throws a checked exception; wrapping it in an AssertionError lets
            // tests call home() without a throws clause.
            Backend.history();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        HomeActivity home = login("zhangsan", "123456");
        // Waiting for one specific row makes sure the list has loaded before any test reads it.
        waitFor("the conversations", () -> row(home, R.id.rcv_messages, "张主任，明天请假一天") != null);
        return home;
    }

    @Test
    public void job62_openChatFromMessageList() {
        HomeActivity home = home();
        String shown = texts(home);
        assertTrue(shown.contains("项目讨论组") && shown.contains("通讯录") && shown.contains("应用") && shown.contains("我"));
        row(home, R.id.rcv_messages, "项目讨论组").performClick();
        ChatActivity chat = next(home, ChatActivity.class);
        waitFor("the history", () -> texts(chat).contains("收到"));
    }

    @Test
    public void job91_readSystemNotifications() {
        HomeActivity home = home();
        waitFor("the system row", () -> row(home, R.id.rcv_messages, "系统消息") != null);
        row(home, R.id.rcv_messages, "系统消息").performClick();
        SystemConversationActivity systems = next(home, SystemConversationActivity.class);
        waitFor("the system conversations", () -> row(systems, R.id.rcv_system_messages, "系统通知") != null);
        row(systems, R.id.rcv_system_messages, "系统通知").performClick();
        ChatActivity chat = next(systems, ChatActivity.class);
        waitFor("the notice", () -> texts(chat).contains("系统将于今晚22点升级维护"));
    }

    @Test
    public void messagePushedWhileHomeShows_movesItsConversationUp() {
        HomeActivity home = home();
        // post returns a map whose messageId is then looked for in the delivery receipt in
        // Backend's log.
        Object id = Backend.post(10002, 300, "101", "下午的会改到四点").get("messageId");
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rcv_messages);
        waitFor("the new message on top", () -> texts(list.getChildAt(0)).contains("下午的会改到四点"));
        // After this one push, the top row's unread badge must read 2.
        assertEquals("2", ((TextView) list.getChildAt(0).findViewById(R.id.tv_msg_unread)).getText().toString());
        waitFor("the delivery receipt", () -> Backend.log().contains("receipt from 10001@im.example/examplecorpserver for message " + id));
    }

    @Test
    public void laterUnreadMentionOfMe_marksTheRow() {
        HomeActivity home = home();
        // Both posts go to the same conversation. Only the later one's mention lists 10001, the id
        // the receipt above comes from, so the marker must appear even after an earlier mention of
        // someone else.
        Backend.post(10003, 301, "106", "@李四 看下周报", mention("10002"));
        Backend.post(10003, 301, "106", "@张三 也看下", mention("10001"));
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rcv_messages);
        waitFor("the mention marked", () -> texts(list.getChildAt(0)).contains("[有人@我]"));
    }

    /**
     * Builds the extra attachment map for post; data carries the mentioned user ids as a string.
     */
    private static Map<String, Object> mention(String userIds) {
        Map<String, Object> a = new HashMap<>();
        a.put("type", "5");
        a.put("data", userIds);
        a.put("dataType", "101");
        return a;
    }
}
