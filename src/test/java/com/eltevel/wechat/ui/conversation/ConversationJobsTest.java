/*
 * Drives group creation and a chat's details screen end to end against the in-process Backend.
 * Most tests call info, which logs in, posts a message as user 10003, opens the chat from the
 * message list and then its details screen. From there a test walks child screens with click and
 * next, hands each result back with done, and checks both backend rows and what the screens show.
 * Text helpers find a view by the text it shows and climb to the nearest clickable parent, and the
 * QR helpers read a drawn code back into its text with ZXing.
 */
package com.eltevel.wechat.ui.conversation;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevel.imagebrowser.view.image.TransferImage;
import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.ui.ImagePicker.ui.ImageGridActivity;
import com.eltevel.wechat.ui.PersonInfoActivity;
import com.eltevel.wechat.ui.addWorkGroup.AddWorkGroupActivity;
import com.eltevel.wechat.ui.conversation.chat.ChatActivity;
import com.eltevel.wechat.ui.conversation.chatfile.ChatFilesActivity;
import com.eltevel.wechat.ui.conversation.info.ConversationInfoActivity;
import com.eltevel.wechat.ui.conversation.member.GroupMemberActivity;
import com.eltevel.wechat.ui.conversation.name.ModifyGroupNameActivity;
import com.eltevel.wechat.ui.conversation.netdiskfile.NetDiskFileActivity;
import com.eltevel.wechat.ui.conversation.notice.ModifyGroupNoticeActivity;
import com.eltevel.wechat.ui.conversation.qrcode.GroupQRCodeActivity;
import com.eltevel.wechat.ui.conversation.search.SearchMessageContentActivity;
import com.eltevel.wechat.ui.conversation.skin.DefaultSkinLIstActivity;
import com.eltevel.wechat.ui.conversation.skin.SkinSettingActivity;
import com.eltevel.wechat.ui.home.HomeActivity;
import com.eltevel.wechat.ui.netdisk.NetDiskFileListActivity;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.ui.qrcode.QRCodeScanActivity;
import com.eltevel.wechat.utils.Cache;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 41-61 of the survey: groups and a chat's settings. */
public class ConversationJobsTest extends AppTestCase {

    /** Logs in as zhangsan, opens the chat titled {@code title} from the message tab and its details screen. */
    private static ConversationInfoActivity info(String title, long conversationId) {
        // Posts a plain "101" message "在吗", which job59 later finds through the chat search.
        return info(title, conversationId, "101", "在吗");
    }

    /** The same, once 王五 has posted a message of that type into the chat. */
    @SafeVarargs
    private static ConversationInfoActivity info(String title, long conversationId, String type, String content, Map<String, Object>... attachments) {
        HomeActivity home = login("zhangsan", "123456");
        // Posting comes before opening the chat, so the message is already there when the list and
        // chat load; attachments are passed on as given.
        Backend.post(10003, conversationId, type, content, attachments);
        clickText(home.findViewById(R.id.rcv_messages), title);
        ChatActivity chat = next(home, ChatActivity.class);
        // The chat's right toolbar button leads to its details screen.
        click(chat, R.id.toolbar_right);
        return next(chat, ConversationInfoActivity.class);
    }

    /** Clicks the row showing {@code text} once the list shows it. */
    static void clickRow(Activity activity, int listId, String text) {
        clickText(activity.findViewById(listId), text);
    }

    /** Hands the result {@code child} finished with back to {@code parent}. */
    static void done(Activity parent, Activity child) {
        // returnTo runs only once the child is finishing, so the result it hands back is final.
        waitFor(child.getClass().getSimpleName() + " to finish", child::isFinishing);
        returnTo(parent, child);
    }

    /** Picks the persons named in the contact picker and confirms. */
    static void pick(PickActivity picker, String... names) {
        // The picker fills its contacts asynchronously, and until the list view exists there is
        // nothing to search in.
        waitFor("the contacts", () -> picker.findViewById(R.id.rcv_contacts) != null);
        // The search box and contact list live in the fragment in fl_self_info, so lookups start
        // from that fragment's view.
        View top = picker.getSupportFragmentManager().findFragmentById(R.id.fl_self_info).getView();
        for (String name : names) {
            ((EditText) top.findViewById(R.id.et_pick_search)).setText(name);
            clickText(top.findViewById(R.id.rcv_contacts), name);
        }
        click(picker, R.id.toolbar_right);
    }

    /** The members a workgroup has on the backend. */
    static List<Long> members(long groupId) {
        List<Long> r = new ArrayList<>();
        // Only rows of this group with deleted "0" count, in backend row order, which is the order
        // the asserted lists depend on.
        for (Map<String, Object> rel : Backend.rows(6))
            if (((Number) rel.get("groupId")).longValue() == groupId && "0".equals(rel.get("deleted")))
                r.add(((Number) rel.get("userId")).longValue());
        return r;
    }

    /** Clicks the nearest view that listens to clicks around the text shown under {@code root}. */
    static void clickText(View root, String text) {
        // Lists fill asynchronously, so this waits for the text; the search then runs again
        // because the wait does not keep the view it found.
        waitFor(text + " shown", () -> find(root, text) != null);
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        waitFor("the click", () -> true);
    }

    static View find(View v, String text) {
        // Depth-first in child order, returning the first TextView whose text contains the given
        // text, so a part can match: "项目" would match "项目讨论组".
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Opens the item of Home's top-right menu. */
    static void menu(HomeActivity home, String item) {
        click(home, R.id.toolbar_right);
        // The menu is a popup window outside the activity's views, so the search starts from the
        // latest popup's content view.
        clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), item);
    }

    /** The new workgroup the backend holds under that name, as "name:members". */
    static String group(String name) {
        // Takes the first group row with exactly that name and appends its current members, e.g.
        // "周末聚餐:[10001, 10002, 10005]"; returns null when no row has the name.
        for (Map<String, Object> g : Backend.rows(2))
            if (name.equals(g.get("name"))) return name + ":" + members(((Number) g.get("id")).longValue());
        return null;
    }


    @Test
    public void job41_createNamedGroup() {
        HomeActivity home = login("zhangsan", "123456");
        menu(home, "创建群组");
        AddWorkGroupActivity add = next(home, AddWorkGroupActivity.class);
        // Confirming with no name only shows a toast, so the name is typed and the button pressed
        // again to reach the picker.
        click(add, R.id.toolbar_right);
        assertEquals("请输入群组名称", ShadowToast.getTextOfLatestToast());
        type(add, R.id.et_workGroup_title, "周末聚餐");
        click(add, R.id.toolbar_right);
        PickActivity picker = next(add, PickActivity.class);
        pick(picker, "李四", "孙七");
        done(add, picker);
        ChatActivity chat = next(add, ChatActivity.class);
        // The creator counts as a member: two picked names give three ids.
        assertEquals("周末聚餐:[10001, 10002, 10005]", group("周末聚餐"));
        // The newest group row is taken as the one just made, and the chat opened must be the
        // local conversation tied to it.
        assertEquals(SQLs.getConversationByWorkGroupId("" + Backend.rows(2).get(Backend.rows(2).size() - 1).get("id")).getId(),
                chat.getIntent().getStringExtra("conversationId"));
    }

    @Test
    public void job42_newChatFromPicker() {
        ConversationInfoActivity info = info("项目讨论组", 301);
        click(info, R.id.it_conversation_info_groupCode);
        GroupQRCodeActivity qr = next(info, GroupQRCodeActivity.class);
        click(qr, R.id.toolbar_right);
        PickActivity picker = next(qr, PickActivity.class);
        // Creating a new chat here switches the picker to contacts, and the group made from the
        // picked people shows up as one selected chat, hence "完成(1)".
        clickRow(picker, R.id.rcv_recentConversations, "创建新的聊天");
        pick(picker, "李四", "孙七");
        waitFor("the new chat in the selection", () -> "完成(1)".equals(picker.getRightButton().getText().toString()));
        // The new group's name joins the picked names with commas, and the backend already holds
        // it before anything is confirmed.
        assertEquals("李四,孙七:[10001, 10002, 10005]", group("李四,孙七"));
        click(picker, R.id.toolbar_right);
        // Confirming opens a dialog that names the chosen chat.
        assertTrue(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString().contains("李四,孙七"));
    }

    @Test
    public void job43_oneToOneIntoGroup() {
        ConversationInfoActivity info = info("李四", 300);
        // Adding a person from a one-to-one chat yields a group holding both sides plus the picked
        // person, named after all three in that order.
        clickRow(info, R.id.rcv_conversation_members, "添加");
        PickActivity picker = next(info, PickActivity.class);
        pick(picker, "王五");
        done(info, picker);
        next(info, ChatActivity.class);
        assertEquals("张三,李四,王五:[10001, 10002, 10003]", group("张三,李四,王五"));
    }

    @Test
    public void fourPeopleNameTheNewGroupInFull() {
        ConversationInfoActivity info = info("李四", 300);
        clickRow(info, R.id.rcv_conversation_members, "添加");
        PickActivity picker = next(info, PickActivity.class);
        pick(picker, "王五", "孙七");
        done(info, picker);
        next(info, ChatActivity.class);
        // With four people the name still lists every member in full.
        assertEquals("张三,李四,王五,孙七:[10001, 10002, 10003, 10005]", group("张三,李四,王五,孙七"));
    }

    @Test
    public void job44_chatDetails() {
        ConversationInfoActivity info = info("项目讨论组", 301);
        String shown = texts(info);
        // The whole screen text is the assert message, so a failure shows what was actually there.
        assertTrue(shown, shown.contains("聊天信息(3)") && shown.contains("周五下午三点开项目例会") && shown.contains("解散群组"));
    }

    @Test
    public void job45_addMembers() {
        ConversationInfoActivity info = info("项目讨论组", 301);
        clickRow(info, R.id.rcv_conversation_members, "添加");
        PickActivity picker = next(info, PickActivity.class);
        pick(picker, "孙七");
        done(info, picker);
        // Both the backend membership and the member grid must show the new person before the wait
        // ends.
        waitFor("the new member", () -> members(200).contains(10005L) && texts(info).contains("孙七"));
    }

    @Test
    public void job46_browseMembers() {
        ConversationInfoActivity info = info("项目讨论组", 301);
        click(info, R.id.it_conversation_info_groupMembers);
        GroupMemberActivity members = next(info, GroupMemberActivity.class);
        waitFor("the members", () -> texts(members).contains("群成员(3)"));
        ((SearchView) members.findViewById(R.id.searchView)).setQuery("李", false);
        waitFor("the search", () -> !texts(members).contains("王五"));
        clickRow(members, R.id.rcv_group_members, "李四");
        assertEquals("10002", next(members, PersonInfoActivity.class).getIntent().getStringExtra("personId"));
    }

    @Test
    public void job47_removeMembers() {
        ConversationInfoActivity info = info("项目讨论组", 301);
        // The "删除" cell opens the member list in a mode where a row is ticked and the right
        // toolbar button confirms the removal.
        clickRow(info, R.id.rcv_conversation_members, "删除");
        GroupMemberActivity members = next(info, GroupMemberActivity.class);
        clickRow(members, R.id.rcv_group_members, "王五");
        click(members, R.id.toolbar_right);
        done(info, members);
        // Remaining members come back in backend row order, so the two that are left appear
        // exactly as listed.
        assertEquals("[10001, 10002]", members(200).toString());
        waitFor("the grid", () -> !texts(info).contains("王五"));
    }

    @Test
    public void job48_transferOwnership() {
        ConversationInfoActivity info = info("项目讨论组", 301);
        click(info, R.id.it_conversation_info_permissionAssignment);
        GroupMemberActivity members = next(info, GroupMemberActivity.class);
        clickRow(members, R.id.rcv_group_members, "李四");
        click(members, R.id.toolbar_right);
        done(info, members);
        // Every relation row for that group and user must carry role "3" after the handover.
        for (Map<String, Object> rel : Backend.rows(6))
            if (((Number) rel.get("groupId")).longValue() == 200 && ((Number) rel.get("userId")).longValue() == 10002)
                assertEquals("3", rel.get("role"));
        // The details screen redraws only after the result comes back, so this check waits instead
        // of asserting at once.
        waitFor("the owner's rows gone", () -> texts(info).contains("退出群组") && !texts(info).contains("权限分配"));
    }

    @Test
    public void job49_rename() {
        ConversationInfoActivity info = info("项目讨论组", 301);
        click(info, R.id.it_conversation_info_groupName);
        ModifyGroupNameActivity name = next(info, ModifyGroupNameActivity.class);
        // The empty name is tried first on the same screen, so the later save must still work
        // after the refusal.
        type(name, R.id.et_conversation_title, "");
        click(name, R.id.toolbar_right);
        assertEquals("群组名称不能为空", ShadowToast.getTextOfLatestToast());
        type(name, R.id.et_conversation_title, "项目例会群");
        click(name, R.id.toolbar_right);
        done(info, name);
        assertEquals("项目例会群", Backend.row(2, 200).get("name"));
        assertTrue(texts(info).contains("项目例会群"));
    }

    @Test
    public void job50_groupNotice() {
        ConversationInfoActivity info = info("项目讨论组", 301);
        click(info, R.id.it_conversation_info_groupNotice_Wrap);
        ModifyGroupNoticeActivity notice = next(info, ModifyGroupNoticeActivity.class);
        assertTrue(texts(notice).contains("张三"));
        // The right button is clicked once before typing and once after, and only the second click
        // is followed by the saved toast.
        click(notice, R.id.toolbar_right);
        type(notice, R.id.et_group_notice, "例会改到周六");
        click(notice, R.id.toolbar_right);
        waitFor("the notice saved", () -> "群公告已更新".equals(ShadowToast.getTextOfLatestToast()));
        done(info, notice);
        assertEquals("例会改到周六", Backend.row(2, 200).get("notice"));
        assertTrue(texts(info).contains("例会改到周六"));
    }

    @Test
    public void job51_groupQRCode() {
        ConversationInfoActivity info = info("项目讨论组", 301);
        click(info, R.id.it_conversation_info_groupCode);
        GroupQRCodeActivity qr = next(info, GroupQRCodeActivity.class);
        // The code must decode to a join link that carries group id 200.
        assertEquals("icwechat://joinworkgroup/200", decode(qrCode(qr)));
        // A long press offers saving the code; after saving, a toast gives the path and a media
        // scan broadcast announces the new file.
        qr.findViewById(R.id.iv_group_qrCode).performLongClick();
        click(qr, R.id.btn_save_qrcode_confirm);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("图片已保存至"));
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void job52_shareQRCode() {
        ConversationInfoActivity info = info("项目讨论组", 301);
        click(info, R.id.it_conversation_info_groupCode);
        GroupQRCodeActivity qr = next(info, GroupQRCodeActivity.class);
        // Waits for the code to be drawn before sharing starts.
        qrCode(qr);
        click(qr, R.id.toolbar_right);
        PickActivity picker = next(qr, PickActivity.class);
        clickRow(picker, R.id.rcv_recentConversations, "项目讨论组");
        click(picker, R.id.toolbar_right);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        done(qr, picker);
        waitFor("the share", () -> "已分享".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> sent = Backend.messages().get(Backend.messages().size() - 1);
        // The newest backend message must be the shared code, type "103", in conversation 301.
        assertEquals("103:301", sent.get("type") + ":" + sent.get("conversationId"));
        settle(); // the chat behind takes the picture in
    }

    @Test
    public void job53_joinGroupByQRCode() {
        HomeActivity home = login("zhangsan", "123456");
        Intent intent = new Intent().putExtra("workGroupId", "201").putExtra("workGroupName", "技术交流群");
        // A code screen for group 201 is built on its own just to get that group's code bitmap.
        Bitmap code = qrCode(Robolectric.buildActivity(GroupQRCodeActivity.class, intent).setup().get());
        // The scanner uses the camera, so the permission is granted before it opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        menu(home, "扫一扫");
        QRCodeScanActivity scanner = next(home, QRCodeScanActivity.class);
        // The scanner's camera is read from its private field so a frame can be fed to its preview
        // callback.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 frame holds width × height luminance bytes plus half as many chroma bytes; a
        // 640 × 480 preview gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Every byte starts at 255, so whatever lies outside the code reads as white.
        Arrays.fill(frame, (byte) 255);
        // Only the luminance plane is written: the low byte of each code pixel goes to row y,
        // column x, and pixels beyond the preview size are clipped.
        for (int y = 0; y < code.getHeight() && y < size.height; y++)
            for (int x = 0; x < code.getWidth() && x < size.width; x++)
                frame[y * size.width + x] = (byte) (code.getPixel(x, y) & 0xff);
        shadowOf(camera).invokePreviewCallback(frame);
        // A decoded join code opens that group's chat, local conversation 302, and adds the user
        // to the group on the backend.
        ChatActivity chat = next(scanner, ChatActivity.class);
        assertEquals("302", chat.getIntent().getStringExtra("conversationId"));
        assertTrue(members(201).contains(10001L));
    }

    @Test
    public void job54_dissolve() {
        ConversationInfoActivity info = info("项目讨论组", 301);
        click(info, R.id.tv_conversation_info_dissolve);
        click(info, R.id.btn_leave_group_confirm);
        waitFor("the screen to close", info::isFinishing);
        // The screen closes with RESULT_CODE_LEAVE_WORKGROUP, and the group row is marked deleted
        // rather than removed.
        assertEquals(ConversationInfoActivity.RESULT_CODE_LEAVE_WORKGROUP, shadowOf(info).getResultCode());
        assertEquals("1", Backend.row(2, 200).get("deleted"));
    }

    @Test
    public void job55_pinToTop() {
        ConversationInfoActivity info = info("项目讨论组", 301);
        click(info, R.id.rtb_conversation_info_top);
        // Pinning stores a positive top index on the local conversation.
        assertTrue(Integer.parseInt(DBManager.getInstance().findById("301", Conversation.class).getTopIndex()) > 0);
    }

    @Test
    public void job56_mute() {
        ConversationInfoActivity info = info("项目讨论组", 301);
        click(info, R.id.rtb_conversation_info_silent);
        // The flag is saved locally as "1", and the backend's row for the chat lists the user's id
        // in "_silent".
        waitFor("the setting kept", () -> "1".equals(DBManager.getInstance().findById("301", Conversation.class).getSilent()));
        assertTrue(Backend.row(3, 301).get("_silent").toString().contains("10001"));
    }

    @Test
    public void job59_searchInChat() {
        ConversationInfoActivity info = info("项目讨论组", 301);
        click(info, R.id.it_conversation_info_chatContent);
        SearchMessageContentActivity search = next(info, SearchMessageContentActivity.class);
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("在", false);
        clickRow(search, R.id.rcv_search_resultItems, "在吗");
        ChatActivity chat = next(search, ChatActivity.class);
        assertEquals("301", chat.getIntent().getStringExtra("conversationId"));
        // The chat opens at the message that was found, passed as a positive messageId.
        assertTrue(chat.getIntent().getIntExtra("messageId", 0) > 0);
    }

    @Test
    public void job57_chatBackground() throws Exception {
        // The gallery file is set up before the screens open, and its path is what the chosen
        // background must end up as.
        File photo = galleryPictures("bg.png")[0];
        ConversationInfoActivity info = info("项目讨论组", 301);
        click(info, R.id.it_conversation_info_bg);
        SkinSettingActivity skin = next(info, SkinSettingActivity.class);
        click(skin, R.id.itv_skin_choose_bg);
        DefaultSkinLIstActivity list = next(skin, DefaultSkinLIstActivity.class);
        clickRow(list, R.id.rcv_skin_bg, "田园风光");
        click(list, R.id.toolbar_right);
        ChatActivity chat = next(list, ChatActivity.class);
        // Picking a preset and confirming opens the chat with that drawable as its background,
        // checked by the resource id it was made from.
        assertEquals(R.drawable.widget_chat_bg_1, shadowOf(((ImageView) chat.findViewById(R.id.iv_chat_bg)).getDrawable()).getCreatedFromResId());
        click(skin, R.id.itv_skin_choose_album);
        ImageGridActivity grid = next(skin, ImageGridActivity.class);
        ((GridView) grid.findViewById(R.id.ip_gridview)).performItemClick(null, 0, 0);
        done(skin, grid);
        next(skin, ChatActivity.class);
        // The chosen photo's path is cached under a key that ends in the conversation id, here
        // 301.
        assertEquals(photo.getPath(), Cache.getConstant(skin, "converstionBackage301"));
    }

    @Test
    public void job60_chatPictures() {
        ChatFilesActivity files = chatFilesWithAPicture();
        clickItem(files, R.id.rcv_conversation_chatFile, 1);
        // The picture viewer is a dialog, and its TransferImage is found by type among the
        // dialog's views.
        TransferImage picture = view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TransferImage.class);
        // Waits until the image reports itself enabled before the long press.
        waitFor("the picture shown", picture::isEnable);
        picture.performLongClick();
        // The long-press menu shows in the latest dialog, and its "收藏" entry favourites the
        // picture.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "收藏");
        waitFor("the favourite", () -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));
        ShadowDialog.getLatestDialog().dismiss();
        // Each action starts by entering edit mode and ticking the picture again.
        edit(files, R.id.rcv_conversation_chatFile);
        click(files, R.id.ib_chat_file_upload);
        NetDiskFileListActivity disk = next(files, NetDiskFileListActivity.class);
        clickRow(disk, R.id.rcv_netDisk_files, "共享");
        click(disk, R.id.toolbar_right);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        done(files, disk);
        waitFor("the picture in the net disk", () -> "已存入网盘".equals(ShadowToast.getTextOfLatestToast()));
        // The net disk listing must now hold an entry under parent 3, and the whole listing is the
        // failure message.
        assertTrue(Backend.disk().toString(), Backend.disk().toString().contains("parent=3, size"));
        edit(files, R.id.rcv_conversation_chatFile);
        click(files, R.id.ib_chat_file_forward);
        PickActivity picker = next(files, PickActivity.class);
        clickRow(picker, R.id.rcv_recentConversations, "项目讨论组");
        click(picker, R.id.toolbar_right);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        done(files, picker);
        waitFor("the forward", () -> "已转发".equals(ShadowToast.getTextOfLatestToast()));
        edit(files, R.id.rcv_conversation_chatFile);
        click(files, R.id.ib_chat_file_delete);
        files.onBackPressed();
        // Going back returns the deleted message ids in the result intent, and the first of them
        // must be gone from the local database.
        String deleted = shadowOf(files).getResultIntent().getStringArrayListExtra("deletedMessageIds").get(0);
        assertNull(DBManager.getInstance().findById(Integer.valueOf(deleted), Message.class));
    }

    @Test
    public void chatFilesMonthHeaderOpensNothing() {
        ChatFilesActivity files = chatFilesWithAPicture();
        // Position 0 is the month header, since the picture sits at 1, and clicking it starts no
        // activity.
        clickItem(files, R.id.rcv_conversation_chatFile, 0);
        assertNull(shadowOf(files).getNextStartedActivity());
    }

    @Test
    public void job61_netDiskFiles() {
        // The file URL is the backend's base URL with "/api/" swapped for the net disk path of
        // file 4.
        String url = Backend.baseUrl().replace("/api/", "/netdisk/file/4");
        // Two attachments share the name: the first, with no file id, points to a static picture,
        // and the second to net disk file 4.
        ConversationInfoActivity info = info("项目讨论组", 301, "107", "文件分享",
                attachment("2", "欢迎.txt", Backend.baseUrl().replace("/api/", "/oss/static/app1.png"), null), attachment("4", "欢迎.txt", url, "4"));
        click(info, R.id.it_conversation_info_file);
        NetDiskFileActivity files = next(info, NetDiskFileActivity.class);
        ((SearchView) files.findViewById(R.id.searchView)).setQuery("欢迎", false);
        clickRow(files, R.id.rcv_conversation_netDiskFile, "欢迎.txt");
        // Opening a file must start some activity; only that one was started is checked.
        assertNotNull(shadowOf(files).getNextStartedActivity());
        edit(files, R.id.rcv_conversation_netDiskFile);
        click(files, R.id.ib_group_file_upload);
        NetDiskFileListActivity disk = next(files, NetDiskFileListActivity.class);
        clickRow(disk, R.id.rcv_netDisk_files, "共享");
        click(disk, R.id.toolbar_right);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        done(files, disk);
        waitFor("the copy", () -> "已存入网盘".equals(ShadowToast.getTextOfLatestToast()));
        // The copy must sit under parent 3 with a size of 21 and its name.
        assertTrue(Backend.disk().toString(), Backend.disk().toString().contains("parent=3, size=21, name=欢迎.txt"));
    }

    /** The chat files of 项目讨论组 once 王五 has posted a picture into it. */
    static ChatFilesActivity chatFilesWithAPicture() {
        // The picture is served from the backend's static path, 64 × 64 as attachment sets it.
        ConversationInfoActivity info = info("项目讨论组", 301, "103", "[图片]", attachment("2", "photo1.png",
                Backend.baseUrl().replace("/api/", "/oss/static/photo1.png"), null));
        click(info, R.id.it_conversation_info_chatFile);
        ChatFilesActivity files = next(info, ChatFilesActivity.class);
        // Files are grouped by month, so the "本月" header shows that the picture has loaded.
        waitFor("the picture", () -> texts(files).contains("本月"));
        return files;
    }

    /** Enters the edit mode of a file list and ticks its first file. */
    static void edit(Activity files, int listId) {
        click(files, R.id.toolbar_right);
        // In the chat-file list position 0 is the month header, so the first file is at 1; the
        // other lists start their files at 0.
        clickItem(files, listId, listId == R.id.rcv_conversation_chatFile ? 1 : 0);
    }

    static Map<String, Object> attachment(String type, String name, String url, String fileId) {
        // content repeats the name, width and height are fixed at 64 as doubles, original is 0,
        // and fileId may be null.
        Map<String, Object> a = new HashMap<>();
        a.put("type", type);
        a.put("name", name);
        a.put("content", name);
        a.put("url", url);
        a.put("fileId", fileId);
        a.put("width", 64.0);
        a.put("height", 64.0);
        a.put("original", 0);
        return a;
    }

    static <T extends View> T view(View v, Class<T> type) {
        // Depth-first in child order, returning the first view of that type, or null when there is
        // none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = view(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        return null;
    }

    @Test
    public void job58_clearHistory() {
        ConversationInfoActivity info = info("项目讨论组", 301);
        click(info, R.id.tv_conversation_info_clearChatMsg);
        click(info, R.id.btn_clear_message_confirm);
        // Clearing removes the local messages of chat 301, so there is no latest message left.
        assertNull(SQLs.getLatestMessage("301"));
        info.onBackPressed();
        // Going back then reports the clear through its result code.
        assertEquals(ConversationInfoActivity.RESULT_CODE_CLEAR_CONVERSATION_MESSAGES, shadowOf(info).getResultCode());
    }

    /** The QR code the screen shows, once drawn. */
    static Bitmap qrCode(GroupQRCodeActivity qr) {
        ImageView view = (ImageView) qr.findViewById(R.id.iv_group_qrCode);
        // The code is drawn asynchronously, and until it is the drawable is not a BitmapDrawable.
        waitFor("the QR code", () -> view.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static String decode(Bitmap b) {
        // Pixels are copied row by row with a stride equal to the width, the layout
        // RGBLuminanceSource reads.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        } catch (Exception e) {
            // Any decode failure, such as no code found, is rethrown as an AssertionError so the
            // test fails with its cause attached.
            throw new AssertionError(e);
        }
    }
}
