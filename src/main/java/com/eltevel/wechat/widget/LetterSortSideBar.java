/*
 * Draws LETTERS spread evenly down its height and maps a touch's y coordinate to one of them.
 * onTouchEvent keeps the touched index in choose, shades the bar while a finger is down and calls
 * the listener only when the index changes. onDraw reads choose to colour that letter, and lifting
 * or cancelling the touch resets it to -1.
 */
package com.eltevel.wechat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.eltevel.wechat.R;

/**
 * Letter index on the side of a contact list: "↑" (top), A-Z and "#" (the rest). Touching or
 * sliding over it reports each letter reached once to the listener; the touched letter is drawn
 * in the accent colour.
 */
public class LetterSortSideBar extends View {
    /**
     * There are 28 entries, and their order is used both for drawing top to bottom and for turning
     * a touch height into a letter.
     */
    public static final String[] LETTERS = {"↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This holds the index of the touched letter, or -1 when no finger is down.
     */
    private int choose = -1;
    private OnTouchingLetterChangedListener listener;

    public LetterSortSideBar(Context context) {
        this(context, null);
    }

    public LetterSortSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float singleHeight = (float) getHeight() / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? getResources().getColor(R.color.active)
                    : getResources().getColor(R.color.widget_sidebar_text));
            // Each letter gets an equal cell, and its baseline sits at three quarters of the cell
            // height so the glyph falls roughly in the middle of it.
            canvas.drawText(LETTERS[i], getWidth() / 2f, singleHeight * i + singleHeight * 0.75f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // For example, on a bar 560 px high each of the 28 cells is 20 px, so a touch at y = 45
        // gives 45 / 560 * 28 = 2.25, which becomes 2, the letter "B".
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                choose = -1;
                setBackgroundColor(Color.TRANSPARENT);
                invalidate();
                break;
            default:
                setBackgroundColor(0x22000000);
                // Only a new, valid index is reported, so sliding within one cell fires once, and
                // a finger dragged past the bottom end is ignored.
                if (index != choose && index >= 0 && index < LETTERS.length) {
                    choose = index;
                    if (listener != null) {
                        listener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    invalidate();
                }
                break;
        }
        // The touch is always consumed so the rest of the gesture keeps coming to the bar.
        return true;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }
}
