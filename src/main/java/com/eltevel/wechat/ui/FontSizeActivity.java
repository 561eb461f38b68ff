/*
 * Lets the user choose the chat text size from five radio buttons and previews it on three sample
 * chat bubbles with avatars. initWidget builds buttons with ids 0 to 4 for sizes 12, 14, 16, 18
 * and 20, checks the one that matches the cached size and applies that size. Each later selection
 * goes through setTextFontSize, which resizes the samples and writes the size back to Cache under
 * "converstionFontSize".
 */
package com.eltevel.wechat.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.eltevel.common.BindView;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.widget.CharAvatarView;

/**
 * 字体大小设置
 */

public class FontSizeActivity extends BaseActivity implements View.OnClickListener{
    /**
     * imageAvatar1、imageAvatar2：对话左右两边人
     * textCancel1、textCancel2、textCancel3:三人对话
     * radioMatterType：字体大小选择
     */
    @BindView(id = R.id.imageAvatar1)
    private CharAvatarView imageAvatar1;
    @BindView(id = R.id.imageAvatar2)
    private CharAvatarView imageAvatar2;
    @BindView(id = R.id.imageAvatar3)
    private CharAvatarView imageAvatar3;
    @BindView(id = R.id.textCancel1)
    private TextView textCancel1;
    @BindView(id = R.id.textCancel2)
    private TextView textCancel2;
    @BindView(id = R.id.textCancel3)
    private TextView textCancel3;
    @BindView(id = R.id.radioMatterType)
    private RadioGroup radioMatterType;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_font_size);
    }
    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle(R.string.conversation_fone_size);
        setLeftText("设置");
        Person meUser = SQLs.me();

        //设置对话中的三个头像
        imageAvatar3.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The third avatar shows the current user from SQLs.me(); the other two use the same fixed
        // drawable.
        ImageLoaderUtil.getInstance().displayRoundAvatar(meUser.getAvatarUrl(), meUser.getCharacter(), imageAvatar3);
        ImageLoaderUtil.getInstance().displayRoundAvatar("drawable://2131427328", null, imageAvatar1);
        ImageLoaderUtil.getInstance().displayRoundAvatar("drawable://2131427328", null, imageAvatar2);

        //radio选择按钮，设置五种字号
        for (int i = 0; i < 5; i++) {
            final RadioButton radioButton = new RadioButton(this);
            radioButton.setGravity(Gravity.CENTER);
            // The id equals the loop index, and the listener relies on this to get the size back
            // as 12 + id * 2.
            radioButton.setId(i);
            radioButton.setButtonDrawable(R.drawable.radiobutton);
            radioButton.setText("A");
            radioButton.setPadding(DensityUtils.dip2px(this, 10), 0, DensityUtils.dip2px(this, 16), 0);
            radioButton.setTextColor(getResources().getColor(R.color.text_colorPrimary));
            // Each button is drawn at the size it selects; for example, i = 3 gives 18.
            radioButton.setTextSize(12 + i * 2);

            radioMatterType.addView(radioButton);
        }

        //设置默认的字体大小
        float textFontSize = Cache.getConstant(this, "converstionFontSize", 16f);
        // Inverts 12 + id * 2, so 16 gives (16 - 12) / 2 = 2; an odd cached size such as 15 is
        // truncated to id 1.
        int radioId = (int) (textFontSize - 12) / 2;
        radioMatterType.check(radioId);
        // This runs before the listener is attached, so the initial check does not trigger it, but
        // setTextFontSize still stores the size back.
        setTextFontSize(textFontSize);
        radioMatterType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each change is saved at once, so the screen needs no separate save step.
                setTextFontSize(12 + checkedId * 2);
            }
        });
    }

    //设置字号大小
    private void setTextFontSize(float size) {
        textCancel1.setTextSize(size);
        textCancel2.setTextSize(size);
        textCancel3.setTextSize(size);
        Cache.addConstant(this, "converstionFontSize", size);
    }
}
