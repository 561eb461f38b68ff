/*
 * Inflates widget_info_text_view under a vertical layout and keeps its label, value, arrow and
 * divider views. The constructor applies the XML attributes through the same public setters that
 * callers use later, so a row set up in XML and one set up in code end in the same state.
 */
package com.eltevel.wechat.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltevel.wechat.R;

/**
 * Settings row "label ... value >" with a divider below. In XML: itv_label, itv_value,
 * itv_showArrow and itv_showDivider (both shown by default).
 */
public class InfoTextView extends LinearLayout {
    private TextView tvLabel;
    private TextView tvValue;
    private View ivArrow;
    private View divider;

    public InfoTextView(Context context) {
        this(context, null);
    }

    public InfoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.widget_info_text_view, this, true);
        tvLabel = (TextView) findViewById(R.id.widget_itv_label);
        tvValue = (TextView) findViewById(R.id.widget_itv_value);
        ivArrow = findViewById(R.id.widget_itv_arrow);
        divider = findViewById(R.id.widget_itv_divider);
        // An attribute that is not given comes back as null from getString, and TextView shows
        // null as empty text.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InfoTextView);
        setLabel(a.getString(R.styleable.InfoTextView_itv_label));
        setValue(a.getString(R.styleable.InfoTextView_itv_value));
        // The arrow and the divider both default to shown when their attribute is absent.
        showRightArrow(a.getBoolean(R.styleable.InfoTextView_itv_showArrow, true));
        showDivider(a.getBoolean(R.styleable.InfoTextView_itv_showDivider, true));
        a.recycle();
    }

    public void setLabel(String label) {
        tvLabel.setText(label);
    }

    public void setValue(String value) {
        tvValue.setText(value);
    }

    /**
     * This limits only the value text; the label is left as the layout defines it.
     */
    public void setValueMaxLines(int maxLines) {
        tvValue.setMaxLines(maxLines);
    }

    public void showRightArrow(boolean show) {
        // GONE rather than INVISIBLE, so a hidden arrow or divider takes no space in the layout.
        ivArrow.setVisibility(show ? VISIBLE : GONE);
    }

    public void showDivider(boolean show) {
        divider.setVisibility(show ? VISIBLE : GONE);
    }
}
