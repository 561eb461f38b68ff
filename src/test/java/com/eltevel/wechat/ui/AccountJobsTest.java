/*
 * Tests account actions reached from the home screen through the real screens. Changing the
 * password rejects a mismatched confirmation. On success it returns to login, finishes home,
 * clears the stored token and updates the server's password. Logging out likewise returns to login
 * and clears the token. It also ends the XMPP session and shows up in the server log as a logout
 * request.
 */
package com.eltevel.wechat.ui;

import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.ui.home.HomeActivity;
import com.eltevel.wechat.ui.login.LoginActivity;
import com.eltevel.wechat.utils.Cache;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 8-9 of the survey: change the password while logged in, log out. */
public class AccountJobsTest extends AppTestCase {

    @Test
    public void job08_changePassword() {
        HomeActivity home = login("zhangsan", "123456");
        click(home, R.id.itv_self_security);
        ModifyPwdActivity modify = next(home, ModifyPwdActivity.class);
        assertTrue(texts(modify).contains("zhangsan"));
        type(modify, R.id.et_modifyPwd_originalPwd, "123456");
        type(modify, R.id.et_modifyPwd_newPwd, "abc123");
        // The confirmation differs from the new password on purpose, so the first submit must stay
        // on this screen and show the mismatch toast.
        type(modify, R.id.et_modifyPwd_confirmPwd, "abc124");
        click(modify, R.id.toolbar_right);
        assertEquals(modify.getString(R.string.changePwd_inconformity_hint), ShadowToast.getTextOfLatestToast());
        type(modify, R.id.et_modifyPwd_confirmPwd, "abc123");
        click(modify, R.id.toolbar_right);
        next(modify, LoginActivity.class);
        // The toast is checked after login has started, so it must come from the successful change
        // and not from the earlier mismatch.
        assertEquals("密码修改成功，请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(home.isFinishing());
        assertNull(Cache.getConstant(home, "accesstoken"));
        assertEquals("abc123", Backend.password("zhangsan"));
    }

    @Test
    public void job09_logOut() {
        HomeActivity home = login("zhangsan", "123456");
        click(home, R.id.itv_self_setting);
        SettingActivity setting = next(home, SettingActivity.class);
        // Waits for the XMPP login first, so the check after logout shows a real disconnect rather
        // than a session that never started.
        waitFor("XMPP login", xmpp::isAuthenticated);
        click(setting, R.id.btn_setting_logout);
        next(setting, LoginActivity.class);
        assertTrue(home.isFinishing());
        assertNull(Cache.getConstant(home, "accesstoken"));
        assertFalse(xmpp.isAuthenticated());
        // The server log must show the logout request answered with 20000.
        assertTrue(Backend.log().contains("POST /api/logout -> 20000"));
    }
}
