/*
 * Drives the app from its launcher entry. launch resolves the LAUNCHER activity, then keeps
 * building each activity the current one starts until none is started, and returns the last one.
 * The first test checks four things: a first start ends on the intro, a login stores the login id,
 * a later start goes to home, and a start goes to login once the server drops the token. The
 * second test pages through the four intro slides and expects the last slide's tap to lead to
 * login.
 */
package com.eltevel.wechat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.eltevel.wechat.app.MyApp;
import com.eltevel.wechat.ui.SplashActivity;
import com.eltevel.wechat.ui.home.HomeActivity;
import com.eltevel.wechat.ui.intro.IntroActivity;
import com.eltevel.wechat.ui.login.LoginActivity;
import com.eltevel.wechat.utils.Cache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: the LAUNCHER activity of the manifest, followed to the screen it reaches (jobs 1-2). */
public class AppStartTest extends AppTestCase {

    /** Starts the LAUNCHER activity, follows the activities it starts and prints the screen reached with its texts. */
    static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Only the first resolved launcher activity is used.
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Runs queued main-thread tasks before the next activity is built.
            ShadowLooper.idleMainLooper();
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        System.out.println("Screen reached: " + activity.getClass().getName() + "\nTexts:" + texts(activity));
        return activity;
    }

    @Test
    public void job01_launchAndRoute() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        assertEquals(IntroActivity.class, launch().getClass());
        HomeActivity home = login("zhangsan", "123456");
        assertEquals("zhangsan", Cache.getConstant(home, "constant-loginId"));
        // A fresh splash with the saved login must route straight to home.
        next(Robolectric.buildActivity(SplashActivity.class).setup().get(), HomeActivity.class);
        Backend.reset(); // the server forgets the token: 50001
        // Once the token is rejected, the same splash must route to login instead.
        next(Robolectric.buildActivity(SplashActivity.class).setup().get(), LoginActivity.class);
    }

    @Test
    public void job02_introSlides() throws Exception {
        IntroActivity intro = (IntroActivity) launch();
        assertEquals(4, intro.getSlides().size());
        // A tap on the first slide must not start any screen.
        intro.getSlides().get(0).getView().performClick();
        assertNull(shadowOf(intro).getNextStartedActivity());
        for (int i = 1; i < 4; i++) {
            intro.getPager().setCurrentItem(i);
            ShadowLooper.idleMainLooper();
        }
        // After the pager has moved through slides 1 to 3, the last slide must show the finish
        // button.
        assertTrue(intro.getSlides().get(3).getView().findViewById(R.id.btn_finish_intro).isShown());
        intro.getSlides().get(3).getView().performClick();
        assertTrue(intro.isFinishing());
        next(intro, LoginActivity.class);
    }
}
