package com.eltevel.imagebrowser.loader;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * No-op loader: nothing is loaded, no callback is ever invoked, and isLoaded always reports false.
 */
public class NoneImageLoader implements ImageLoader {
    @Override
    public void loadThumbnailAsync(String url, ImageView thumbnail, ThumbnailCallback callback) {
        //Dear user, you need to implement on your own.
    }

    @Override
    public void showSourceImage(String url, ImageView imageView, Drawable thumbnail, SourceCallback callback) {
        //Dear user, you need to implement on your own.
    }

    @Override
    public void clearCache() {
        //Dear user, you need to implement on your own.
    }

    @Override
    public boolean isLoaded(String url) {
        //Dear user, you need to implement on your own.
        return false;
    }
}
