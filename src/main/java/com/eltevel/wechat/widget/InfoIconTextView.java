/*
 * Builds a centred horizontal row from the inflated widget_info_icon_text_view layout and fills
 * its icon and title from the XML attributes; setImage_myicon replaces the icon later from code.
 */
package com.eltevel.wechat.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltevel.wechat.R;

/**
 * Row "icon title >" of the self tab. In XML: iitv_icon and iitv_title.
 */
public class InfoIconTextView extends LinearLayout {
    private ImageView ivIcon;

    public InfoIconTextView(Context context) {
        this(context, null);
    }

    public InfoIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Uses 16 dp at the sides and three quarters of that at the top and bottom, so at density
        // 2 that is 32 px and 24 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding * 3 / 4, padding, padding * 3 / 4);
        LayoutInflater.from(context).inflate(R.layout.widget_info_icon_text_view, this, true);
        ivIcon = (ImageView) findViewById(R.id.widget_iitv_icon);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InfoIconTextView);
        int icon = a.getResourceId(R.styleable.InfoIconTextView_iitv_icon, 0);
        // A resource id of 0 means the attribute was not given, so the image set in the layout
        // stays.
        if (icon != 0) {
            ivIcon.setImageResource(icon);
        }
        ((TextView) findViewById(R.id.widget_iitv_title)).setText(a.getString(R.styleable.InfoIconTextView_iitv_title));
        // The attribute array is recycled only after both values are read and must not be used
        // after this.
        a.recycle();
    }

    public void setImage_myicon(int resId) {
        ivIcon.setImageResource(resId);
    }
}
