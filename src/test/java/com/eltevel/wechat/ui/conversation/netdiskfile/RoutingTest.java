/*
 * Checks under Robolectric that ARouter finds its generated routes and providers. One test clicks
 * the login screen's about button and expects a WebViewActivity intent that carries a rootUrl
 * extra. The other builds NetDiskFileActivity and expects its urlOpenService field to hold a
 * UrlOpenServiceImpl. tearDown resets ARouter after each test.
 */
package com.eltevel.wechat.ui.conversation.netdiskfile;

import android.content.Intent;

import com.alibaba.android.arouter.launcher.ARouter;
import com.eltevel.wechat.R;
import com.eltevel.wechat.service.UrlOpenServiceImpl;
import com.eltevel.wechat.ui.login.LoginActivity;
import com.eltevel.wechat.ui.webview.WebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ARouter under Robolectric: the routes and providers that the annotation processor generated are found. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    @After
    public void tearDown() {
        // ARouter's destroy only takes effect in debug mode, so openDebug must come first for the
        // next test to get a freshly initialised router.
        ARouter.openDebug();
        ARouter.getInstance().destroy();
    }

    @Test
    public void helpButtonOpensTheGuideThroughTheRoute() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.button_about).performClick();
        // The shadow only records the intent and launches nothing; if the click started no
        // activity, this is null and getComponent below throws.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://portal.example/privacy/guide.html", next.getStringExtra("rootUrl"));
    }

    @Test
    public void urlOpenServiceIsInjected() {
        Intent intent = new Intent().putExtra("conversationId", "1");
        // The activity is built with a conversationId extra, the same key HistoryWorkGroupJobsTest
        // reads from the intent that opens this screen.
        NetDiskFileActivity activity = Robolectric.buildActivity(NetDiskFileActivity.class, intent).setup().get();
        assertTrue(activity.urlOpenService instanceof UrlOpenServiceImpl);
    }
}
