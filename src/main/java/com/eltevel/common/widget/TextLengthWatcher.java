/*
 * Keeps a counter TextView showing the typed length in red, then a slash and the maximum, and
 * refreshes it after each edit; the constructor shows minLen as the starting count.
 */
package com.eltevel.common.widget;

import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.widget.TextView;

public class TextLengthWatcher implements TextWatcher {
    private int maxLen;//输入的最大长度
    private int minLen;
    private TextView textView;//提示信息的控件

    public TextLengthWatcher(TextView textView, int minLen, int maxLen) {
        this.textView = textView;
        this.maxLen = maxLen;
        this.minLen = minLen;
        highLightTextView(textView, minLen);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        int len = s.length();
        // Once the length passes maxLen the counter stops updating and keeps the last value within
        // the limit: with maxLen 20, text grown one character at a time to 21 still shows 20/20.
        if (textView != null && len <= maxLen) {
            highLightTextView(textView, len);
        }
    }

    private void highLightTextView(TextView textView, int len) {
        textView.setText(Html.fromHtml(String.format("<font color='#dd242a'>%s</font>", len) + "/" + maxLen));
    }
}
