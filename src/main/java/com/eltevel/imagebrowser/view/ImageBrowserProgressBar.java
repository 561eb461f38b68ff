/*
 * Draws a circular progress ring centred in the view. A gray full circle is drawn first, and a
 * white arc for the loaded share is drawn on top of it. Setters clamp or store their values and
 * then invalidate, so the next draw picks them up.
 */
package com.eltevel.imagebrowser.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Description: 查看大图时的圆形进度条，已加载部分与未加载部分分别着色
 */
public class ImageBrowserProgressBar extends View {
    private int radius;
    private int reachedBarColor = Color.WHITE;
    private int unReachedBarColor = Color.GRAY;
    private int progress;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF arcRect = new RectF();

    public ImageBrowserProgressBar(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * @param radius 半径，单位 dp
     */
    public void setRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    public void setReachedBarColor(int reachedBarColor) {
        this.reachedBarColor = reachedBarColor;
        invalidate();
    }

    public void setUnReachedBarColor(int unReachedBarColor) {
        this.unReachedBarColor = unReachedBarColor;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * @param progress [0, 100]
     */
    public void setProgress(int progress) {
        // Values are clamped to the range 0 to 100. For example, 150 is stored as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float strokeWidth = 3 * density;
        // The radius in dp is turned into pixels and capped at half the shorter side, then reduced
        // by half the stroke so that the stroke stays inside the view. For example, density 2,
        // radius 20 and a 100x60 view give min(40, 30) - 3 = 27.
        float r = Math.min(radius * density, Math.min(getWidth(), getHeight()) / 2f) - strokeWidth / 2;
        // The default radius of 0 makes r negative, so nothing is drawn until setRadius is called.
        if (r <= 0) return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        arcRect.set(cx - r, cy - r, cx + r, cy + r);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(unReachedBarColor);
        canvas.drawArc(arcRect, 0, 360, false, paint);
        paint.setColor(reachedBarColor);
        // The arc starts at the top, -90 degrees, and runs clockwise. For example, progress 25
        // sweeps 90 degrees.
        canvas.drawArc(arcRect, -90, 360f * progress / 100, false, paint);
    }
}
