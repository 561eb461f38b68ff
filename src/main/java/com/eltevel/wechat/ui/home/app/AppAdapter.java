/*
 * Binds the sectioned app grid: header rows show a title, and app rows show a name, an icon, an
 * unread badge and, in remove state, a delete icon. The remove flag is set from outside and only
 * shows once rows are rebound, so the fragment pairs setRemoveState with notifyItemRangeChanged.
 * Taps on the delete icon reach the fragment through the child-click listener.
 */
package com.eltevel.wechat.ui.home.app;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.wechat.R;
import com.eltevel.wechat.utils.ImageLoaderUtil;

import java.util.List;

public class AppAdapter extends BaseSectionQuickAdapter<AppItem, BaseViewHolder> {

    //我的应用是否进入删除状态
    private boolean removeState;

    public boolean isRemoveState() {
        return removeState;
    }

    public void setRemoveState(boolean removeState) {
        this.removeState = removeState;
    }

    public AppAdapter(int layoutResId, int sectionHeadResId, List<AppItem> data) {
        super(layoutResId, sectionHeadResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, AppItem item) {
        helper.setText(R.id.tv_app_name, TextUtils.isEmpty(item.t.name) ? null : item.t.name);
        RelativeLayout relativeLayout = helper.getView(R.id.layout_appInfo);
        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) relativeLayout.getLayoutParams();
        // Each cell is a quarter of the screen width, to match the fragment's four-column grid,
        // and 16 dp taller to leave room for the name. For example, a 1080 px screen at density 3
        // gives a cell 270 px wide and 270 + 48 = 318 px high.
        layoutParams.height = DensityUtils.getScreenW(mContext) / 4 + DensityUtils.dip2px(mContext, 16.0F);
        layoutParams.width = DensityUtils.getScreenW(mContext) / 4;
        relativeLayout.setLayoutParams(layoutParams);
        ImageLoaderUtil.getInstance().displayImage(item.t.logoURL, (ImageView) helper.getView(R.id.iv_app_icon), R.color.text_colorAccent);

        // A badge of zero or below hides the view. Above 99 it is capped, so 150 shows 99+ while 7
        // shows 7.
        if (item.t.badge > 0) {
            helper.getView(R.id.tv_app_badge).setVisibility(View.VISIBLE);
            if (item.t.badge > 99) {
                helper.setText(R.id.tv_app_badge, "99+");
            } else {
                helper.setText(R.id.tv_app_badge, "" + item.t.badge);
            }
        } else {
            helper.getView(R.id.tv_app_badge).setVisibility(View.GONE);
        }

        final ImageView ivDelete = helper.getView(R.id.iv_app_delete);

        // The icon appears only in remove state, only on rows whose isMyApp is "1", and never on
        // the tile that uses the sentinel logo string loadData gives its appended tile.
        if (isRemoveState() && !TextUtils.equals("drawable://2131165464", item.t.logoURL) && TextUtils.equals("1", item.t.isMyApp)) {
            ivDelete.setVisibility(View.VISIBLE);

            // getHitRect gives parent coordinates, which is what TouchDelegate expects. Growing
            // the rect by 50 px per side turns a 40 by 40 px icon into a 140 by 140 px touch area.
            final Rect rect = new Rect();
            ivDelete.getHitRect(rect);
            rect.left = rect.left - 50;
            rect.top = rect.top - 50;
            rect.right = rect.right + 50;
            rect.bottom = rect.bottom + 50;

            TouchDelegate touchDelegate = new TouchDelegate(rect, ivDelete);

            // A parent holds only one TouchDelegate, so each binding replaces the one set before.
            if (ivDelete.getParent() instanceof View) {
                View parentView = (View) ivDelete.getParent();
                parentView.setTouchDelegate(touchDelegate);
            }

            // Registering the child click routes delete taps to onItemChildClick.
            helper.addOnClickListener(R.id.iv_app_delete);
        } else {
            // Rows are recycled, so the icon must be hidden again here or a delete icon from an
            // earlier binding would stay visible.
            ivDelete.setVisibility(View.GONE);
        }
    }

    @Override
    protected void convertHead(BaseViewHolder helper, AppItem item) {
        helper.setText(R.id.tv_app_header, item.header);

    }
}
