/*
 * Holds one row of the image-source list: its view type, which MultiItemEntity lets a multi-type
 * adapter map to a layout, and the text shown in that row.
 */
package com.eltevel.wechat.ui.ImagePicker.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * 选择图片源列表的一项。类型：1 标题，2 拍照，3 本地相册，4 取消
 */
public class ImageSourceItem implements MultiItemEntity {
    private int itemType;
    private String content;

    public ImageSourceItem(int itemType, String content) {
        this.itemType = itemType;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public int getItemType() {
        return itemType;
    }
}
