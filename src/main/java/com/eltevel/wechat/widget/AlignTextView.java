/*
 * Once setMText turns on justified drawing, onDraw draws the text itself instead of the framework.
 * It reads each line's start and end from the view's Layout, places every line on its baseline
 * inside the compound padding, and draws stretched lines one character at a time with an equal gap
 * after each.
 */
package com.eltevel.wechat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * TextView whose text set by setMText is justified: every line but the last of a paragraph is
 * stretched to both edges by spreading the spare width between its characters.
 */
public class AlignTextView extends AppCompatTextView {
    /**
     * Never cleared, so text set later by plain setText is also drawn justified.
     */
    private boolean justify;

    public AlignTextView(Context context) {
        super(context);
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMText(CharSequence text) {
        justify = true;
        setText(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        // Before the first layout pass there is no Layout to read line bounds from.
        if (!justify || layout == null) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        String text = getText().toString();
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        for (int i = 0; i < layout.getLineCount(); i++) {
            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);
            String line = text.substring(start, end);
            float x = getCompoundPaddingLeft();
            float y = getExtendedPaddingTop() + layout.getLineBaseline(i);
            boolean lastOfParagraph = i == layout.getLineCount() - 1 || line.endsWith("\n");
            line = line.replace("\n", "");
            // A line of fewer than two characters has no gap to widen, and the divisor below would
            // be zero.
            if (lastOfParagraph || line.length() < 2) {
                canvas.drawText(line, x, y, paint);
                continue;
            }
            // For example, width 300 and a 4-character line measuring 270 give gap 10, so the
            // three gaps take up the 30 spare pixels.
            float gap = (width - paint.measureText(line)) / (line.length() - 1);
            for (int c = 0; c < line.length(); c++) {
                String ch = String.valueOf(line.charAt(c));
                canvas.drawText(ch, x, y, paint);
                x += paint.measureText(ch) + gap;
            }
        }
    }
}
