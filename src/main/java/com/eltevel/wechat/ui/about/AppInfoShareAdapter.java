/*
 * Supplies the share grid: the constructor appends five named items with icons to the list it is
 * given, and convert shows each item's name with its icon drawn above the text. The item order
 * must stay aligned with the platforms list that AboutActivity indexes by position.
 */
package com.eltevel.wechat.ui.about;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;

import java.util.List;

public class AppInfoShareAdapter extends BaseQuickAdapter<ShareItem, BaseViewHolder> {

    public AppInfoShareAdapter(List<ShareItem> data) {
        // The caller's list is itself filled here, so it should be empty when passed in, or the
        // grid shows extra items.
        super(R.layout.item_appinfo_share, data);
        // 短信  微信  朋友圈   qq   微博
        data.add(new ShareItem("短信", R.drawable.share_wechat_smi_icon));
        data.add(new ShareItem("微信", R.drawable.share_wechat_icon));
        data.add(new ShareItem("朋友圈", R.drawable.share_wechat_friend_icon));
        data.add(new ShareItem("QQ", R.drawable.share_wechat_qq_icon));
        data.add(new ShareItem("微博", R.drawable.share_wechat_micro_icon));
    }

    @Override
    protected void convert(BaseViewHolder helper, ShareItem item) {
        TextView tv_appInfo_share = helper.getView(R.id.tv_appInfo_share);
        tv_appInfo_share.setText(item.name);
        tv_appInfo_share.setCompoundDrawablesWithIntrinsicBounds(0, item.iconRes, 0, 0);
    }
}
