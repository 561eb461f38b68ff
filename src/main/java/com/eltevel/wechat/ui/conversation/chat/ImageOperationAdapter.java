/*
 * Lists five fixed image action labels, each bound to one text view; the constructor appends them
 * to the caller's list, so that list must be mutable and ends up holding them.
 */
package com.eltevel.wechat.ui.conversation.chat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;

import java.util.List;

public class ImageOperationAdapter extends BaseQuickAdapter<String,BaseViewHolder> {
    public ImageOperationAdapter(List<String> data) {
        super(R.layout.item_image_source,data);
        data.add("转发");
        data.add("收藏");
        data.add("存入相册");
        data.add("转存网盘");
        data.add("定位到聊天位置");
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        helper.setText(R.id.tv_image_source,item);
    }
}
