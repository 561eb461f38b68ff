/*
 * Covers the login flows: plain login, the SMS check for an untrusted device, replacing an initial
 * password, the forgotten-password steps, the usage guide and a forced logout. loginScreen fills
 * in and submits a fresh login screen; the next screen is then read with next. returnResult passes
 * a closed child screen's result back to the screen that started it by hand. Checks go to what the
 * user sees, through toasts, texts and dialogs, and to what the Backend stored, such as passwords
 * and SMS codes.
 */
package com.eltevel.wechat.ui.login;

import android.app.Activity;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.ui.home.HomeActivity;
import com.eltevel.wechat.ui.webview.WebViewActivity;
import com.eltevel.wechat.utils.Cache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3-7 and 10 of the survey: logging in, device trust, passwords, the guide page, forced logout. */
public class LoginJobsTest extends AppTestCase {

    private static LoginActivity loginScreen(String name, String pwd) {
        // Builds a new login screen through its whole lifecycle, so each call starts with empty
        // fields and no state from an earlier screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editText_login_name, name);
        type(login, R.id.editText_login_pwd, pwd);
        click(login, R.id.button_login);
        return login;
    }

    private static void toast(String expected) {
        waitFor("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The child screen closed with its result; hands the result to the screen that started it. */
    private static void returnResult(Activity from, Activity child) {
        // Idling the main looper for two seconds runs a delayed finish the child may post. Results
        // are not passed between activities here on their own, so receiveResult hands the child's
        // result code and data to from by hand.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(child.isFinishing());
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    @Test
    public void job03_logIn() {
        // An empty name with a password is refused on the spot with the input hint toast, and no
        // login is attempted.
        LoginActivity login = loginScreen("", "123456");
        toast(login.getString(R.string.login_input_hint));
        HomeActivity home = login("zhangsan", "123456");
        assertEquals("张三", SQLs.me().getName());
        assertEquals("10001", Cache.getConstant(home, "userId"));
    }

    @Test
    public void job04_untrustedDeviceBySmsCode() {
        LoginActivity login = loginScreen("lisi", "123456");
        SmsVerificationActivity sms = next(login, SmsVerificationActivity.class);
        click(sms, R.id.btn_getSmsCode);
        waitFor("the SMS code", () -> Backend.lastSmsCode("lisi") != null);
        String code = Backend.lastSmsCode("lisi");
        // The wrong code is chosen to differ from the real one: 111111 if the real code is 000000,
        // otherwise 000000. This makes the first confirm always fail.
        type(sms, R.id.et_sms_verification, code.equals("000000") ? "111111" : "000000");
        click(sms, R.id.btn_sms_verification_confirm);
        toast("验证码错误");
        type(sms, R.id.et_sms_verification, code);
        click(sms, R.id.btn_sms_verification_confirm);
        waitFor("the code to pass", sms::isFinishing);
        returnResult(login, sms);
        bindableXmppService();
        // The home screen follows only after the verified result has reached the login screen.
        next(login, HomeActivity.class);
        assertEquals("李四", SQLs.me().getName());
    }

    @Test
    public void job05_replaceInitialPassword() {
        LoginActivity login = loginScreen("wangwu", "111111");
        ModifyOriginalPwdActivity modify = next(login, ModifyOriginalPwdActivity.class);
        // The hint shows the phone number with only its first three and last four digits.
        waitFor("the masked number", () -> texts(modify).contains("验证码将发送至138****0003"));
        click(modify, R.id.btn_getSmsCode);
        waitFor("the SMS code", () -> Backend.lastSmsCode("wangwu") != null);
        type(modify, R.id.et_currentPassword, "111111");
        type(modify, R.id.et_newPassword, "abcdef");
        type(modify, R.id.et_confirm_newPassword, "abcdef");
        type(modify, R.id.et_sms_verification, Backend.lastSmsCode("wangwu"));
        // abcdef has no digit, so the first submit is refused with the 6-20 letters-and-digits
        // rule. abc123 then passes.
        click(modify, R.id.button_code_submitNewPwd);
        toast("为了保证您的账户安全，请您设置6-20位长度的密码，需包含字母和数字。");
        type(modify, R.id.et_newPassword, "abc123");
        type(modify, R.id.et_confirm_newPassword, "abc123");
        click(modify, R.id.button_code_submitNewPwd);
        toast(modify.getString(R.string.changePwd_sucess));
        returnResult(login, modify);
        // After the change the login screen clears its password field, and the backend now holds
        // the new password.
        assertEquals("", ((android.widget.EditText) login.findViewById(R.id.editText_login_pwd)).getText().toString());
        assertEquals("abc123", Backend.password("wangwu"));
    }

    @Test
    public void job06_forgottenPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.textview_ForgotPassword);
        ForgotPwdActivity forgot = next(login, ForgotPwdActivity.class);
        click(forgot, R.id.btn_getSmsCode);
        toast(forgot.getString(R.string.please_enter_your_account));
        type(forgot, R.id.et_userName, "zhangsan");
        click(forgot, R.id.btn_getSmsCode);
        waitFor("the hint", () -> texts(forgot).contains("验证码已发送至手机138****0001"));
        type(forgot, R.id.et_sms_verification, Backend.lastSmsCode("zhangsan"));
        click(forgot, R.id.btn_sms_verification_confirm);
        // The new-password step shows only once the SMS code has passed.
        waitFor("the password step", () -> forgot.findViewById(R.id.linear_Password).isShown());
        type(forgot, R.id.et_newPassword, "newpw1");
        type(forgot, R.id.et_confirm_newPassword, "newpw1");
        click(forgot, R.id.button_code_submitNewPwd);
        toast(forgot.getString(R.string.changePwd_sucess));
        // Gives the screen's delayed finish time to run after the success toast.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(forgot.isFinishing());
        assertEquals("newpw1", Backend.password("zhangsan"));
    }

    /** Asking for a second code after a visit to the SMS app (the screen stopped and came back). */
    @Test
    public void forgottenPassword_codeAskedAgainAfterLeaving() {
        ActivityController<ForgotPwdActivity> controller = Robolectric.buildActivity(ForgotPwdActivity.class).setup();
        ForgotPwdActivity forgot = controller.get();
        type(forgot, R.id.et_userName, "zhangsan");
        click(forgot, R.id.btn_getSmsCode);
        // Both conditions are needed: the code must exist and the button must be disabled, which
        // shows that its countdown is running.
        waitFor("the code", () -> Backend.lastSmsCode("zhangsan") != null && !forgot.findViewById(R.id.btn_getSmsCode).isEnabled());
        // Stops and restarts the screen, as when the user leaves for the SMS app and comes back.
        controller.pause().stop().restart().start().resume();
        // Idling 61 seconds of main-looper time lets the countdown, which survived the restart,
        // run out. After that the button must be enabled again.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(forgot.findViewById(R.id.btn_getSmsCode).isEnabled());
        String first = Backend.lastSmsCode("zhangsan");
        click(forgot, R.id.btn_getSmsCode);
        // A second request must store a code different from the first and disable the button
        // again.
        waitFor("a second code", () -> !first.equals(Backend.lastSmsCode("zhangsan")) && !forgot.findViewById(R.id.btn_getSmsCode).isEnabled());
    }

    @Test
    public void job07_usageGuide() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.button_about);
        WebViewActivity web = next(null, WebViewActivity.class);
        waitFor("the guide page", () -> "https://portal.example/privacy/guide.html"
                .equals(shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl()));
    }

    @Test
    public void job10_forcedLogout() {
        HomeActivity home = login("zhangsan", "123456");
        // The account is disabled only once the XMPP session is authenticated. The prompt is then
        // expected without any action from the user.
        waitFor("XMPP login", xmpp::isAuthenticated);
        Backend.disableAccount(10001, "账号异常，请联系管理员");
        waitFor("the prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.getContentView().getText().toString().contains("账号异常"));
        // The access token is already cleared while the prompt is still open.
        assertNull(Cache.getConstant(home, "accesstoken"));
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        LoginActivity login = next(home, LoginActivity.class);
        assertTrue(home.isFinishing());
        type(login, R.id.editText_login_name, "zhangsan");
        type(login, R.id.editText_login_pwd, "123456");
        click(login, R.id.button_login);
        // Logging in again with the disabled account fails, and the backend's reason is shown as a
        // toast.
        toast("账号异常，请联系管理员");
    }
}
