/*
 * Shows a static usage-help page whose back button closes the screen.
 */
package com.eltevel.wechat.ui;

import android.view.View;
import android.widget.TextView;

import com.eltevel.common.BindView;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;

public class NetWorkErrorActivity extends BaseActivity {
    /**
     * The title view lives in a static field shared by every instance.
     */
    @BindView(id = R.id.toolbar_title, click = true)
    public static TextView commHeadTitle;
    @BindView(id = R.id.toolbar_left, click = true)
    private TextView commHeadBackBtn;
    @BindView(id = R.id.toolbar_right)
    private TextView commHeadokBtn;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_network_error);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        commHeadTitle.setText("使用帮助");
        commHeadBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static only while it still points at this activity's view, so a newer
        // instance that rebound it keeps its own and a destroyed screen's view is not held.
        if (commHeadTitle != null && commHeadTitle.getContext() == this) {
            commHeadTitle = null;
        }
    }
}
