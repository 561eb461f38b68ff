package com.eltevel.wechat.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Link span without underline that hands the tapped URL to the listener instead of opening it.
 */
public class NoUnderLineClickSpan extends ClickableSpan {
    private final String url;
    private final OnUrlClickListener listener;

    public NoUnderLineClickSpan(String url, OnUrlClickListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onUrlClick(url);
        }
    }

    public interface OnUrlClickListener {
        void onUrlClick(String url);
    }
}
