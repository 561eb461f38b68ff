package com.eltevel.wechat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.eltevel.wechat.app.MyApp;
import com.eltevel.wechat.ui.intro.IntroActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: the LAUNCHER activity of the manifest, followed to the screen it reaches (job 1). */
public class AppStartTest extends AppTestCase {

    /** Starts the LAUNCHER activity, follows the activities it starts and prints the screen reached with its texts. */
    static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            ShadowLooper.idleMainLooper();
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        System.out.println("Screen reached: " + activity.getClass().getName() + "\nTexts:" + texts(activity));
        return activity;
    }

    @Test
    public void firstLaunchShowsTheIntro() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        assertNotNull(MyApp.getContext());
        Activity reached = launch();
        assertEquals(IntroActivity.class, reached.getClass());
    }
}
