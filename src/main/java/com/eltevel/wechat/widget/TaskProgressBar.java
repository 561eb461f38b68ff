/*
 * Draws a circular progress ring inside the largest square that fits the view. Each onDraw first
 * paints a full ring in the active colour with a stroke two pixels wider than normal. It then
 * covers that with a white ring of the normal width, so a thin coloured edge stays visible on both
 * sides. Last, it sweeps an active-coloured arc clockwise from twelve o'clock in proportion to
 * progress over maxProgress. setProgress triggers the redraw.
 */
package com.eltevel.wechat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.eltevel.wechat.R;

public class TaskProgressBar extends View {
    Paint paint;
    RectF oval;
    private int maxProgress;
    private int progress;
    private int progressStrokeWidth;

    public TaskProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The defaults give 30 out of 60, so a fresh view shows a half ring: 30 / 60 * 360 gives a
        // 180 degree sweep.
        maxProgress=60;
        progress=30;
        progressStrokeWidth=10;
        oval=new RectF();
        paint=new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int x = getWidth();
        int y = getHeight();
        // For a 200 by 150 view, both sides become 150, so the oval below runs from 10 to 140 on
        // each axis.
        if (x != y) {
            x = Math.min(x, y);
            y = x;
        }
        paint.setAntiAlias(true);
        canvas.drawColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.STROKE);

        oval.left = progressStrokeWidth; // 左上角x
        oval.top = progressStrokeWidth; // 左上角y
        oval.right = x - progressStrokeWidth; // 右下角x
        oval.bottom = y - progressStrokeWidth; // 右下角y

        paint.setStrokeWidth(progressStrokeWidth + 2);
        paint.setColor(getResources().getColor(R.color.active));
        canvas.drawArc(oval, -90, 360, false, paint);

        paint.setStrokeWidth(progressStrokeWidth);
        paint.setColor(Color.WHITE);
        canvas.drawArc(oval, -90, 360, false, paint);

        paint.setColor(getResources().getColor(R.color.active));
        canvas.drawArc(oval, -90, ((float) progress / maxProgress) * 360, false, paint);
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
