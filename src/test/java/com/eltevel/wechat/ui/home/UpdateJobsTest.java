/*
 * Checks what HomeActivity runs after login and after an app update. The incremental sync must
 * fill the tables that SQLs queries, and sync again when the app comes back from the background.
 * The APK download must be installed only when its signature matches the installed one. The
 * database must be upgraded when SplashActivity starts on an old schema. downloadUpdate sets the
 * shadow package info for the installed app and the downloaded archive before it confirms the
 * dialog, so the check after download sees the signatures each test chose.
 */
package com.eltevel.wechat.ui.home;

import android.app.Instrumentation;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.app.MyApp;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.ui.SplashActivity;
import com.eltevel.wechat.utils.DbUpgradeUtil;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The incremental data update and jobs 118-119: what Home runs after login and after an app update. */
public class UpdateJobsTest extends AppTestCase {

    @Test
    public void loginFillsTheTablesTheScreensQuery() {
        login("zhangsan", "123456");
        assertEquals("张三", SQLs.me().getName());
        // The three root organizations here are the baseline that secondUpdateAppliesChanges
        // expects to fall to two.
        assertEquals(3, SQLs.getAllRootOrganizes().size());
        assertEquals("办公室", SQLs.getMyOrganizeNames("10001"));
        assertTrue(SQLs.isWorkGroupOwner("10001", "200"));
        assertFalse(SQLs.isGroupMember("10001", "201"));
        assertEquals("301", SQLs.getConversationByWorkGroupId("200").getId());
        assertEquals("120", SQLs.getGlobalSettingValueByName("msgDrawSeconds"));
        assertEquals("[办公]", SQLs.getEmojiPacks().toString());
    }

    @Test
    public void secondUpdateAppliesChanges() {
        HomeActivity home = login("zhangsan", "123456");
        // The edits are made after the first sync, so only a second sync can deliver the renamed
        // person and the deleted record.
        Backend.edit(4, 10002, "name", "李四四");
        Backend.edit(1, 103, "deleted", "1");
        // the app goes to the background and comes back: Home starts again and syncs what changed
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Stopping, trimming memory with TRIM_MEMORY_UI_HIDDEN, then restarting and starting in
        // this order imitates a trip to the background, which must make Home sync again.
        host.callActivityOnStop(home);
        MyApp.instance.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        host.callActivityOnRestart(home);
        host.callActivityOnStart(home);
        waitFor("the change", () -> "李四四".equals(DBManager.getInstance().findById("10002", Person.class).getName()));
        // One root organization fewer than after login shows that the deletion was applied.
        assertEquals(2, SQLs.getAllRootOrganizes().size());
        // The log must contain getIncrementalUpdates twice, so the second sync really reached the
        // server.
        assertTrue(Backend.log().toString().matches(".*getIncrementalUpdates.*getIncrementalUpdates.*"));
    }

    /** Logs in while the server offers version 37 and confirms the version dialog; the installed app and the APK carry these signatures. */
    private static HomeActivity downloadUpdate(String forced, Signature installed, Signature signed) {
        // The published bytes are the text APK, so the downloaded file can be compared exactly
        // later.
        Backend.publishApk("37", forced, "APK".getBytes());
        HomeActivity home = login("zhangsan", "123456");
        waitFor("the version dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        // The signatures are set after the dialog appears but before it is confirmed; the
        // comparison uses them only once the download finishes.
        shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(home.getPackageName()).signatures = new Signature[]{installed};
        PackageInfo archive = new PackageInfo(); // what the device's package manager reads from the APK
        archive.packageName = home.getPackageName();
        archive.signatures = new Signature[]{signed};
        shadowOf(home.getPackageManager()).setPackageArchiveInfo(apk().getPath(), archive);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // A forced update must leave the negative button without text, and an optional one must
        // give it text.
        assertEquals("true".equals(forced), dialog.getActionButton(DialogAction.NEGATIVE).getText().length() == 0); // no 取消

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return home;
    }

    private static File apk() {
        // Both download tests read the file at this fixed external-storage path.
        return new File(Environment.getExternalStorageDirectory(), "wechat-android.apk");
    }

    @Test
    public void job118_updateTheApp() throws Exception {
        // With matching signatures, the installer must open with the APK MIME type and the file's
        // URI, a success toast must show, and the file must hold the published bytes.
        HomeActivity home = downloadUpdate("false", new Signature("0a0b"), new Signature("0a0b"));
        // getNextStartedActivity consumes each recorded intent, so the condition is polled until
        // the installer intent turns up.
        waitFor("the installer", () -> {
            Intent i = shadowOf(home).getNextStartedActivity();
            return i != null && "application/vnd.android.package-archive".equals(i.getType()) && Uri.fromFile(apk()).equals(i.getData());
        });
        assertEquals("轨道通下载成功", ShadowToast.getTextOfLatestToast());
        assertEquals("APK", new String(Files.readAllBytes(apk().toPath())));
    }

    @Test
    public void forcedUpdateSignedByAnotherKeyIsNotInstalled() {
        // With a different signing key, a failure toast must show, the file must be removed and no
        // activity must be started.
        HomeActivity home = downloadUpdate("true", new Signature("0a0b"), new Signature("0c0d"));
        waitFor("the failure", () -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(apk().exists());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void job119_upgradeTheDatabaseAfterAnUpdate() {
        login("zhangsan", "123456");
        // the database as the previous version left it: old column names, local-time text times, older version
        DBManager.getInstance().checkTableExist(Message.class);
        // Columns are renamed to their older names, and a value is written under the old name, so
        // the upgrade must carry data across the rename.
        DBManager.getInstance().execSQL("ALTER TABLE WorkGroup RENAME COLUMN pinyin TO pingyin");
        DBManager.getInstance().execSQL("ALTER TABLE Collection RENAME COLUMN id TO collectionId");
        DBManager.getInstance().execSQL("UPDATE WorkGroup SET pingyin='xmtlz' WHERE id='200'");
        // The sendTime is stored as local-time text, which the upgrade must turn into an
        // epoch-millisecond number.
        DBManager.getInstance().execSQL("INSERT INTO Message(messageId,conversationId,senderId,type,content,sendTime,state)"
                + " VALUES('9001','303','10003','101','旧消息','2017-01-01 08:00:00','5')");
        // Setting user_version to 2 marks the schema as old; clearing the instance drops the open
        // database so the next start reopens and upgrades it.
        DBManager.getInstance().execSQL("PRAGMA user_version=2");
        DBManager.clearInstance();
        // A server edit made before the restart shows that a sync still runs after the upgrade.
        Backend.edit(4, 10002, "name", "李四四");
        Robolectric.buildActivity(SplashActivity.class).setup();
        next(null, HomeActivity.class);
        waitFor("the refill", () -> "李四四".equals(DBManager.getInstance().findById("10002", Person.class).getName()));
        // The value written under pingyin must now be readable as pinyin.
        assertEquals("xmtlz", DBManager.getInstance().findDbModelBySQL("select pinyin from WorkGroup where id='200'").getString("pinyin"));
        // The old text time must come back as exactly this epoch-millisecond long.
        assertEquals(1483228800000L, (long) SQLs.findMessageByMessageId("9001").getSendTime());
        // After the upgrade, the database named for user 10001 must report version 3.
        assertEquals(3, DbUpgradeUtil.getDbVersion(MyApp.instance, DBManager.genDbName("10001")));
    }
}
