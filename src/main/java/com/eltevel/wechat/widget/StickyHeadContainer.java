package com.eltevel.wechat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the pinned header laid over a list. StickyItemDecoration shows, moves and hides it and
 * tells it which data position the header stands for; the DataCallback then fills the header.
 */
public class StickyHeadContainer extends FrameLayout {
    private DataCallback mDataCallback;
    private int mDataPosition = -1;

    public StickyHeadContainer(Context context) {
        super(context);
    }

    public StickyHeadContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDataCallback(DataCallback dataCallback) {
        mDataCallback = dataCallback;
    }

    /**
     * Called by StickyItemDecoration when another item is pinned.
     */
    void onDataChange(int position) {
        if (mDataCallback != null && position != mDataPosition) {
            mDataPosition = position;
            mDataCallback.onDataChange(position);
        }
        setVisibility(VISIBLE);
    }

    /**
     * Moves the header up by offset px (negative) as the next header pushes it away.
     */
    void scrollChild(int offset) {
        setTranslationY(offset);
    }

    /**
     * Hides the header when no item above the list's top is pinned; the next pin refills it.
     */
    void reset() {
        mDataPosition = -1;
        setVisibility(INVISIBLE);
    }

    public interface DataCallback {
        void onDataChange(int pos);
    }
}
