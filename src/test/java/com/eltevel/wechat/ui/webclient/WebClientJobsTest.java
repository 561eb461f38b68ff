/*
 * Jobs 12 and 13 cover the web-client session. webClientOnline logs in, waits for XMPP
 * authentication and turns the backend web client on. It then waits for the home banner and for
 * onlineWebClientId "10001" in the cache. Job 12 opens the session screen from the banner row,
 * toggles phone muting, and cancels and then confirms the web logout. Job 13 fires the scheduled
 * polling alarm twice. The first poll keeps the banner. After XMPP logs out and the backend turns
 * the web client off, the next poll clears the banner and the cached id and schedules no further
 * alarm.
 */
package com.eltevel.wechat.ui.webclient;

import android.app.AlarmManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.MyApp;
import com.eltevel.wechat.ui.home.HomeActivity;
import com.eltevel.wechat.utils.Cache;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12-13 of the survey: the web-client session screen and the polling of its state. */
public class WebClientJobsTest extends AppTestCase {
    /**
     * The banner text that marks an online web client on the home screen.
     */
    private static final String BANNER = "Web版微信已登录";
    /**
     * The id of the content part of a swipe row, used to reach the row's own view rather than its
     * menu.
     */
    private static final int SWIPE_CONTENT = com.yanzhenjie.recyclerview.swipe.R.id.swipe_content;

    private static HomeActivity webClientOnline() {
        HomeActivity home = login("zhangsan", "123456");
        // Authentication must finish first, so that the backend's change made next can reach the
        // phone as a push.
        waitFor("XMPP login", xmpp::isAuthenticated);
        Backend.webClient(10001, true);
        waitFor("the web-online banner", () -> texts(home).contains(BANNER));
        assertEquals("10001", Cache.getConstant(home, "onlineWebClientId"));
        return home;
    }

    @Test
    public void job12_webClientSession() {
        HomeActivity home = webClientOnline();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rcv_messages);
        ((ViewGroup) list.findViewHolderForAdapterPosition(0).itemView.findViewById(SWIPE_CONTENT)).getChildAt(0).performClick();
        WebClientSettingActivity web = next(home, WebClientSettingActivity.class);
        assertTrue(texts(web).contains("手机静音"));
        // The session starts muted (手机静音), and one tap unmutes it; toast, label and MyApp must all
        // agree.
        click(web, R.id.cb_phone_voice_state);
        waitFor("phone unmuted", () -> "已取消手机静音".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(texts(web).contains("手机不静音"));
        assertFalse(MyApp.instance.isClientOnSilent());
        // Cancelling the logout dialog must leave the screen open; only the second attempt
        // confirms it.
        click(web, R.id.tv_web_logout);
        click(web, R.id.btn_cancel);
        settle();
        assertFalse(web.isFinishing());
        click(web, R.id.tv_web_logout);
        click(web, R.id.btn_logout);
        // The logout is complete when the screen finishes and the banner is gone, and the cached
        // id must be cleared as well.
        waitFor("the web client logged out", () -> web.isFinishing() && !texts(home).contains(BANNER));
        assertEquals(null, Cache.getConstant(home, "onlineWebClientId"));
    }

    @Test
    public void job13_webClientStatePolling() {
        HomeActivity home = webClientOnline();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
        // Fires the earliest scheduled alarm, which triggers one poll; the backend log shows the
        // POST and its 20000 result.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor("a poll", () -> Backend.log().contains("POST /api/webOnlinePolling -> 20000"));
        settle();
        // A poll that finds the web client still online keeps the banner.
        assertTrue(texts(home).contains(BANNER));
        xmpp.logout(); // the phone misses the 603 push; the next poll finds the web client gone
        Backend.webClient(10001, false);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor("the banner gone", () -> !texts(home).contains(BANNER));
        assertEquals(null, Cache.getConstant(home, "onlineWebClientId"));
        // No alarm is left, so polling stops rather than rescheduling once the web client is gone.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
