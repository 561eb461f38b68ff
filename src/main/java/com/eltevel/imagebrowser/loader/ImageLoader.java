package com.eltevel.imagebrowser.loader;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Description: 查看大图时的图片加载器
 */
public interface ImageLoader {

    /**
     * 加载缩略图，完成后回调（失败时为 null）
     */
    void loadThumbnailAsync(String url, ImageView thumbnail, ThumbnailCallback callback);

    /**
     * 加载并显示原图
     *
     * @param thumbnail 加载时显示的占位图
     */
    void showSourceImage(String url, ImageView imageView, Drawable thumbnail, SourceCallback callback);

    /**
     * 清除缓存
     */
    void clearCache();

    /**
     * 图片是否已缓存
     */
    boolean isLoaded(String url);

    interface SourceCallback {
        void onStart();

        /**
         * @param progress [0, 100]
         */
        void onProgress(int progress);

        void onFinish();

        /**
         * @param status 1: 显示成功, 0: 失败, -1: 取消
         */
        void onDelivered(int status);
    }

    interface ThumbnailCallback {
        /**
         * @param drawable 失败时为 null
         */
        void onFinish(Drawable drawable);
    }
}
