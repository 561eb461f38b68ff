/*
 * Exercises the past-groups screen reached from the home screen's data-recovery entry. pastGroups
 * logs in and waits for the archived group's row. The tests then search the list and delete the
 * row, open the group's message archive, and, through the info screen, search its messages and
 * open its pictures and files. Every test starts from pastGroups, so each relies on the seed
 * holding one past group whose name matches 往期 but not 技术.
 */
package com.eltevel.wechat.ui.historyworkgroup;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.ui.conversation.netdiskfile.NetDiskFileActivity;
import com.eltevel.wechat.ui.home.HomeActivity;
import com.eltevel.wechat.ui.reduction.DataReductionActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 115-117: past groups (zhangsan left 往期项目组 in the seed). */
public class HistoryWorkGroupJobsTest extends AppTestCase {

    /**
     * Returns once the group name is on screen, so the list's rows can be used directly.
     */
    private DataReductionActivity pastGroups() {
        HomeActivity home = login("zhangsan", "123456");
        click(home, R.id.itv_self_dataRecovery);
        DataReductionActivity screen = next(home, DataReductionActivity.class);
        waitFor("the past groups", () -> texts(screen).contains("往期项目组"));
        return screen;
    }


    @Test
    public void job115_browseSearchDeletePastGroups() {
        DataReductionActivity screen = pastGroups();
        SearchView search = (SearchView) screen.findViewById(R.id.searchView);
        // Passing false only filters and submits nothing; a query that does not match must hide
        // the row, which proves the filter is applied.
        search.setQuery("技术", false);
        waitFor("no hit", () -> !texts(screen).contains("往期项目组"));
        search.setQuery("往期", false);
        waitFor("the hit", () -> texts(screen).contains("往期项目组"));
        ((RecyclerView) screen.findViewById(R.id.rcv_history_workGroups)).getChildAt(0).performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the row removed", () -> !texts(screen).contains("往期项目组"));
        assertTrue(Backend.log().toString().contains("/api/delHistoryWorkgroup -> 20000"));
    }

    @Test
    public void job116_readAPastGroupsMessages() {
        DataReductionActivity screen = pastGroups();
        clickItem(screen, R.id.rcv_history_workGroups, 0);
        HistoryWorkGroupConversationActivity chat = next(screen, HistoryWorkGroupConversationActivity.class);
        waitFor("the archive", () -> texts(chat).contains("辛苦大家了"));
        String shown = texts(chat);
        // Expects the closing notice to be rendered above the reply, so messages are shown oldest
        // first.
        assertTrue(shown, shown.indexOf("项目已结项，资料已归档") < shown.indexOf("辛苦大家了"));
        // The adapter count covers every archived message, including any not attached on screen:
        // three in the seed.
        assertEquals(3, ((RecyclerView) chat.findViewById(R.id.rv_history_workGroup_messages)).getAdapter().getItemCount());
    }

    @Test
    public void job117_searchAPastGroupsMessagesPicturesFiles() {
        DataReductionActivity screen = pastGroups();
        clickItem(screen, R.id.rcv_history_workGroups, 0);
        HistoryWorkGroupConversationActivity chat = next(screen, HistoryWorkGroupConversationActivity.class);
        waitFor("the archive", () -> texts(chat).contains("辛苦大家了"));
        // The info screen opened here is kept as the launch point for all three searches below.
        click(chat, R.id.toolbar_right);
        HistoryWorkGroupConversationInfoActivity info = next(chat, HistoryWorkGroupConversationInfoActivity.class);

        click(info, R.id.it_history_workGroup_conversation_info_chatContent);
        SearchHistoryWorkGroupMessageContentActivity search = next(info, SearchHistoryWorkGroupMessageContentActivity.class);
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("归档", false);
        waitFor("the hit", () -> texts(search).contains("项目已结项，资料已归档"));
        assertFalse(texts(search).contains("辛苦大家了"));
        clickItem(search, R.id.rcv_search_resultItems, 0);
        // The hit opens a separate conversation screen that must show the notice but not the later
        // reply.
        HistoryWorkGroupConversationActivity hit = next(search, HistoryWorkGroupConversationActivity.class);
        waitFor("the hit in the archive", () -> texts(hit).contains("项目已结项，资料已归档"));
        assertFalse(texts(hit).contains("辛苦大家了"));

        // Clicks go back to the info screen while others were started from it; Robolectric still
        // delivers clicks to that screen's views.
        click(info, R.id.it_history_workGroup_conversation_info_chatFile);
        HistoryWorkGroupChatFileActivity pictures = next(info, HistoryWorkGroupChatFileActivity.class);
        RecyclerView grid = (RecyclerView) pictures.findViewById(R.id.rcv_historyWorkGroup_chatFile);
        // Pictures load asynchronously, so the test waits on the adapter's data, which must hold
        // exactly one picture, rather than on attached children.
        waitFor("the pictures", () -> ((HistoryWorkGroupChatFileAdapter) grid.getAdapter()).getData().size() == 1);

        click(info, R.id.it_history_workGroup_conversation_info_file);
        NetDiskFileActivity files = next(info, NetDiskFileActivity.class);
        // The files screen gets the archived conversation's id through the conversationId extra.
        assertEquals("304", files.getIntent().getExtras().getString("conversationId"));
    }
}
