/*
 * Adapter for the web page operations menu. It adds six fixed ShareItem entries (share, copy link,
 * refresh, open in browser, font size, collect) and binds each item's name and icon into
 * item_web_operation.
 */
package com.eltevel.wechat.ui.webview;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;
import com.eltevel.wechat.ui.about.ShareItem;

import java.util.List;

public class OperationAdapter extends BaseQuickAdapter<ShareItem, BaseViewHolder>
{
    public OperationAdapter(List<ShareItem> data)
    {
        super(R.layout.item_web_operation, data);
        // The caller's list is appended to, so it must be mutable; any entries it already holds
        // stay ahead of these six.
        data.add(new ShareItem("分享", R.drawable.web_share));
        data.add(new ShareItem("复制链接", R.drawable.web_copy));
        data.add(new ShareItem("刷新", R.drawable.web_refresh));
        data.add(new ShareItem("在浏览器打开", R.drawable.web_reopen));
        data.add(new ShareItem("字体调整", R.drawable.web_adjustfont));
        data.add(new ShareItem("收藏", R.drawable.web_sendcollect));
    }

    @Override
    protected void convert(BaseViewHolder helper, ShareItem item)
    {
        helper.setText(R.id.label, item.name);
        ImageView iconR = helper.getView(R.id.icon);
        iconR.setImageResource(item.iconRes);
    }
}
