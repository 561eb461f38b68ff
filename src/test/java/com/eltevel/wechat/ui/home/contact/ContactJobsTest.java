/*
 * Walks the contacts tab and the screens it leads to (departments, profiles, frequent contacts,
 * groups and search), clicking rows found by their text and checking the intents, toasts, dialogs
 * and Backend rows that result. Every journey starts from contacts, which logs in and waits for
 * the contact list. Rows are found through row, which scrolls each position into view and forces a
 * layout with layout so off-screen rows get bound. Dialog lists are answered through choose, and
 * started activities are read through started. Stars are checked straight in the backend's
 * collection rows with starred, so a toast alone cannot pass a test.
 */
package com.eltevel.wechat.ui.home.contact;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.ui.PersonInfoActivity;
import com.eltevel.wechat.ui.conversation.chat.ChatActivity;
import com.eltevel.wechat.ui.home.HomeActivity;
import com.eltevel.wechat.ui.organize.OrganizeListActivity;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.ui.search.SearchActivity;
import com.eltevel.wechat.ui.search.SearchMoreActivity;
import com.eltevel.wechat.ui.webview.WebViewActivity;
import com.eltevel.wechat.ui.workgroup.WorkGroupListActivity;
import com.eltevel.wechat.widget.LetterSortSideBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 27-40 of the survey: contacts, organisation, colleagues, groups, search. */
public class ContactJobsTest extends AppTestCase {

    /** Logs in as zhangsan and opens the contacts tab once its list has loaded. */
    private static HomeActivity contacts() {
        HomeActivity home = login("zhangsan", "123456");
        ((RadioGroup) home.findViewById(R.id.rg_home_tabs)).getChildAt(2).performClick();
        RecyclerView rv = (RecyclerView) home.findViewById(R.id.rcv_contacts);
        // More than one item marks the list as filled. The tests look rows up by text, so the data
        // must be there before any search.
        waitFor("the contacts", () -> rv.getAdapter().getItemCount() > 1);
        return home;
    }

    /** The row of the list that shows {@code text}, scrolled into view as a user would. */
    static View row(Activity a, int listId, String text) {
        RecyclerView rv = (RecyclerView) a.findViewById(listId);
        // The one-element array lets the lambda hand the found row back out, because a local
        // captured by a lambda must be effectively final.
        View[] row = new View[1];
        // The whole scan is retried inside waitFor, so a row that appears only after a later load
        // is still found. The first matching position wins.
        waitFor("a row " + text, () -> {
            for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
                // In a test no frame pass follows a scroll. layout forces the RecyclerView to bind
                // the row at i; without it findViewHolderForAdapterPosition returns null.
                rv.scrollToPosition(i);
                layout(rv);
                RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(i);
                ArrayList<View> found = new ArrayList<>();
                // FIND_VIEWS_WITH_TEXT matches a case-insensitive part of a TextView's text, so
                // "开会" also finds the row showing "收到，明天开会".
                if (vh != null) vh.itemView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
                if (!found.isEmpty()) row[0] = vh.itemView;
                if (row[0] != null) return true;
            }
            return false;
        });
        return row[0];
    }

    static void clickRow(Activity a, int listId, String text) {
        row(a, listId, text).performClick();
        // settle lets the click's effects run, such as starting the next screen, before the caller
        // looks for them.
        settle();
    }

    static void layout(View v) {
        // Measures the view at exactly its current size and lays it out at its current place. This
        // is the pass a real frame would run, and it makes a RecyclerView bind the rows of its new
        // scroll position.
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    /** Opens the profile of {@code name} from the department {@code dept} of the contacts tab. */
    private static PersonInfoActivity person(String dept, String name) {
        HomeActivity home = contacts();
        clickRow(home, R.id.rcv_contacts, dept);
        OrganizeListActivity org = next(home, OrganizeListActivity.class);
        clickRow(org, R.id.rcv_organizes, name);
        PersonInfoActivity info = next(org, PersonInfoActivity.class);
        // A phone number starting with 1380000000 marks the profile as loaded. Every colleague
        // number checked here has that prefix, for example 13800000002.
        waitFor("the profile", () -> texts(info).contains("1380000000"));
        return info;
    }

    /** Picks the item {@code label} of the latest list dialog. */
    static void choose(String label) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The label is compared with each item's toString, and every equal item is clicked. A
        // label that is not in the list clicks nothing and only surfaces in later assertions.
        ListView list = d.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (label.equals(list.getItemAtPosition(i).toString())) list.performItemClick(null, i, i);
        settle();
    }

    static Intent started(Activity a) {
        // Takes the next activity the screen started and fails at once if there is none.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    static void toast(String text) {
        // Only the latest toast is compared. If a newer toast replaces the expected one before a
        // check sees it, the wait times out.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Whether the backend holds a live collection of {@code targetId} of that type. */
    static boolean starred(String targetId, String type) {
        // A collection counts only when targetId, collectionType and a deleted value of "0" all
        // match. In these tests type "101" is a person and "102" a department.
        for (Map<String, Object> c : Backend.rows(11))
            if (targetId.equals(c.get("targetId")) && type.equals(c.get("collectionType")) && "0".equals(c.get("deleted"))) return true;
        return false;
    }

    @Test
    public void job27_browseContacts() {
        HomeActivity home = contacts();
        // row fails through waitFor for any label that never shows, so every fixed section, the
        // starred 孙七 and the count line must all be present.
        for (String s : new String[]{"企业通讯录", "技术部", "我的部门", "我的群组", "公共服务电话", "常用联系人", "孙七", "1位常用联系人"})
            row(home, R.id.rcv_contacts, s);
        // the side bar: "S" scrolls to the starred 孙七, "↑" back to the enterprise header
        RecyclerView rv = (RecyclerView) home.findViewById(R.id.rcv_contacts);
        rv.scrollToPosition(0);
        layout(rv);
        // At the top of the list 孙七's row is off screen. The S touch below must bring it into
        // view.
        assertFalse(texts(home).contains("孙七"));
        View bar = home.findViewById(R.id.sidebar_contacts);
        for (String letter : new String[]{"S", "↑"}) {
            // Touches the vertical centre of the letter's slot, since the bar is split into
            // LETTERS.length equal slots. For example, with 28 letters on a 560-pixel bar, a
            // letter at index 19 is hit at (19 + 0.5) * 560 / 28 = 390.
            float y = (Arrays.asList(LetterSortSideBar.LETTERS).indexOf(letter) + 0.5f) * bar.getHeight() / LetterSortSideBar.LETTERS.length;
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
            // The side bar only scrolls the list. The rows of the new position are bound by
            // another layout pass.
            layout(rv);
            // After S the row of 孙七 must show; after ↑ the list is back at the top and it must
            // not.
            assertEquals(letter.equals("S"), texts(home).contains("孙七"));
        }
    }

    @Test
    public void job28_browseOrganisationTree() {
        HomeActivity home = contacts();
        clickRow(home, R.id.rcv_contacts, "技术部");
        OrganizeListActivity org = next(home, OrganizeListActivity.class);
        // A department lists its people and its sub-departments together. Opening 前端组 changes the
        // list in the same screen, and the toolbar's left button steps back up one level.
        waitFor("the people of 技术部", () -> texts(org).contains("李四") && texts(org).contains("前端组"));
        clickRow(org, R.id.rcv_organizes, "前端组");
        waitFor("the people of 前端组", () -> texts(org).contains("孙七") && !texts(org).contains("李四"));
        click(org, R.id.toolbar_left);
        waitFor("back at 技术部", () -> texts(org).contains("李四"));
    }

    @Test
    public void job29_starDepartment() {
        HomeActivity home = contacts();
        clickRow(home, R.id.rcv_contacts, "技术部");
        OrganizeListActivity org = next(home, OrganizeListActivity.class);
        clickRow(org, R.id.rcv_organizes, "前端组");
        waitFor("前端组", () -> texts(org).contains("孙七"));
        // The right toolbar button toggles the star of the shown department. 前端组 is stored with
        // target id 104 and type 102, and a second press removes it.
        click(org, R.id.toolbar_right);
        toast("已收藏");
        assertTrue(starred("104", "102"));
        click(org, R.id.toolbar_right);
        toast("已取消收藏！");
        assertFalse(starred("104", "102"));
    }

    @Test
    public void job30_colleagueProfileAndDepartmentPath() {
        PersonInfoActivity info = person("技术部", "王五");
        String shown = texts(info);
        for (String s : new String[]{"王五", "前端组 , 技术部", "工程师", "13800000003", "wangwu@example.com"})
            assertTrue(s + " in " + shown, shown.contains(s));
        TextView depts = (TextView) info.findViewById(R.id.linearDepartment);
        Spanned text = (Spanned) depts.getText();
        // The first clickable span within the first three characters is 前端组. Clicking it opens a
        // dialog whose first line is the path from 技术部 down to 前端组.
        text.getSpans(0, 3, ClickableSpan.class)[0].onClick(depts);
        settle();
        Dialog path = ShadowDialog.getLatestDialog();
        assertTrue(path.isShowing());
        assertEquals("技术部──前端组", ((TextView) ((ViewGroup) path.findViewById(R.id.linearOrganizeName)).getChildAt(0)).getText().toString());
    }

    @Test
    public void profileWithNoStoredRecordShowsTheServersRecord() {
        HomeActivity home = contacts();
        clickRow(home, R.id.rcv_contacts, "技术部");
        OrganizeListActivity org = next(home, OrganizeListActivity.class);
        // Deleting 王五's local Person row (id 10003) before opening him forces the profile to be
        // filled from the server, which must still show his number.
        DBManager.getInstance().deleteById(Person.class, "10003");
        clickRow(org, R.id.rcv_organizes, "王五");
        PersonInfoActivity info = next(org, PersonInfoActivity.class);
        waitFor("the profile", () -> texts(info).contains("13800000003"));
    }

    @Test
    public void job31_starColleague() {
        PersonInfoActivity info = person("技术部", "李四");
        // The same button toggles the star: the first press stores person 10002 with type 101, the
        // second removes it.
        click(info, R.id.button_activityOk);
        toast("已收藏");
        assertTrue(starred("10002", "101"));
        click(info, R.id.button_activityOk);
        toast("已取消收藏");
        assertFalse(starred("10002", "101"));
    }

    @Test
    public void job32_editFrequentContacts() {
        HomeActivity home = contacts();
        clickRow(home, R.id.rcv_contacts, "常用联系人");
        PickActivity pick = next(home, PickActivity.class);
        // The search "lisi" finds 李四. Picking him clears the search, and the done label counts two
        // picks: the stored frequent contact 孙七 plus 李四.
        type(pick, R.id.et_pick_search, "lisi");
        clickRow(pick, R.id.rcv_contacts, "李四");
        waitFor("the search cleared", () -> texts(pick).contains("完成(2)"));
        // Clicking 孙七 again unticks him. Saving then keeps 李四 (10002) starred and drops 孙七
        // (10005).
        clickRow(pick, R.id.rcv_contacts, "孙七");
        click(pick, R.id.toolbar_right);
        toast("常用联系人列表已更新");
        assertTrue(starred("10002", "101"));
        assertFalse(starred("10005", "101"));
        assertTrue(pick.isFinishing());
        // returnTo brings the contacts tab back with the closed picker, and the tab then lists 李四
        // but no longer 孙七.
        returnTo(home, pick);
        row(home, R.id.rcv_contacts, "李四");
        assertFalse(texts(home).contains("孙七"));
    }

    @Test
    public void job33_callColleague() {
        PersonInfoActivity info = person("技术部", "李四");
        click(info, R.id.iv_personInfo_mobilePhoneCall);
        // the system asks for CALL_PHONE; the user allows it
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(info).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(info.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // No system dialog is shown here, so the test grants the permission and reports the result
        // itself with the request code the screen used. Only then is the call started.
        info.onRequestPermissionsResult(shadowOf(info).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = started(info);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000002", call.getDataString());
        click(info, R.id.tv_personInfo_shortPhoneNumContent);
        // Tapping the short number opens a list dialog. 呼叫 dials it at once, since CALL_PHONE was
        // granted above.
        choose("呼叫");
        assertEquals("tel:6002", started(info).getDataString());
    }

    @Test
    public void job34_smsCopySaveMailColleague() {
        PersonInfoActivity info = person("技术部", "李四");
        click(info, R.id.iv_personInfo_mobilePhonesms);
        assertEquals("smsto:13800000002", started(info).getDataString());
        click(info, R.id.tv_personInfo_mobilePhoneNumContent);
        choose("复制");
        assertEquals("已经复制到剪贴板", ShadowToast.getTextOfLatestToast());
        assertEquals("13800000002", ((ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        click(info, R.id.tv_personInfo_mobilePhoneNumContent);
        choose("保存到通讯录");
        // Saving to contacts is a two-step list: after 保存到通讯录, 创建新的联系人 starts an insert intent
        // that carries the colleague's name.
        choose("创建新的联系人");
        Intent save = started(info);
        assertEquals(Intent.ACTION_INSERT, save.getAction());
        assertEquals("李四", save.getStringExtra(ContactsContract.Intents.Insert.NAME));
        click(info, R.id.tv_personInfo_email);
        choose("发邮件");
        assertEquals("mailto:lisi@example.com", started(info).getDataString());
    }

    @Test
    public void job35_startOneToOneChat() {
        HomeActivity home = contacts();
        clickRow(home, R.id.rcv_contacts, "孙七");
        PersonInfoActivity info = next(home, PersonInfoActivity.class);
        waitFor("the profile", () -> texts(info).contains("13800000005"));
        click(info, R.id.ll_personInfo_sendMsg);
        ChatActivity chat = next(info, ChatActivity.class);
        String id = chat.getIntent().getStringExtra("conversationId");
        // The new conversation's members are zhangsan (10001) and 孙七 (10005), read from the
        // backend row of the id the chat screen received.
        assertEquals("[10001, 10005]", Backend.row(3, Long.parseLong(id)).get("_members").toString());
    }

    @Test
    public void job36_inviteColleagueWithoutTheApp() {
        PersonInfoActivity info = person("市场部", "赵六");
        click(info, R.id.ll_personInfo_sendMsg);
        // 赵六 has no client, so sending a message asks whether to invite him by SMS. Confirming
        // starts an SMS to his number whose body names the sender 张三.
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("对方还没有安装客户端，是否发送短信邀请？", ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        Intent sms = started(info);
        assertEquals("smsto:13800000004", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("张三，邀请你使用示例办公客户端"));
    }

    @Test
    public void job37_publicPhoneBook() {
        HomeActivity home = contacts();
        clickRow(home, R.id.rcv_contacts, "公共服务电话");
        WebViewActivity web = next(home, WebViewActivity.class);
        assertEquals("https://contacts.example/api/content/yellowPages", web.getIntent().getStringExtra("rootUrl"));
    }

    @Test
    public void job38_myGroups() {
        HomeActivity home = contacts();
        clickRow(home, R.id.rcv_contacts, "我的群组");
        WorkGroupListActivity groups = next(home, WorkGroupListActivity.class);
        clickRow(groups, R.id.rcv_workGroups, "项目讨论组");
        assertFalse(texts(groups).contains("技术交流群"));
        // The group 项目讨论组 opens its chat as conversation 301.
        assertEquals("301", next(groups, ChatActivity.class).getIntent().getStringExtra("conversationId"));
    }

    private static SearchActivity search() {
        HomeActivity home = contacts();
        click(home, R.id.rl_search_query);
        return next(home, SearchActivity.class);
    }

    @Test
    public void job39_searchPeopleDepartmentsGroupsMessages() {
        SearchActivity search = search();
        SearchView box = (SearchView) search.findViewById(R.id.searchView);
        // The query "zu" matches both the department 前端组, which opens as organize 104, and the
        // group 项目讨论组, which opens as conversation 301.
        box.setQuery("zu", false);
        clickRow(search, R.id.rcv_search_resultItems, "前端组");
        assertEquals("104", next(search, OrganizeListActivity.class).getIntent().getStringExtra("organizeId"));
        clickRow(search, R.id.rcv_search_resultItems, "项目讨论组");
        assertEquals("301", next(search, ChatActivity.class).getIntent().getStringExtra("conversationId"));
        // 王五 (10003) posts to conversation 301. The wait until the message is in the local Message
        // table makes it searchable before the query changes.
        Backend.post(10003, 301, "101", "收到，明天开会");
        waitFor("王五's message", () -> !DBManager.getInstance().findAllByWhere(Message.class, "content='收到，明天开会'").isEmpty());
        box.setQuery("开会", false);
        // The 聊天记录 section must show before its hit is clicked. The hit opens the chat of
        // conversation 301 at a positive messageId.
        row(search, R.id.rcv_search_resultItems, "聊天记录");
        clickRow(search, R.id.rcv_search_resultItems, "开会");
        Intent hit = next(search, ChatActivity.class).getIntent();
        assertEquals("301", hit.getStringExtra("conversationId"));
        assertTrue(hit.getIntExtra("messageId", 0) > 0);
        box.setQuery("s", false);
        // The query "s" offers a 查找更多联系人 row. Its screen lists 孙七, who opens as person 10005.
        clickRow(search, R.id.rcv_search_resultItems, "查找更多联系人");
        SearchMoreActivity more = next(search, SearchMoreActivity.class);
        clickRow(more, R.id.rcv_search_resultItems, "孙七");
        assertEquals("10005", next(more, PersonInfoActivity.class).getIntent().getStringExtra("personId"));
    }

    @Test
    public void job40_searchByVoice() {
        SearchActivity search = search();
        click(search, R.id.voiceSearchView);
        shadowOf(search.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // As with calling, the permission result is reported by hand with the screen's request
        // code, which starts the listening dialog.
        search.onRequestPermissionsResult(shadowOf(search).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        Dialog listening = ShadowDialog.getLatestDialog();
        assertNotNull(listening.findViewById(R.id.iv_voiceVolume));
        // the speech service cannot be reached here: the dialog closes and the box stays empty
        settle();
        assertFalse(listening.isShowing());
        assertEquals("", ((SearchView) search.findViewById(R.id.searchView)).getQuery().toString());
    }
}
