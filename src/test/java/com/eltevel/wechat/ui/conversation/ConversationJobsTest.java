package com.eltevel.wechat.ui.conversation;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.ui.conversation.chat.ChatActivity;
import com.eltevel.wechat.ui.conversation.info.ConversationInfoActivity;
import com.eltevel.wechat.ui.home.HomeActivity;

import org.junit.Test;

import backend.Backend;

import static org.junit.Assert.assertTrue;

/** Jobs 41-61 of the survey: groups and a chat's settings. */
public class ConversationJobsTest extends AppTestCase {

    /** Logs in as zhangsan, opens the chat titled {@code title} from the message tab and its details screen. */
    private static ConversationInfoActivity info(String title, long conversationId) {
        HomeActivity home = login("zhangsan", "123456");
        Backend.say(10003, conversationId, "在吗");
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rcv_messages);
        waitFor("the chat list", () -> row(list, title) != null);
        clickable(row(list, title)).performClick();
        ChatActivity chat = next(home, ChatActivity.class);
        click(chat, R.id.toolbar_right);
        return next(chat, ConversationInfoActivity.class);
    }

    /** The row of a list that shows {@code text}, or null. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        return null;
    }

    /** The outermost view of a row that listens to clicks. */
    static View clickable(View v) {
        if (v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = clickable(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void job44_chatDetails() {
        ConversationInfoActivity info = info("项目讨论组", 301);
        String shown = texts(info);
        System.out.println(shown);
        assertTrue(shown, shown.contains("聊天信息(3)"));
    }
}
