/*
 * Settings screen for the web-client session. A checkbox switches the phone's silent state, and a
 * bottom sheet confirms the web-client logout. initWidget builds a WebClientSettingPresenter and
 * hands it every network action; the presenter reports back through showToast and back. The silent
 * flag in MyApp.instance sets the starting checkbox, icon and label, and the presenter's success
 * callbacks write it back. A dimming blackView behind the sheet follows the sheet's slide, and
 * tapping it collapses the sheet.
 */
package com.eltevel.wechat.ui.webclient;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevel.common.BindView;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.MyApp;
import com.eltevel.wechat.base.BaseActivity;

public class WebClientSettingActivity extends BaseActivity implements WebClientSettingContract.View
{
    /**
     * Dim overlay behind the bottom sheet; its alpha follows the sheet's slide offset.
     */
    @BindView(id = R.id.blackView)
    public View blackView;

    @BindView(id = R.id.tv_phone_voice_state)
    private TextView tv_phone_voice_state;

    @BindView(id = R.id.cb_phone_voice_state)
    private CheckBox cb_phone_voice_state;

    @BindView(id = R.id.iv_phone_voice_state)
    private ImageView iv_phone_voice_state;

    @BindView(id = R.id.layout_bottomSheet)
    private LinearLayout layout_bottomSheet;

    /**
     * Views bound with click = true are the ones handled by id in onClick below.
     */
    @BindView(id = R.id.tv_web_logout, click = true)
    private TextView tv_web_logout;

    @BindView(id = R.id.btn_logout, click = true)
    private Button btn_logout;

    @BindView(id = R.id.btn_cancel, click = true)
    private Button btn_cancel;

    private WebClientSettingPresenter webClientSettingPresenter;
    /**
     * Controls the logout confirmation sheet. tv_web_logout expands it; cancel, logout or a tap on
     * blackView collapse it.
     */
    private BottomSheetBehavior behavior;

    @Override
    protected void setRootView()
    {
        setContentView(R.layout.activity_webclient_setting);
    }

    @Override
    protected void initWidget()
    {
        super.initWidget();
        setLeftText("关闭");
        webClientSettingPresenter = new WebClientSettingPresenter(this);

        // behavior is assigned a few lines later, but the listener reads it only when tapped, so
        // it is set by then.
        blackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        behavior = BottomSheetBehavior.from(layout_bottomSheet);
        behavior.setBottomSheetCallback(new BottomSheetCallback());

        // Starting state comes from the app-wide flag. This runs before the change listener is
        // attached, so setChecked here sends no request.
        cb_phone_voice_state.setChecked(MyApp.instance.isClientOnSilent());
        iv_phone_voice_state.setImageResource(MyApp.instance.isClientOnSilent()? R.drawable.icon_phone_mute : R.drawable.icon_phone_unmute);
        tv_phone_voice_state.setText(MyApp.instance.isClientOnSilent()? "手机静音" : "手机不静音");

        cb_phone_voice_state.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Icon and label change at once. MyApp's flag changes only when the presenter gets
                // a successful reply.
                if (isChecked)
                {
                    iv_phone_voice_state.setImageResource(R.drawable.icon_phone_mute);
                    tv_phone_voice_state.setText("手机静音");
                    webClientSettingPresenter.clientOnSilent();
                }
                else
                {
                    iv_phone_voice_state.setImageResource(R.drawable.icon_phone_unmute);
                    tv_phone_voice_state.setText("手机不静音");
                    webClientSettingPresenter.clientOffSilent();
                }
            }
        });
    }

    @Override
    public void onClick(android.view.View v)
    {
        // Logout sends webOffline and collapses the sheet without waiting. The presenter closes
        // the screen only when the reply succeeds.
        switch (v.getId())
        {
            case R.id.tv_web_logout:
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            case R.id.btn_logout:
                webClientSettingPresenter.webOffline();
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
            case R.id.btn_cancel:
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
        }
        // Every click is also passed on to BaseActivity, including the ids handled above.
        super.onClick(v);
    }

    @Override
    public void showToast(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void back()
    {
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pending requests are cleared at destroy. A reply arriving after that neither updates this
        // screen nor changes MyApp's flag.
        webClientSettingPresenter.unSubscribe();
    }

    @Override
    public Context getContext()
    {
        return this;
    }

    /**
     * The overlay is hidden once the sheet settles collapsed or hidden. While the sheet moves,
     * onSlide shows the overlay and sets its alpha to the offset. For example, at 0.5 (half open)
     * the overlay is half opaque, so the dim deepens as the sheet opens.
     */
    private class BottomSheetCallback extends BottomSheetBehavior.BottomSheetCallback {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN
                    || newState == BottomSheetBehavior.STATE_COLLAPSED) {
                blackView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            blackView.setVisibility(View.VISIBLE);
            ViewCompat.setAlpha(blackView, slideOffset);
        }
    }
}
