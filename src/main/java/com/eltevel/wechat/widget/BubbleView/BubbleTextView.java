package com.eltevel.wechat.widget.BubbleView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.eltevel.wechat.R;

/**
 * TextView drawn on a bubble of bubble_color (accent by default) with its arrow on the side given
 * by bubble_arrowLocation (none by default), e.g. the unread count badge of the chat.
 */
public class BubbleTextView extends AppCompatTextView {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    private final int mArrowLocation;

    public BubbleTextView(Context context) {
        this(context, null);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleView);
        mArrowLocation = a.getInt(R.styleable.BubbleView_bubble_arrowLocation, 2);
        mPaint.setColor(a.getColor(R.styleable.BubbleView_bubble_color, getResources().getColor(R.color.active)));
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect.set(0, 0, getWidth(), getHeight());
        BubbleImageView.bubblePath(mPath, mRect, mArrowLocation, getResources().getDisplayMetrics().density);
        canvas.drawPath(mPath, mPaint);
        super.onDraw(canvas);
    }
}
