/*
 * Carries every setting that TransferLayout reads while showing the image browser. The Builder
 * writes the fixed parts once: placeholders, indicators, loader, long-press listener and operation
 * list. The per-show lists and the start index are set through plain setters before each show. All
 * lists are indexed by page position, and the size of sourceImageList alone decides how many pages
 * exist. TransferLayout also writes back to this object: it stores the selected page in
 * nowThumbnailIndex, so the config is shared state while the browser is open.
 */
package com.eltevel.imagebrowser.transfer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.eltevel.imagebrowser.loader.ImageLoader;
import com.eltevel.imagebrowser.style.IIndexIndicator;
import com.eltevel.imagebrowser.style.IOriginIndicator;
import com.eltevel.imagebrowser.style.IProgressIndicator;

import java.util.List;

/**
 * Description: 查看大图的参数。指示器、加载器、长按操作由 Builder 设定一次；图片列表与当前位置在每次 show 前设定
 */
public class TransferConfig {
    /**
     * This is the page the ViewPager opens on. TransferLayout overwrites it on every page
     * selection, so after the browser closes it holds the last page viewed.
     */
    private int nowThumbnailIndex;
    /**
     * These are drawable resource ids, and 0 means unset; see getMissDrawable and
     * getErrorDrawable.
     */
    private int missPlaceHolder;
    private int errorPlaceHolder;
    /**
     * When this is true, only the current or newly selected page starts loading its source image.
     * Neighbour pages built ahead of time keep their placeholder.
     */
    private boolean justLoadHitImage;

    private List<String> thumbnailImageList;
    /**
     * Its size is the page count. Each page's source URL is looked up here by position.
     */
    private List<String> sourceImageList;
    private List<String> originImageUrlList;
    /**
     * This list may be shorter than the page list or hold null items. Either case falls back to
     * the miss placeholder.
     */
    private List<ImageView> originImageList;
    /**
     * The entry at the current page's position is passed to the long-press listener. A missing or
     * null entry is sent as -1.
     */
    private List<Integer> messageIdList;
    private List<String> imageOperationList;

    private IOriginIndicator originIndicator;
    private IProgressIndicator progressIndicator;
    private IIndexIndicator indexIndicator;
    private ImageLoader imageLoader;
    private Transferee.OnTransfereeLongClickListener longClickListener;

    /**
     * Each call returns a Builder with its own new TransferConfig, so configs made this way never
     * share state.
     */
    public static Builder build() {
        return new Builder();
    }

    public int getNowThumbnailIndex() {
        return nowThumbnailIndex;
    }

    public void setNowThumbnailIndex(int nowThumbnailIndex) {
        this.nowThumbnailIndex = nowThumbnailIndex;
    }

    public boolean isJustLoadHitImage() {
        return justLoadHitImage;
    }

    public List<String> getThumbnailImageList() {
        return thumbnailImageList;
    }

    public void setThumbnailImageList(List<String> thumbnailImageList) {
        this.thumbnailImageList = thumbnailImageList;
    }

    public List<String> getSourceImageList() {
        return sourceImageList;
    }

    public void setSourceImageList(List<String> sourceImageList) {
        this.sourceImageList = sourceImageList;
    }

    public List<String> getOriginImageUrlList() {
        return originImageUrlList;
    }

    public void setOriginImageUrlList(List<String> originImageUrlList) {
        this.originImageUrlList = originImageUrlList;
    }

    public List<ImageView> getOriginImageList() {
        return originImageList;
    }

    /**
     * 缩略图控件，不在屏幕上的项可为 null
     */
    public void setOriginImageList(List<ImageView> originImageList) {
        this.originImageList = originImageList;
    }

    public List<Integer> getMessageIdList() {
        return messageIdList;
    }

    public void setMessageIdlist(List<Integer> messageIdList) {
        this.messageIdList = messageIdList;
    }

    public List<String> getImageOperationList() {
        return imageOperationList;
    }

    public IOriginIndicator getOriginIndicator() {
        return originIndicator;
    }

    public IProgressIndicator getProgressIndicator() {
        return progressIndicator;
    }

    public IIndexIndicator getIndexIndicator() {
        return indexIndicator;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public Transferee.OnTransfereeLongClickListener getLongClickListener() {
        return longClickListener;
    }

    /**
     * An id of 0 yields null, and the caller then keeps whatever drawable the image already shows.
     * A non-zero id is resolved through the context on every call.
     */
    public Drawable getMissDrawable(Context context) {
        return missPlaceHolder != 0 ? ContextCompat.getDrawable(context, missPlaceHolder) : null;
    }

    public Drawable getErrorDrawable(Context context) {
        return errorPlaceHolder != 0 ? ContextCompat.getDrawable(context, errorPlaceHolder) : null;
    }

    /**
     * Every setter writes straight into one config instance. create() returns that same instance
     * rather than a copy, so builder calls made after create() still change it.
     */
    public static class Builder {
        private TransferConfig config = new TransferConfig();

        public Builder setMissPlaceHolder(int missPlaceHolder) {
            config.missPlaceHolder = missPlaceHolder;
            return this;
        }

        public Builder setErrorPlaceHolder(int errorPlaceHolder) {
            config.errorPlaceHolder = errorPlaceHolder;
            return this;
        }

        public Builder setOriginIndicator(IOriginIndicator originIndicator) {
            config.originIndicator = originIndicator;
            return this;
        }

        public Builder setProgressIndicator(IProgressIndicator progressIndicator) {
            config.progressIndicator = progressIndicator;
            return this;
        }

        public Builder setIndexIndicator(IIndexIndicator indexIndicator) {
            config.indexIndicator = indexIndicator;
            return this;
        }

        /**
         * true 为只加载当前页的原图，其余页只显示缩略图
         */
        public Builder setJustLoadHitImage(boolean justLoadHitImage) {
            // For example, with true and page 2 current, pages 1 and 3 are built as neighbours but
            // show only placeholders until one of them is selected.
            config.justLoadHitImage = justLoadHitImage;
            return this;
        }

        /**
         * If this is not set, long-pressing an image does nothing.
         */
        public Builder setOnLongClcikListener(Transferee.OnTransfereeLongClickListener listener) {
            config.longClickListener = listener;
            return this;
        }

        public Builder setImageLoader(ImageLoader imageLoader) {
            config.imageLoader = imageLoader;
            return this;
        }

        /**
         * A null or empty list turns off the long-press menu. The menu shows the items in this
         * order, and the listener receives the index of the item tapped.
         */
        public Builder setImageOperationList(List<String> imageOperationList) {
            config.imageOperationList = imageOperationList;
            return this;
        }

        public TransferConfig create() {
            return config;
        }
    }
}
