package com.eltevel.wechat.ui.conversation.skin;

import android.graphics.Bitmap;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.models.Skin;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DefaultSkinListAdapter extends BaseQuickAdapter<Skin, BaseViewHolder> {
    public DefaultSkinListAdapter(List<Skin> data) {
        super(R.layout.item_skin_grid, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Skin item) {
        // loadImageSync decodes on the calling thread, so every bind finishes the load before the
        // cell is shown.
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync("drawable://" + item.imgRes);
        helper.setImageBitmap(R.id.iv_skin_bg, bitmap);
        helper.setText(R.id.tv_skin_name, item.name);
        helper.setChecked(R.id.cb_skin_select, item.isSelected);
    }
}
