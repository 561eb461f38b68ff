/*
 * Exercises the media and message-view features of the chat screen under Robolectric. These cover
 * voice recording and playback, pictures from the album, the camera and the full-screen viewer,
 * net-disk files, favourites, mail, SMS and a web-app card. Most tests start with openChat, which
 * logs in, has user 10002 post into conversation 300 and opens the first row of the home list. The
 * helpers find views by id anywhere inside the message list, build attachment maps and serve media
 * through Backend. Results are checked against the server's stored messages and pushed receipts,
 * local Attachment rows, toasts and started intents. The main looper is idled in small steps so
 * that delayed work gets to run.
 */
package com.eltevel.wechat.ui.conversation.chat;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Attachment;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.ui.GifBrowser;
import com.eltevel.wechat.ui.ImagePicker.ImagePicker;
import com.eltevel.wechat.ui.ImagePicker.ui.ImageGridActivity;
import com.eltevel.wechat.ui.ImagePicker.ui.ImagePreviewActivity;
import com.eltevel.wechat.ui.Voice2TextActivity;
import com.eltevel.wechat.ui.collection.CollectionListActivity;
import com.eltevel.wechat.ui.home.HomeActivity;
import com.eltevel.wechat.ui.home.HomeJobsTest;
import com.eltevel.wechat.ui.netdisk.NetDiskFileListActivity;
import com.eltevel.wechat.ui.webview.WebViewActivity;
import com.eltevel.wechat.ui.webview.WebViewJobsTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.Backend;
import pl.droidsonroids.gif.GifDrawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 68-75 and 81-85 of the survey: voice, pictures, files and message views in a chat. */
@SuppressWarnings("unchecked")
public class ChatMediaJobsTest extends AppTestCase {

    @Test
    public void job68_sendVoiceMessage() {
        // Starting with a text message gives the chat a bubble to wait on.
        ChatActivity chat = openChat("101", "在吗");
        // The microphone and storage permissions are granted before the record button is used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The voice button swaps the text box for the hold-to-record button.
        click(chat, R.id.inputBox_btn_voice);
        View record = chat.findViewById(R.id.inputBox_btn_record);
        // A zero-second hold sends DOWN and UP back to back, which must be refused with the
        // too-short toast.
        hold(record, 0);
        assertEquals("说话时间太短", ShadowToast.getTextOfLatestToast());
        // A three-second hold idles the looper 30 times for 100 ms each, and a voice message must
        // be posted.
        hold(record, 3);
        waitFor("the voice message posted", () -> last("102") != null);
        Map<String, Object> att = attachment(last("102"));
        assertTrue(((Number) att.get("duration")).longValue() > 0);
        // Only the first six bytes of the uploaded file are read as text, and they must begin with
        // the AMR header.
        assertTrue(new String(Backend.media((String) att.get("url")), 0, 6).startsWith("#!AMR"));
    }


    @Test
    public void job69_playVoiceMessages() {
        // The chat opens on one voice message so that a second one can follow it.
        ChatActivity chat = openChat("102", "[语音]", voice("a.amr"));
        playFirstVoiceThenTheNext(chat, "b.amr");
    }

    @Test
    public void unheardVoiceOfAnotherChatDoesNotStopTheNextVoice() {
        HomeActivity home = login("zhangsan", "123456");
        // A text into conversation 301 makes the group row appear on the home list.
        Backend.post(10002, 301, "101", "大家好");
        waitFor("the group", () -> HomeJobsTest.row(home, R.id.rcv_messages, "项目讨论组") != null);
        HomeJobsTest.row(home, R.id.rcv_messages, "项目讨论组").performClick();
        ChatActivity group = next(home, ChatActivity.class);
        // A voice arrives in conversation 300 while the group chat is open; its local row is
        // awaited so it is stored before the group's voice is sent.
        Backend.post(10002, 300, "102", "[语音]", voice("d.amr"));
        waitFor("lisi's first voice stored", () -> !DBManager.getInstance().findAllByWhere(Message.class,
                "conversationId='300' and type='102'").isEmpty());
        Backend.post(10002, 301, "102", "[语音]", voice("e.amr"));
        // The group's voice is shown once but never played.
        waitFor("the group's voice, left unheard", () -> count(group, R.id.tv_message_voice) == 1);
        group.finish();
        waitFor("lisi's chat", () -> HomeJobsTest.row(home, R.id.rcv_messages, "李四") != null);
        HomeJobsTest.row(home, R.id.rcv_messages, "李四").performClick();
        // In the other chat, playing the first voice must still chain to the next one despite the
        // group voice left unheard.
        playFirstVoiceThenTheNext(next(home, ChatActivity.class), "f.amr");
    }

    @Test
    public void job70_voiceToText() {
        ChatActivity chat = openChat("102", "[语音]", voice("c.amr"));
        // Long-presses the last visible voice bubble to show its menu.
        inChat(chat, R.id.tv_message_voice).performLongClick();
        choose("转文字(仅普通话)");
        Voice2TextActivity v2t = next(chat, Voice2TextActivity.class);
        // The voice bytes are only a header followed by zeros, and the test expects the no-speech
        // reply.
        waitFor("the recognizer's answer", () -> texts(v2t).contains("您好像没说话哦"));
    }

    @Test
    public void job73_alsoSendTextAsSms() {
        ChatActivity chat = openChat("101", "在吗");
        // Item 3 of the "+" panel makes a sent text also start an SMS.
        more(chat, 3);
        type(chat, R.id.inputBox_et_message, "下午开会");
        click(chat, R.id.inputBox_btn_send);
        // Sending starts the SMS intent straight away, and the message is still posted to the
        // server.
        Intent sms = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getDataString().startsWith("smsto:13800000002"));
        assertTrue(sms.getStringExtra("sms_body").endsWith("发来的会话消息：下午开会"));
        // last("101") is the newest text message on the server, and its content must equal the
        // typed text.
        waitFor("the text message posted too", () -> last("101").get("content").equals("下午开会"));
    }

    @Test
    public void job81_emailSelectedMessages() {
        ChatActivity chat = openChat("101", "方案见附件");
        inChat(chat, R.id.tv_message).performLongClick();
        // "更多" switches the message list into selection mode.
        choose("更多");
        // The row index is the count of visible text bubbles minus one; e.g. one bubble gives row
        // 0, whose first clickable view is tapped to select it.
        clickable(((RecyclerView) chat.findViewById(R.id.rv_chat_messages)).getChildAt(count(chat, R.id.tv_message) - 1)).performClick();
        click(chat, R.id.ib_msg_email);
        Intent mail = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The subject must name the peer's chat, and the body must hold the sender's name and the
        // message text.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("\"李四\"的聊天记录"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("李四  "));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("方案见附件"));
    }

    @Test
    public void job74_sendFavouriteIntoChat() {
        ChatActivity chat = openChat("101", "值得收藏的一句话");
        inChat(chat, R.id.tv_message).performLongClick();
        choose("收藏");
        waitFor("the favourite", () -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));
        // Item 4 of the panel opens the favourites list.
        more(chat, 4);
        CollectionListActivity favourites = next(chat, CollectionListActivity.class);
        RecyclerView rows = (RecyclerView) favourites.findViewById(R.id.rcv_collections);
        waitFor("the favourites", () -> rows.getChildCount() > 0);
        // The last favourite row is tapped and sending it into the chat is confirmed.
        clickable(rows.getChildAt(rows.getChildCount() - 1)).performClick();
        confirm();
        // Two stored copies mean the original message plus the relayed one.
        waitFor("the favourite relayed into the chat", () -> Backend.messages().stream()
                .filter(m -> "值得收藏的一句话".equals(m.get("content"))).count() == 2);
    }

    @Test
    public void job82_savePictureToGallery() {
        ChatActivity chat = openChat("103", "[图片]", picture("photo1.png"));
        // Saving needs the downloaded file, so the test waits until the latest picture attachment
        // has a local path.
        waitFor("the picture loaded", () -> localPathOfLastPicture() != null);
        inChat(chat, R.id.iv_picture).performLongClick();
        choose("存入相册");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片已保存至"));
        // At least one file must appear in a folder under the public Pictures directory.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "wechat");
        assertTrue(dir.listFiles().length > 0);
    }

    @Test
    public void job84_viewPicturesFullScreen() {
        ChatActivity chat = openChat("103", "[图片]", picture("photo1.png"));
        Backend.post(10002, 300, "103", "[图片]", picture("photo2.png"));
        // A second picture is posted so the viewer has two pages.
        waitFor("both pictures", () -> count(chat, R.id.iv_picture) == 2);
        // Tapping the first picture must open the viewer on page 0.
        first(chat, R.id.iv_picture).performClick();
        frames();
        Dialog viewer = ShadowDialog.getLatestDialog();
        // The pager is reached as the first child of the first child of the dialog's content view.
        ViewPager pager = (ViewPager) ((ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(1);
        frames();
        // Pages are found by their position tag, so "FrameLayout:1" is the second page.
        View page = pager.findViewWithTag("FrameLayout:1");
        // The long press waits until the page's image view is long-clickable.
        waitFor("the second picture shown", () -> ((ViewGroup) page).getChildAt(0).isLongClickable());
        ((ViewGroup) page).getChildAt(0).performLongClick();
        frames();
        RecyclerView ops = (RecyclerView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // The long press shows a list of five operations; tapping the fifth must close the viewer.
        assertEquals(5, ops.getChildCount());
        ops.getChildAt(4).performClick();
        settle();
        assertFalse(viewer.isShowing());
    }

    @Test
    public void job71_sendPicturesFromAlbumAndCamera() throws Exception {
        ChatActivity chat = openChat("101", "发几张照片");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The album gets two images to list.
        galleryPictures("a.png", "b.png");
        // Item 0 of the "+" panel opens the album.
        more(chat, 0);
        ImageGridActivity album = next(chat, ImageGridActivity.class);
        GridView grid = (GridView) album.findViewById(R.id.ip_gridview);
        // Both grid cells are picked by position, 0 and 1.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        // Ticking the original box is what makes the posted attachment carry original 1.
        click(album, R.id.ip_cb_origin);
        click(album, R.id.ip_btn_ok);
        returnTo(chat, album);
        waitFor("two pictures posted", () -> sentPictures() == 2);
        assertEquals(1, ((Number) attachment(last("103")).get("original")).intValue());

        // Item 1 of the panel starts the camera through a capture intent, which the test answers
        // itself.
        more(chat, 1);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo is written as a 640x480 JPEG to the file the picker expects, before the camera
        // result is delivered.
        try (FileOutputStream out = new FileOutputStream(ImagePicker.getInstance().getTakeImageFile())) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        ImagePreviewActivity preview = next(chat, ImagePreviewActivity.class);
        click(preview, R.id.ip_btn_ok);
        returnTo(chat, preview);
        // Three pictures in all: two from the album and one from the camera.
        waitFor("the photo posted", () -> sentPictures() == 3);
    }

    @Test
    public void job72_shareNetDiskFileIntoChat() {
        ChatActivity chat = openChat("101", "把说明发我");
        // Item 2 of the panel opens the net disk.
        more(chat, 2);
        NetDiskFileListActivity disk = next(chat, NetDiskFileListActivity.class);
        RecyclerView files = (RecyclerView) disk.findViewById(R.id.rcv_netDisk_files);
        waitFor("the net disk", () -> ((BaseQuickAdapter) files.getAdapter()).getData().size() == 3);
        // The entry at index 2 is chosen and sharing it is confirmed.
        clickItem(disk, R.id.rcv_netDisk_files, 2);
        confirm();
        // The net-disk screen finishes once the share link has been made.
        waitFor("the share link", () -> disk.isFinishing());
        returnTo(chat, disk);
        waitFor("the file card posted", () -> last("107") != null);
        // The second attachment of the file card holds the file, and its url must be a net-disk
        // share link.
        Map<String, Object> file = ((List<Map<String, Object>>) last("107").get("attachments")).get(1);
        assertEquals("欢迎.txt", file.get("name"));
        assertTrue(((String) file.get("url")).contains("/netdisk/s/"));
    }

    @Test
    public void job75_useIntegratedAppFromChat() throws Exception {
        ChatActivity chat = openChat("101", "周五的日程发一下");
        // Item 5 of the panel opens the integrated app for a result, with request code 108.
        more(chat, 5);
        waitFor("the app page", () -> shadowOf(chat).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult page = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(108, page.requestCode);
        assertTrue(page.intent.getExtras().getString("rootUrl").contains("schedule.html?openId="));
        // the page (a web app) hands back the schedule it shares through the bridge
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page.intent).setup().get();
        // The bridge call shares a type "105" card, and this must finish the page.
        WebViewJobsTest.call(web, "shareSchedule",
                "{\"type\":\"105\",\"content\":\"周五例会\",\"attachments\":[{\"type\":\"2\",\"title\":\"日程\",\"content\":\"周五例会\"}]}");
        assertTrue(web.isFinishing());
        // The page's result is handed back to the chat explicitly, since the two activities are
        // not linked.
        shadowOf(chat).receiveResult(page.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        // last("105") is checked for null before its content is read.
        waitFor("the schedule posted", () -> last("105") != null && "周五例会".equals(last("105").get("content")));
    }

    @Test
    public void job83_savePictureToNetDisk() {
        ChatActivity chat = openChat("103", "[图片]", picture("photo3.png"));
        waitFor("the picture loaded", () -> localPathOfLastPicture() != null);
        saveToNetDisk(chat);
        waitFor("saved", () -> "已存入网盘".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pictureThatNeverLoadedIsNotSavedToNetDisk() {
        // The url names a file the test server does not hold, so the picture is never stored
        // locally and saving must fail with a toast.
        ChatActivity chat = openChat("103", "[图片]", att("type", "2", "url", Backend.baseUrl().replace("/api/", "/oss/files/missing.png"),
                "width", 64f, "height", 64f, "original", 0));
        saveToNetDisk(chat);
        waitFor("the failure", () -> "存入网盘失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Saves the chat's last picture into the first folder of the net disk. */
    private static void saveToNetDisk(ChatActivity chat) {
        // Long-presses the chat's last visible picture to show its menu.
        inChat(chat, R.id.iv_picture).performLongClick();
        choose("存入网盘");
        NetDiskFileListActivity disk = next(chat, NetDiskFileListActivity.class);
        RecyclerView files = (RecyclerView) disk.findViewById(R.id.rcv_netDisk_files);
        // The root of the net disk lists three entries; entry 0 is opened as a folder, which then
        // lists one entry.
        waitFor("the net disk", () -> ((BaseQuickAdapter) files.getAdapter()).getData().size() == 3);
        settle();
        clickItem(disk, R.id.rcv_netDisk_files, 0);
        waitFor("the folder", () -> ((BaseQuickAdapter) files.getAdapter()).getData().size() == 1);
        // The toolbar's right button saves into the open folder, after confirmation.
        click(disk, R.id.toolbar_right);
        confirm();
        returnTo(chat, disk);
    }

    @Test
    public void gifStickerShownAndOpened() throws Exception {
        // A 32x32 GIF made with ImageIO is served by the test server and posted as a picture.
        ChatActivity chat = openChat("103", "[图片]", att("type", "2", "url", Backend.media("smile.gif", gif()), "width", 32f, "height", 32f));
        // The GIF view must hold a GifDrawable, and tapping it opens the full-screen browser,
        // which must show one as well.
        waitFor("the GIF shown", () -> ((ImageView) inChat(chat, R.id.giv_picture)).getDrawable() instanceof GifDrawable);
        inChat(chat, R.id.giv_picture).performClick();
        GifBrowser browser = next(chat, GifBrowser.class);
        waitFor("the GIF full screen", () -> ((ImageView) browser.findViewById(R.id.gif_picture)).getDrawable() instanceof GifDrawable);
    }

    @Test
    public void job85_openLinkCard() {
        String link = Backend.baseUrl().replace("/api/", "/oss/static/news.html");
        // The card carries a title attachment plus a separate type "3" attachment that holds the
        // link.
        ChatActivity chat = openChat("105", "链接", att("type", "2", "title", "新闻", "content", "今日要闻", "url", ""),
                att("type", "3", "url", link));
        inChat(chat, R.id.rl_rich_content).performClick();
        WebViewActivity web = next(null, WebViewActivity.class);
        assertEquals(link, web.getIntent().getStringExtra("rootUrl"));
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> voice(String name) {
        // Six header bytes plus 3200 zero bytes; e.g. 6 + 32 * 100 = 3206 bytes in total.
        byte[] amr = new byte[6 + 32 * 100];
        // Only the first six bytes are set, and the rest stay zero.
        System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
        // A duration of 2000 matches the 2000 ms length that the media player shadow reports.
        return att("type", "1", "url", Backend.media(name, amr), "duration", 2000);
    }

    /** Lisi sends a second voice; playing his first one goes on to it, and both count as viewed. */
    private static void playFirstVoiceThenTheNext(ChatActivity chat, String second) {
        // Every source reports a length of 2000 ms, so idling three seconds lets the first voice
        // end and the next one start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Backend.post(10002, 300, "102", "[语音]", voice(second));
        waitFor("the second voice", () -> count(chat, R.id.tv_message_voice) == 2);
        first(chat, R.id.tv_message_voice).performClick();
        // Playing the first voice pushes one receipt, so viewed goes from 0 to 1.
        waitFor("the first voice viewed", () -> viewed() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The chained play of the second voice pushes the second receipt.
        waitFor("the next voice played and viewed", () -> viewed() == 2);
    }

    private static long sentPictures() {
        // Counts type "103" messages on the server sent by user 10001; senderId is read as a
        // Number.
        return Backend.messages().stream().filter(m -> "103".equals(m.get("type")) && ((Number) m.get("senderId")).longValue() == 10001).count();
    }

    private static byte[] gif() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 32x32 RGB image left at all zero pixels, encoded as GIF.
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "gif", out);
        return out.toByteArray();
    }

    private static Map<String, Object> picture(String name) {
        // The static file's url is the base url with "/api/" replaced by "/oss/static/" plus the
        // name.
        return att("type", "2", "url", Backend.baseUrl().replace("/api/", "/oss/static/" + name), "width", 64f, "height", 64f, "original", 0);
    }

    /** How many of lisi's messages zhangsan has viewed (receipts 202 pushed to lisi). */
    private static long viewed() {
        return Backend.pushed(10002).stream().filter(m -> "202".equals(m.get("type"))).count();
    }

    private static String localPathOfLastPicture() {
        List<Attachment> all = DBManager.getInstance().findAllByWhere(Attachment.class, "attachmentType='2'");
        // Returns the local path of the last stored picture attachment, or null when there is
        // none; the path itself can still be null.
        return all.isEmpty() ? null : all.get(all.size() - 1).getLocalPath();
    }

    /**
     * Counts visible views with this id anywhere inside the message list.
     */
    private static int count(Activity chat, int id) {
        List<View> found = new ArrayList<>();
        all(chat.findViewById(R.id.rv_chat_messages), id, found);
        return found.size();
    }

    private static View first(Activity chat, int id) {
        List<View> found = new ArrayList<>();
        all(chat.findViewById(R.id.rv_chat_messages), id, found);
        // Throws when no visible view has the id.
        return found.get(0);
    }

    private static void all(View v, int id, List<View> found) {
        // Only VISIBLE views are collected, and the walk is depth-first, so the list order follows
        // the layout tree.
        if (v.getId() == id && v.getVisibility() == View.VISIBLE) found.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), id, found);
    }

    /** Lisi posts a message into his chat with zhangsan; zhangsan opens it from the message tab. */
    @SafeVarargs
    private final ChatActivity openChat(String type, String content, Map<String, Object>... attachments) {
        HomeActivity home = login("zhangsan", "123456");
        // User 10002 posts into conversation 300, with any attachments passed through.
        Backend.post(10002, 300, type, content, attachments);
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rcv_messages);
        waitFor("the conversation", () -> list.getChildCount() > 0);
        // The first row of the home list is opened, so the conversation that just received the
        // message is expected at the top.
        clickable(list.getChildAt(0)).performClick();
        ChatActivity chat = next(home, ChatActivity.class);
        // The chat counts as ready once at least one message row is laid out.
        waitFor("the messages", () -> ((RecyclerView) chat.findViewById(R.id.rv_chat_messages)).getChildCount() > 0);
        return chat;
    }

    /** Lets a few frames pass, so views lay out. */
    static void frames() {
        // Five steps of 20 ms, 100 ms in all, followed by a settle.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        settle();
    }

    private static void hold(View button, int seconds) {
        long t = SystemClock.uptimeMillis();
        // DOWN at point (10,10) starts the press, and the UP event reuses the same down time.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Ten 100 ms steps per second; zero seconds means no steps at all, so UP follows DOWN at
        // once.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20); // the recorder's thread reads the microphone meanwhile
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        settle();
    }

    /** The last stored message of a type. */
    private static Map<String, Object> last(String type) {
        Map<String, Object> found = null;
        for (Map<String, Object> m : Backend.messages()) {
            // Overwrites on every match, so the last match in server order wins; null when no
            // message has the type.
            if (type.equals(m.get("type"))) found = m;
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> attachment(Map<String, Object> message) {
        // Returns the first attachment; throws when the message has none.
        return ((List<Map<String, Object>>) message.get("attachments")).get(0);
    }

    static Map<String, Object> att(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Keys and values are read in pairs; an odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /** The last view with this id in the chat's message list. */
    static View inChat(Activity chat, int id) {
        List<View> found = new ArrayList<>();
        all(chat.findViewById(R.id.rv_chat_messages), id, found);
        // Throws when no visible view has the id.
        return found.get(found.size() - 1);
    }

    static View clickable(View v) {
        // Depth-first, returns the first view that has a click listener, or null.
        if (v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View c = clickable(((ViewGroup) v).getChildAt(i));
            if (c != null) return c;
        }
        return null;
    }

    /** Taps an item of the chat's "+" panel. */
    static void more(ChatActivity chat, int index) {
        click(chat, R.id.inputBox_btn_more);
        frames();
        // The panel's grid is the first child of the function pager.
        GridView grid = (GridView) ((ViewGroup) chat.findViewById(R.id.frag_pager_function)).getChildAt(0);
        // Items are picked by position; e.g. index 2 opens the net disk in job72.
        grid.performItemClick(null, index, index);
        settle();
    }

    /** Chooses an item of the latest list dialog (MaterialDialog). */
    static void choose(String label) {
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The item is picked by its label's position; indexOf gives -1 when the label is absent.
        d.onItemSelected(d, new View(d.getContext()), d.getItems().indexOf(label), label, false);
        settle();
    }

    static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        settle();
    }
}
