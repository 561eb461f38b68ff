package com.eltevel.wechat.widget;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Link taps for a TextView that also has a long-click: a short tap on a link clicks it, a press
 * held past the long-press time is left to the long-click and does not open the link. Touches
 * outside links are not consumed, so the row's own click and long-click still work.
 */
public class LinkMovementClickMethod extends LinkMovementMethod {
    private long downTime;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
            return false;
        }
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null) {
            return false;
        }
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
        if (links.length == 0 || x > layout.getLineRight(line)) {
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = System.currentTimeMillis();
            return false;
        }
        if (System.currentTimeMillis() - downTime < ViewConfiguration.getLongPressTimeout()) {
            links[0].onClick(widget);
            return true;
        }
        return false;
    }
}
