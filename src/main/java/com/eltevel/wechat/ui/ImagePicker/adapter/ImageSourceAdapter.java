/*
 * Builds a four-row list for picking an image source: a header, two source options and a cancel
 * row. The constructor appends these rows to the given list and maps each item type to a layout.
 * Then convert fills each row's text, using other labels for the header and both sources when the
 * avatar flag is set.
 */
package com.eltevel.wechat.ui.ImagePicker.adapter;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.wechat.R;
import com.eltevel.wechat.ui.ImagePicker.bean.ImageSourceItem;

import java.util.List;

public class ImageSourceAdapter extends BaseMultiItemQuickAdapter<ImageSourceItem, BaseViewHolder> {
    /**
     * Set once in the constructor and read only by convert.
     */
    private boolean isChangeAvatar = false;


    public ImageSourceAdapter(List<ImageSourceItem> data, boolean isChangeAvatar) {
        super(data);
        this.isChangeAvatar = isChangeAvatar;
        // Item types: 1 header, 2 camera, 3 album, 4 cancel
        data.add(new ImageSourceItem(1, "选择图片源"));
        data.add(new ImageSourceItem(2, "拍照"));
        data.add(new ImageSourceItem(3, "本地相册"));
        data.add(new ImageSourceItem(4, "取消"));
        addItemType(1, R.layout.item_image_source_header);
        // Types 2–4 share one layout, so they differ only in the text that convert sets.
        addItemType(2, R.layout.item_image_source);
        addItemType(3, R.layout.item_image_source);
        addItemType(4, R.layout.item_image_source);
    }

    @Override
    protected void convert(BaseViewHolder holder, ImageSourceItem item) {
        switch (holder.getItemViewType()) {
            case 1:
                holder.setText(R.id.tv_image_source_header, isChangeAvatar ? "修改头像" : item.getContent());
                break;
            case 2:
                holder.setText(R.id.tv_image_source, isChangeAvatar ? "拍一张" : item.getContent());
                break;
            case 3:
                holder.setText(R.id.tv_image_source, isChangeAvatar ? "从相册选择" : item.getContent());
                break;
            case 4:
                // The cancel row keeps its stored text whatever the avatar flag is.
                holder.setText(R.id.tv_image_source, item.getContent());
                break;
        }

    }
}
