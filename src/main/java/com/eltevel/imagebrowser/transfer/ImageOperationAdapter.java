/*
 * Binds a list of strings to rows of the item_image_source layout, writing each string into that
 * row's tv_image_source text view in the order of the list passed in.
 */
package com.eltevel.imagebrowser.transfer;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.imagebrowser.R;

import java.util.List;

public class ImageOperationAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public ImageOperationAdapter(List<String> data) {
        super(R.layout.item_image_source, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        helper.setText(R.id.tv_image_source, item);
    }
}
