package com.eltevel.wechat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Round avatar. It shows its image cropped to a circle, or after setTextAndColor a circle of the
 * given colour with up to two characters of the name: the first letter of a latin name, the last
 * two characters of a longer Chinese name ("张三丰" gives "三丰"). Setting an image again leaves the
 * text mode.
 */
public class CharAvatarView extends AppCompatImageView {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mClipPath = new Path();
    private String mText;
    private int mBgColor;

    public CharAvatarView(Context context) {
        this(context, null);
    }

    public CharAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextAndColor(String name, int bgColor) {
        // A load still running for this view would replace the text when it ends.
        ImageLoader.getInstance().cancelDisplayTask(this);
        super.setImageDrawable(null);
        mText = avatarText(name);
        mBgColor = bgColor;
        invalidate();
    }

    static String avatarText(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        name = name.trim();
        char first = name.isEmpty() ? ' ' : name.charAt(0);
        if (first < 128) {
            return String.valueOf(Character.toUpperCase(first)).trim();
        }
        return name.length() > 2 ? name.substring(name.length() - 2) : name;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        mText = null;
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        mText = null;
        super.setImageResource(resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        if (mText != null) {
            mPaint.setColor(mBgColor);
            canvas.drawCircle(cx, cy, radius, mPaint);
            mPaint.setColor(Color.WHITE);
            mPaint.setTextSize(radius * (mText.length() > 1 ? 0.7f : 0.9f));
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            canvas.drawText(mText, cx, cy - (fm.ascent + fm.descent) / 2, mPaint);
            return;
        }
        mClipPath.reset();
        mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
