package com.eltevel.wechat.utils;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.eltevel.wechat.widget.CharAvatarView;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.File;

/**
 * Abstraction over image display. The listener types come from Universal Image Loader, so
 * implementations are built on that library.
 */
public interface ImageLoader {

    /**
     * 将sd卡中的图片转显示在ImageView中
     *
     * @param uri       图片路径,uri地址和本地路径均可，如：http://idd,ddd,sdcard  等
     * @param imageView 目标ImageView
     * @param resId     默认替换图资源ID
     */
    void displayImage(String uri, ImageView imageView, int resId);

    /**
     * @param uri       图片路径,uri地址和本地路径均可，如：http://idd,ddd,sdcard  等
     * @param imageView 目标ImageView
     * @param resId     默认替换图资源ID
     * @param width     尺寸宽度
     */
    void displayImage(String uri, ImageView imageView, int resId, int width);

    /**
     * 将sd卡中的图片转显示在ImageView中
     *
     * @param uri         图片路径,uri地址和本地路径均可，如：http://idd,ddd,sdcard  等
     * @param imageView   目标ImageView
     * @param defRes      默认替换图
     * @param errRes      加载失败替换图
     * @param emptyUriRes uri字符串为空替换图
     */
    void displayImage(String uri, ImageView imageView, int defRes, int errRes, int emptyUriRes);


    /**
     * 将图片转显示在ImageView中
     *
     * @param uri         图片路径,uri地址和本地路径均可，如：http://idd,drawable,sdcard  等
     * @param imageView   目标ImageView
     * @param progressListener ProgressListener
     */
    void displayImage(String uri, ImageView imageView, ImageLoadingListener ilistener, ImageLoadingProgressListener progressListener);

    /**
     * 将图片转显示在ImageView中
     *
     * @param uri         图片路径,uri地址和本地路径均可，如：http://idd,drawable,sdcard  等
     * @param imageView   目标ImageView
     * @param resId       默认替换图资源ID
     * @param listener ImageLoadingListener
     */
    void displayImage(String uri, ImageView imageView, int resId, ImageLoadingListener listener);

    /**
     * The same as the resource variants, but the placeholder is given as a Drawable instead of a
     * resource ID.
     */
    void displayImage(String uri, ImageView imageView, Drawable defDrawable);

    File getImageCacheDir();

    void clearImageCache();

    void loadImageSync(final String path, final ImageView v);

    /**
     * 下载图片
     *
     * @param url
     */
    void loadImage(String url, int entId, ImageLoadingListener listener);

    /**
     * 显示圆形头像
     * @param url  头像路径
     * @param name 用户名
     * @param charAvatarView 要显示在上面的CharAvatarView
     */
    void displayRoundAvatar(String url, String name, final CharAvatarView charAvatarView);
}
