/*
 * Builds a popup list of menu rows and shows it below an anchor view. The setters and addMenuItem
 * only record state. The first showAsDropDown turns that state into the row views and the
 * PopupWindow, and both are then reused, so later setter or item changes never reach a popup that
 * is already built. While the menu shows, the whole activity window can be dimmed, and the dismiss
 * listener restores full opacity however the popup closes.
 */
package com.eltevel.wechat.widget.toprightmenu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.eltevel.wechat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down menu of the title bar's "+" button: a popup list of MenuItems (icon and text). A tap on
 * a row closes the menu and reports the row's position (add order) to the listener, which also
 * gets the position as the item id. Setters return the menu so calls can be chained.
 */
public class TopRightMenu {
    private final Activity mContext;
    private final List<MenuItem> menuItemList = new ArrayList<>();
    private boolean showIcon = true;
    private boolean dimBackground = true;
    private boolean needAnimationStyle = true;
    /**
     * Read only when the popup is first built, and only if needAnimationStyle is true at that
     * moment.
     */
    private int animationStyle = R.style.TRM_ANIM_STYLE;
    private OnMenuItemClickListener onMenuItemClickListener;
    /**
     * Created by the first showAsDropDown and kept for the life of this menu.
     */
    private PopupWindow mPopupWindow;

    public TopRightMenu(Activity context) {
        this.mContext = context;
    }

    public TopRightMenu showIcon(boolean show) {
        this.showIcon = show;
        return this;
    }

    public TopRightMenu dimBackground(boolean dim) {
        this.dimBackground = dim;
        return this;
    }

    public TopRightMenu needAnimationStyle(boolean need) {
        this.needAnimationStyle = need;
        return this;
    }

    public TopRightMenu setAnimationStyle(int style) {
        this.animationStyle = style;
        return this;
    }

    public TopRightMenu addMenuItem(MenuItem item) {
        menuItemList.add(item);
        return this;
    }

    public TopRightMenu setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
        return this;
    }

    public TopRightMenu showAsDropDown(View anchor, int xoff, int yoff) {
        if (mPopupWindow == null) {
            // The width is fixed at 160 dp converted to pixels, and the final true makes the popup
            // focusable.
            mPopupWindow = new PopupWindow(getContentView(), dp(160), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // The transparent background goes with outside-touchable, so a touch outside the popup
            // dismisses it.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mPopupWindow.setOutsideTouchable(true);
            if (needAnimationStyle) {
                mPopupWindow.setAnimationStyle(animationStyle);
            }
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Runs after every dismissal, whether from a row tap, an outside touch or
                    // back, so the dim never stays behind.
                    setBackgroundAlpha(1f);
                }
            });
        }
        // A second call while the menu is open does nothing, so the window is not dimmed twice.
        if (!mPopupWindow.isShowing()) {
            mPopupWindow.showAsDropDown(anchor, xoff, yoff);
            if (dimBackground) {
                // The alpha of 0.75 applies to the whole activity window, not just the area behind
                // the popup.
                setBackgroundAlpha(0.75f);
            }
        }
        return this;
    }

    private void dismiss() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    private View getContentView() {
        LinearLayout content = new LinearLayout(mContext);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(mContext.getResources().getColor(R.color.widget_menu_bg));
        for (int i = 0; i < menuItemList.size(); i++) {
            // Captures the loop index for the click listener; position 0 is the first item added.
            final int position = i;
            MenuItem item = menuItemList.get(i);
            TextView row = new TextView(mContext);
            row.setText(item.getText());
            row.setTextColor(Color.WHITE);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(12), dp(16), dp(12));
            // An icon id of 0 means no icon, so that row shows text only.
            if (showIcon && item.getIcon() != 0) {
                row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), 0, 0, 0);
                row.setCompoundDrawablePadding(dp(12));
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup closes before the listener runs, so the window is already undimmed
                    // when the listener acts.
                    dismiss();
                    if (onMenuItemClickListener != null) {
                        // Both arguments are the row position; no separate item id exists.
                        onMenuItemClickListener.onMenuItemClick(position, position);
                    }
                }
            });
            content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return content;
    }

    private void setBackgroundAlpha(float alpha) {
        // Edits the activity window's current attributes and reapplies them; alpha runs from 0
        // (transparent) to 1 (opaque).
        WindowManager.LayoutParams lp = mContext.getWindow().getAttributes();
        lp.alpha = alpha;
        mContext.getWindow().setAttributes(lp);
    }

    private int dp(float value) {
        // For example, 160 dp on a screen of density 2.0 gives 320 px, and the cast drops any
        // fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mContext.getResources().getDisplayMetrics());
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, int menuItemId);
    }
}
