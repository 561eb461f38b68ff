/*
 * Turns each AppResult into an item_app_caterory row showing its name, logo, description and one
 * operation button. Both the row's view type and its button come from isMyApp. "0" gives type 0
 * and a white-text add button. Any other value gives type 1 and an open button. The activity's
 * swipe menu creator adds a delete item only for type 1.
 */
package com.eltevel.wechat.ui.work.appcategory;

import android.support.v4.content.ContextCompat;
import android.widget.Button;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.data.remote.vos.AppResult;
import com.eltevel.wechat.R;
import com.eltevel.wechat.utils.ImageLoaderUtil;

import java.util.List;

public class AppCategoryAdapter extends BaseQuickAdapter<AppResult, BaseViewHolder> {

    public AppCategoryAdapter(List data) {
        super(R.layout.item_app_caterory, data);
    }

    @Override
    public int getItemViewType(int position) {
        AppResult appResult = getItem(position);
        if (appResult.isMyApp.equals("0")) {
            // 添加
            return 0;
        } else {
            // 打开
            return 1;
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, AppResult item) {
        helper.setText(R.id.tv_app_name, item.name);
        ImageLoaderUtil.getInstance().displayImage(item.logoURL, (ImageView) helper.getView(R.id.iv_app_icon),
                R.color.text_colorAccent);
        helper.setText(R.id.tv_app_description, item.intro);
        // Registering the button as a child click target is what lets the activity's
        // onItemChildClick add or open the app.
        helper.addOnClickListener(R.id.btn_app_operation);
        Button btn_app_operation = helper.getView(R.id.btn_app_operation);
        if (item.isMyApp.equals("0")) {
            btn_app_operation.setBackgroundResource(R.drawable.app_add_btn);
            btn_app_operation.setText("添加");
            btn_app_operation.setTextColor(ContextCompat.getColor(btn_app_operation.getContext(), R.color.white));
        } else {
            btn_app_operation.setBackgroundResource(R.drawable.app_open_btn);
            btn_app_operation.setText("打开");
            btn_app_operation.setTextColor(ContextCompat.getColor(btn_app_operation.getContext(), R.color.text_colorPrimaryDark));
        }
    }
}
