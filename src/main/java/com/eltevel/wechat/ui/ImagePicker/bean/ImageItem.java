/*
 * Describes one local image with its size, dimensions and EXIF rotation; equals and hashCode
 * compare only the path, ignoring letter case.
 */
package com.eltevel.wechat.ui.ImagePicker.bean;

import java.io.Serializable;

/**
 * 一张本地图片。同一路径视为同一张图片
 */
public class ImageItem implements Serializable {
    public String path;       //图片的路径
    public long size;         //图片的大小
    public int width;         //图片的宽度
    public int height;        //图片的高度
    public int orientation;   //图片的旋转角度（EXIF）

    @Override
    public boolean equals(Object o) {
        if (o instanceof ImageItem) {
            ImageItem item = (ImageItem) o;
            return path != null && path.equalsIgnoreCase(item.path);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Lowercases before hashing, so paths that are equal under equalsIgnoreCase hash alike.
        return path == null ? 0 : path.toLowerCase().hashCode();
    }
}
