/*
 * Shows a four-slide introduction that hides the action bar, the progress button and the bottom
 * separator, and replaces the default page dots with IntroIndicatorController. Only the last slide
 * gets a finish button. The static navigation-bar check stands on its own and is not called from
 * onCreate.
 */
package com.eltevel.wechat.ui.intro;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.github.paolorotolo.appintro.AppIntro;
import com.eltevel.wechat.R;

import java.lang.reflect.Method;

public class IntroActivity extends AppIntro {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSupportActionBar() can return null when the theme has no action bar, so the hide is
        // guarded.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        addSlide(IntroFragment.newInstance(R.drawable.bg_intro_img_a, false));
        addSlide(IntroFragment.newInstance(R.drawable.bg_intro_img_b, false));
        addSlide(IntroFragment.newInstance(R.drawable.bg_intro_img_c, false));
        addSlide(IntroFragment.newInstance(R.drawable.bg_intro_img_d, true));
        // With the progress button off, the last slide's own button is the only finish control
        // shown here.
        setProgressButtonEnabled(false);
        // The separator view comes from the AppIntro layout, so a missing id gives null and is
        // skipped.
        TextView bottomSeparator = (TextView) findViewById(R.id.bottom_separator);
        if (bottomSeparator != null) {
            bottomSeparator.setVisibility(View.GONE);
        }
        setCustomIndicator(new IntroIndicatorController());
    }

    /**
     * Starts from the framework's boolean resource and then lets the qemu.hw.mainkeys system
     * property override it: "1" gives false, "0" gives true, and any other value keeps the
     * resource answer.
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        // getIdentifier returns 0 when the resource does not exist, so the default false is kept.
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        // SystemProperties is read through reflection, so any failure is swallowed and the
        // resource-based value is returned.
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }
}
