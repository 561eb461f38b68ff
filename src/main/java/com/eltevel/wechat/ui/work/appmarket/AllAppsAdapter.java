/*
 * Binds each AppResult of one pack to an item_app_all cell showing its name and logo, for the
 * horizontal rows that AllAppsActivity builds.
 */
package com.eltevel.wechat.ui.work.appmarket;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.data.remote.vos.AppResult;
import com.eltevel.wechat.R;
import com.eltevel.wechat.utils.ImageLoaderUtil;

import java.util.List;

public class AllAppsAdapter extends BaseQuickAdapter<AppResult, BaseViewHolder> {

    public AllAppsAdapter(List<AppResult> data) {
        super(R.layout.item_app_all, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, AppResult item) {
        RelativeLayout layout_appInfo = helper.getView(R.id.layout_appInfo);
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) layout_appInfo.getLayoutParams();
        // Each cell is a quarter of the screen width, so four apps fit across and the rest scroll
        // sideways. For example, a 1080px-wide screen gives 270px cells.
        layoutParams.width = DensityUtils.getScreenW(mContext) / 4;
        layout_appInfo.setLayoutParams(layoutParams);
        helper.setText(R.id.tv_app_name, item.name);

        ImageView imageView = helper.getView(R.id.iv_app_icon);
        ImageLoaderUtil.getInstance().displayImage(item.logoURL, imageView, R.color.text_colorAccent);
    }
}
