/*
 * Draws plain dividers between RecyclerView items. For each item that should have a divider,
 * getItemOffsets reserves dividerSize pixels below it, or to its right for any orientation other
 * than VERTICAL. onDraw then paints a filled rectangle into that space, inset by the parent's
 * padding. drawLast decides whether the last item gets a divider too.
 */
package com.eltevel.imagebrowser.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Description: 列表分割线。VERTICAL 列表画在每项下方，HORIZONTAL 列表画在每项右侧；
 * drawLast 为 false 时最后一项后面不画
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private int orientation;
    private int dividerSize;
    private boolean drawLast;
    private Paint paint = new Paint();

    /**
     * @param dividerSize 分割线宽度，单位像素
     * @param colorRes    分割线颜色资源
     */
    public DividerDecoration(Context context, int orientation, int dividerSize, int colorRes, boolean drawLast) {
        this.orientation = orientation;
        this.dividerSize = dividerSize;
        this.drawLast = drawLast;
        // colorRes must be a color resource id, not a color value.
        paint.setColor(ContextCompat.getColor(context, colorRes));
    }

    private boolean hasDivider(View view, RecyclerView parent) {
        // For example, with 3 items and drawLast false, positions 0 and 1 get dividers and
        // position 2 does not. A view without an adapter position, reported as -1, still counts as
        // having one.
        return drawLast || parent.getChildAdapterPosition(view) < parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!hasDivider(view, parent)) return;
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, dividerSize);
        } else {
            outRect.set(0, 0, dividerSize, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent)) continue;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Drawing starts after the child's margin, which is where the offset from
                // getItemOffsets places the gap.
                int top = child.getBottom() + params.bottomMargin;
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + dividerSize, paint);
            } else {
                int left = child.getRight() + params.rightMargin;
                c.drawRect(left, parent.getPaddingTop(), left + dividerSize, parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }
}
