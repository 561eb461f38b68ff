package com.eltevel.wechat;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.service.XmppService;
import com.eltevel.wechat.ui.home.HomeActivity;
import com.eltevel.wechat.ui.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import backend.Backend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the backend stand-in (with prosody) runs in this JVM; the test drives the real screens.
 * Robolectric is the host: it runs started services and binds XmppService as a device would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start(0);
    }

    @Before
    public void resetBackend() throws Exception {
        Backend.reset();
        DBManager.clearInstance();
    }

    /**
     * A device runs one app process; this JVM runs a test after another. The device's shared storage holds its
     * public folders (DCIM, Pictures), as FileProvider's external-path expects. FileProvider keeps the roots it
     * found and AudioPlayerManager its player (both of an earlier test) in statics.
     */
    @Before
    public void resetHost() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(android.os.Environment
                .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM).getParentFile().toPath());
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        java.lang.reflect.Field player = com.eltevel.wechat.audio.AudioPlayerManager.class.getDeclaredField("audioPlayerManager");
        player.setAccessible(true);
        player.set(null, null);
    }

    /** The XmppService that the screens bind (set by bindableXmppService). */
    protected static XmppService xmpp;

    /** Makes XmppService bindable, as the device would; call it once a user is logged in (it reads the user's data). */
    public static XmppService bindableXmppService() {
        Application app = RuntimeEnvironment.getApplication();
        xmpp = Robolectric.buildService(XmppService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XmppService.class),
                xmpp.onBind(new Intent(app, XmppService.class)));
        return xmpp;
    }

    /** The test's XmppService leaves (its connection and receiver would outlive the test). */
    @After
    public void stopXmpp() {
        if (xmpp != null) {
            xmpp.logout();
            xmpp.onDestroy();
            xmpp = null;
        }
    }

    @After
    public void resetRouter() {
        ARouter.openDebug();
        ARouter.getInstance().destroy();
    }

    /** Runs the main looper and the services the app started until the condition holds (40 s at most). */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 40000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                runStartedServices();
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets background work settle for a moment (no condition to wait for). */
    public static void settle() {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
        }
    }

    @SuppressWarnings("unchecked")
    private static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (cls == XmppService.class) continue;
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity that {@code from} (or the application, for ARouter) starts next, created and resumed. */
    public static <T extends Activity> T next(Activity from, final Class<T> expected) {
        final Intent[] started = new Intent[1];
        final Application app = RuntimeEnvironment.getApplication();
        waitFor(expected.getSimpleName() + " to start", () -> {
            Intent i = from == null ? null : shadowOf(from).getNextStartedActivity();
            if (i == null) i = shadowOf(app).getNextStartedActivity();
            while (i != null && !expected.getName().equals(i.getComponent().getClassName())) {
                i = from == null ? null : shadowOf(from).getNextStartedActivity();
                if (i == null) i = shadowOf(app).getNextStartedActivity();
            }
            started[0] = i;
            return i != null;
        });
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** Logs in through the login screen and returns the home screen it opens. */
    public static HomeActivity login(String loginName, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editText_login_name, loginName);
        type(login, R.id.editText_login_pwd, password);
        click(login, R.id.button_login);
        waitFor("the login to finish", () -> shadowOf(login).peekNextStartedActivity() != null);
        bindableXmppService();
        return next(login, HomeActivity.class);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the screen shows (visible TextViews, in layout order). */
    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append('\n').append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Clicks the item at an adapter position of a list, as a finger on its row would. */
    public static void clickItem(Activity activity, int listId, int position) {
        clickItem((RecyclerView) activity.findViewById(listId), position);
    }

    public static void clickItem(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands what a finished screen returns to the screen that started it for a result. */
    public static void returnTo(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts pictures (800x600 PNG) in the device's gallery, newest first, as the media provider lists them. */
    public static File[] galleryPictures(String... names) throws IOException {
        final File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), names[i]);
            try (FileOutputStream out = new FileOutputStream(files[i])) {
                Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.ORIENTATION});
                for (File f : files) rows.addRow(new Object[]{f.getAbsolutePath(), f.length(), 800, 600, 0});
                return rows;
            }

            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        return files;
    }
}
