/*
 * Opens the settings screen from the home screen's fifth tab and checks four settings. The silent
 * toggle must be saved both locally and on the server. The earpiece or speaker toggle is kept in
 * the cache key speakerPhoneOn. Clearing the cache asks for confirmation and empties the cache
 * folder. The chat font size choice is applied and kept. Three of the tests rebuild the screen
 * afterwards to show the value persists.
 */
package com.eltevel.wechat.ui;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevel.wechat.AppTestCase;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.ui.home.HomeActivity;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.widget.ReboundToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 19-22 of the survey: the settings screen, reached from the Me tab. */
public class SettingJobsTest extends AppTestCase {

    /** Logs in as zhangsan and opens 我 -> 设置. */
    public static SettingActivity openSettings() {
        // After login, the fifth tab button (index 4) is checked to show the page that holds the
        // setting entry.
        HomeActivity home = login("zhangsan", "123456");
        ((RadioButton) ((RadioGroup) home.findViewById(R.id.rg_home_tabs)).getChildAt(4)).setChecked(true);
        click(home, R.id.itv_self_setting);
        return next(home, SettingActivity.class);
    }

    @Test
    public void job19_globalDoNotDisturb() {
        SettingActivity settings = openSettings();
        assertFalse(((ReboundToggleButton) settings.findViewById(R.id.rtb_setting_silent)).isToggleOn());
        click(settings, R.id.rtb_setting_silent);
        // The toggle's result is polled, not read once, before the server row is compared.
        waitFor("the silent setting", () -> "1".equals(SQLs.me().getIsSilent()));
        assertEquals("1", Backend.row(4, 10001).get("isSilent"));
        // A new activity reads the stored value, so its toggle must now start on.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((ReboundToggleButton) settings.findViewById(R.id.rtb_setting_silent)).isToggleOn());
    }

    @Test
    public void job20_earpieceOrSpeaker() {
        SettingActivity settings = openSettings();
        click(settings, R.id.rtb_setting_audioMode);
        // The default true makes the check fail unless false was actually stored by the first tap.
        assertFalse(Cache.getConstant(settings, "speakerPhoneOn", true));
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The toggle shows on while speakerPhoneOn is false.
        assertTrue(((ReboundToggleButton) settings.findViewById(R.id.rtb_setting_audioMode)).isToggleOn());
        click(settings, R.id.rtb_setting_audioMode);
        // The default false makes the check pass only if true was stored by the second tap.
        assertTrue(Cache.getConstant(settings, "speakerPhoneOn", false));
    }

    @Test
    public void job21_clearTheCache() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.html");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 2 MiB of zeros make the reported size at least 2.00 MB.
            out.write(new byte[2 * 1024 * 1024]);
        }
        SettingActivity settings = openSettings();
        TextView label = (TextView) settings.findViewById(R.id.btn_setting_clear);
        // At least the 2 MB just cached (pictures cached by earlier screens may add to it).
        waitFor("the cache size", () -> label.getText().toString().matches("清除缓存\\(([2-9]|\\d\\d+)\\.\\d\\dMB\\)"));
        // 否 keeps everything.
        click(settings, R.id.btn_setting_clear);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // The negative button must leave the file in place.
        assertTrue(cached.exists());
        click(settings, R.id.btn_setting_clear);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The label is polled, so the clearing may finish after the click returns.
        waitFor("the cache to be cleared", () -> label.getText().toString().equals("清除缓存(0.0MB)"));
        assertFalse(cached.exists());
    }

    @Test
    public void job22_chatFontSize() {
        SettingActivity settings = openSettings();
        click(settings, R.id.it_setting_fontSize);
        FontSizeActivity font = next(settings, FontSizeActivity.class);
        ((RadioGroup) font.findViewById(R.id.radioMatterType)).check(4);
        // Checks button id 4 directly. Text size in pixels divided by scaledDensity gives sp; for
        // example, 40 px at scaledDensity 2 is 20 sp.
        assertEquals(20f, ((TextView) font.findViewById(R.id.textCancel1)).getTextSize() / font.getResources().getDisplayMetrics().scaledDensity, 0.01);
        // The default 16 would fail the check, so the value 20 must have been stored.
        assertEquals(20f, Cache.getConstant(font, "converstionFontSize", 16f), 0.01);
        font = Robolectric.buildActivity(FontSizeActivity.class).setup().get();
        // A fresh screen must restore the saved choice as checked id 4.
        assertEquals(4, ((RadioGroup) font.findViewById(R.id.radioMatterType)).getCheckedRadioButtonId());
    }
}
