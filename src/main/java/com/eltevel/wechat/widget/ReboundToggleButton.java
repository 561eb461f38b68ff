/*
 * Draws a rounded track whose colour blends from offColor to onColor and a white knob whose place
 * follows position. toggle flips toggleOn at once, tells the listener and then animates position
 * from wherever it is toward 0 or 1 with an overshoot. setToggle cancels any running animation and
 * jumps position straight to the end value. Only position drives drawing, so toggleOn and the
 * picture agree once an animation has finished.
 */
package com.eltevel.wechat.widget;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.eltevel.wechat.R;

/**
 * On/off switch whose knob springs to its side. A tap toggles it and reports the new state to
 * OnToggleChanged. A caller that sets its own OnClickListener replaces the tap handling and calls
 * toggle() itself. setToggle only sets the state, without animation or report.
 */
public class ReboundToggleButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    private final int onColor;
    private final int offColor;
    private boolean toggleOn;
    /**
     * 0 = knob on the left (off) .. 1 = on the right (on); overshoots a little while animating.
     */
    private float position;
    private ValueAnimator animator;
    private OnToggleChanged listener;

    public ReboundToggleButton(Context context) {
        this(context, null);
    }

    public ReboundToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        onColor = getResources().getColor(R.color.widget_toggle_on);
        offColor = getResources().getColor(R.color.widget_toggle_off);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    public void setOnToggleChanged(OnToggleChanged onToggleChanged) {
        this.listener = onToggleChanged;
    }

    public boolean isToggleOn() {
        return toggleOn;
    }

    public void setToggle(boolean on) {
        // A running animation is cancelled first; otherwise its next frame would overwrite
        // position and pull the knob away from the state just set.
        if (animator != null) {
            animator.cancel();
        }
        toggleOn = on;
        position = on ? 1 : 0;
        invalidate();
    }

    public void toggle() {
        toggleOn = !toggleOn;
        if (animator != null) {
            animator.cancel();
        }
        // The animation starts from the current position rather than 0 or 1, so a tap in the
        // middle of an animation turns the knob around from where it is.
        animator = ValueAnimator.ofFloat(position, toggleOn ? 1 : 0);
        animator.setDuration(300);
        // With tension 2 the knob runs a little past its end and springs back, which is why
        // position can briefly leave the 0..1 range.
        animator.setInterpolator(new OvershootInterpolator(2f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                position = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
        // The listener hears the new state at once, before the knob has finished moving.
        if (listener != null) {
            listener.onToggle(toggleOn);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // The view asks for 50 x 30 dp unless the parent's measure spec decides otherwise; at
        // density 3 that is 150 x 90 px.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = h / 2;
        // The colour uses position clamped to 0..1, so the track never goes beyond the on or off
        // colour, while the knob below uses the raw value and shows the overshoot.
        float p = Math.max(0, Math.min(1, position));
        rect.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + w, getPaddingTop() + h);
        paint.setColor((Integer) argbEvaluator.evaluate(p, offColor, onColor));
        canvas.drawRoundRect(rect, radius, radius, paint);
        float knobRadius = radius * 0.85f;
        // The knob centre runs from radius to w - radius: at 150 x 90 px the radius is 45, so cx
        // goes from 45 at 0 to 105 at 1 and briefly to 108 at an overshoot of 1.05, with a knob
        // radius of 38.25.
        float cx = getPaddingLeft() + radius + (w - 2 * radius) * position;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, getPaddingTop() + radius, knobRadius, paint);
    }

    public interface OnToggleChanged {
        void onToggle(boolean on);
    }
}
