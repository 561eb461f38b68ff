/*
 * Tests the favourites list. openFavourites stores two favourites on the backend through the API,
 * syncs them into the local database, then opens the list from the fifth home tab and waits until
 * both cards are shown. Every test starts from that state. card finds a card's adapter position by
 * type, swipe opens a row's side menu and taps one item, and picked builds the result the
 * conversation picker would return.
 */
package com.eltevel.wechat.ui.collection;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.eltevel.data.remote.request.Api;
import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.ui.home.HomeActivity;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.ui.webview.WebViewActivity;
import com.eltevel.wechat.updater.DataUpdater;
import com.eltevel.wechat.widget.NoUnderLineClickSpan;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuLayout;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 92-94 of the survey: my favourites. */
public class CollectionJobsTest extends AppTestCase {

    /**
     * The page favourited through the API; the web view must be opened with exactly this URL.
     */
    static final String PAGE = "http://127.0.0.1/oss/static/notice.html";

    /** zhangsan has favourited the group's picture (in the chat) and a page (from its menu); Me -> 我的收藏. */
    static CollectionListActivity openFavourites() {
        HomeActivity home = login("zhangsan", "123456");
        String picture = null;
        // The first backend message of type "103" supplies the picture's id; the null check keeps
        // the first match, and picture stays null if there is none.
        for (Map<String, Object> m : Backend.messages())
            if (picture == null && "103".equals(m.get("type"))) picture = "" + m.get("messageId");
        // A one-slot array lets the lambdas count replies: the two adds bring it to 2 and the sync
        // to 3, and each wait checks the exact count, so the sync starts only after both
        // favourites are stored.
        final int[] done = new int[1];
        Api.addCollections(home, picture, null, "103").subscribe(r -> done[0]++);
        Api.addCollections(home, "10001", PAGE, "100").subscribe(r -> done[0]++);
        waitFor("the favourites", () -> done[0] == 2);
        DataUpdater.update(home, "11", ok -> done[0]++);
        waitFor("the sync", () -> done[0] == 3);
        ((RadioGroup) home.findViewById(R.id.rg_home_tabs)).getChildAt(4).performClick();
        click(home, R.id.itv_self_favourite);
        CollectionListActivity list = next(home, CollectionListActivity.class);
        waitFor("both cards", () -> rows(list).getAdapter().getItemCount() == 2);
        return list;
    }

    /** The position of the first card of that type. */
    static int card(CollectionListActivity list, int type) {
        // getOriginAdapter is the list's own adapter under the swipe wrapper, and its items carry
        // the card type.
        CollectionListAdapter adapter = (CollectionListAdapter) ((SwipeMenuRecyclerView) rows(list)).getOriginAdapter();
        // There is no end check, so a card of that type must exist; otherwise getItem is asked for
        // a position past the last card.
        for (int i = 0; ; i++) if (adapter.getItem(i).getItemType() == type) return i;
    }

    static RecyclerView rows(CollectionListActivity list) {
        return (RecyclerView) list.findViewById(R.id.rcv_collections);
    }

    /** Swipes the row open and taps its menu item (0 forward, 1 delete). */
    static void swipe(CollectionListActivity list, int row, int item) {
        // The row must be laid out, or findViewHolderForAdapterPosition returns null.
        SwipeMenuLayout card = (SwipeMenuLayout) rows(list).findViewHolderForAdapterPosition(row).itemView;
        // Opening animates: idling the main looper for a second and then calling computeScroll
        // lets the scroll finish, so the menu buttons are in place to click.
        card.smoothOpenRightMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        card.computeScroll();
        // The menu's id comes from the swipe library's own resources, not the app's.
        ViewGroup menu = card.findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_right);
        menu.getChildAt(item).performClick();
        settle();
    }

    /** What PickActivity hands back for the chosen conversations. */
    public static Intent picked(String conversationId) {
        ArrayList<Conversation> to = new ArrayList<>();
        // The list under "selectedConversations" holds the local Conversation with that id, or
        // null if it is not in the database.
        to.add(DBManager.getInstance().findById(conversationId, Conversation.class));
        Bundle b = new Bundle();
        b.putParcelableArrayList("selectedConversations", to);
        return new Intent().putExtras(b);
    }

    @Test
    public void job92_browseSearchAndOpenFavourites() {
        CollectionListActivity list = openFavourites();
        CollectionListAdapter adapter = (CollectionListAdapter) ((SwipeMenuRecyclerView) rows(list)).getOriginAdapter();
        // the picture shows in the viewer
        rows(list).findViewHolderForAdapterPosition(card(list, CollectionItem.TYPE_IMAGE)).itemView.findViewById(R.id.iv_item_image).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        viewer.dismiss();
        // the search finds the page only
        ((SearchView) list.findViewById(R.id.searchView)).setQuery("notice", false);
        waitFor("the search", () -> adapter.getItemCount() == 1);
        // the link opens in the web view
        TextView link = rows(list).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_item_content);
        ((Spannable) link.getText()).getSpans(0, link.length(), NoUnderLineClickSpan.class)[0].onClick(link);
        WebViewActivity web = next(null, WebViewActivity.class);
        assertEquals(PAGE, web.getIntent().getStringExtra("rootUrl"));
    }

    @Test
    public void job93_forwardAFavourite() {
        CollectionListActivity list = openFavourites();
        // Counted before the forward, so the check below can prove exactly one new message.
        int before = Backend.messages().size();
        swipe(list, card(list, CollectionItem.TYPE_IMAGE), 0);
        PickActivity pick = next(list, PickActivity.class);
        assertEquals(107, pick.getIntent().getIntExtra("pickType", 0));
        // Hands the picker's result for conversation 300 back to the list, as if that chat had
        // been chosen.
        shadowOf(list).receiveResult(pick.getIntent(), Activity.RESULT_OK, picked("300"));
        waitFor("the relay", () -> "已转发".equals(ShadowToast.getTextOfLatestToast()));
        // The newest backend message is the relayed one; it must go to conversation 300 and keep
        // the picture's type.
        Map<String, Object> relayed = Backend.messages().get(Backend.messages().size() - 1);
        assertEquals(before + 1, Backend.messages().size());
        assertEquals(300L, ((Number) relayed.get("conversationId")).longValue());
        assertEquals("103", relayed.get("type"));
    }

    @Test
    public void job94_deleteAFavourite() {
        CollectionListActivity list = openFavourites();
        // The id is read before the swipe, because once deleted the card is gone from the adapter.
        String id = ((CollectionListAdapter) ((SwipeMenuRecyclerView) rows(list)).getOriginAdapter()).getItem(card(list, CollectionItem.TYPE_URL)).collectionId;
        swipe(list, card(list, CollectionItem.TYPE_URL), 1);
        waitFor("the card to go", () -> rows(list).getAdapter().getItemCount() == 1);
        // The backend row is marked deleted rather than removed, while the local copy is gone
        // entirely.
        assertEquals("1", Backend.row(11, Long.parseLong(id)).get("deleted"));
        assertEquals(null, DBManager.getInstance().findById(id, com.eltevel.wechat.db.models.Collection.class));
    }
}
