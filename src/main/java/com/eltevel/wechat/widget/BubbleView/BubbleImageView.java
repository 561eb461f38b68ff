package com.eltevel.wechat.widget.BubbleView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.eltevel.wechat.R;

/**
 * Chat picture cut to the shape of a bubble: a rounded rectangle with a small arrow near the top of
 * the side given by bubble_arrowLocation (left for received messages, right for sent ones).
 */
public class BubbleImageView extends AppCompatImageView {
    static final int ARROW_LEFT = 0;
    static final int ARROW_RIGHT = 1;
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    private final int mArrowLocation;

    public BubbleImageView(Context context) {
        this(context, null);
    }

    public BubbleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleView);
        mArrowLocation = a.getInt(R.styleable.BubbleView_bubble_arrowLocation, ARROW_LEFT);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect.set(0, 0, getWidth(), getHeight());
        bubblePath(mPath, mRect, mArrowLocation, getResources().getDisplayMetrics().density);
        canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restore();
    }

    /**
     * Bubble outline in rect: 4dp corners, and an 6dp wide arrow 12dp below the top on the arrow's
     * side (none for any other location).
     */
    static void bubblePath(Path path, RectF rect, int arrowLocation, float density) {
        float arrowWidth = 6 * density;
        float arrowTop = 12 * density;
        float arrowHeight = 12 * density;
        float radius = 4 * density;
        path.reset();
        RectF body = new RectF(rect);
        if (arrowLocation == ARROW_LEFT) {
            body.left += arrowWidth;
        } else if (arrowLocation == ARROW_RIGHT) {
            body.right -= arrowWidth;
        }
        path.addRoundRect(body, radius, radius, Path.Direction.CW);
        if (arrowLocation == ARROW_LEFT) {
            path.moveTo(body.left, rect.top + arrowTop);
            path.lineTo(rect.left, rect.top + arrowTop + arrowHeight / 2);
            path.lineTo(body.left, rect.top + arrowTop + arrowHeight);
            path.close();
        } else if (arrowLocation == ARROW_RIGHT) {
            path.moveTo(body.right, rect.top + arrowTop);
            path.lineTo(rect.right, rect.top + arrowTop + arrowHeight / 2);
            path.lineTo(body.right, rect.top + arrowTop + arrowHeight);
            path.close();
        }
    }
}
