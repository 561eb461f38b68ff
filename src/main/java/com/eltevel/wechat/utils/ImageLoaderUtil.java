/*
 * Wraps the Universal Image Loader singleton behind one eagerly created instance that serves both
 * the app's own ImageLoader interface and the image browser's loader interface. initialize must
 * run first: it builds per-user cache folders under external storage, configures the library's
 * memory and disk caches, and registers this instance with ImagePicker. Every display and load
 * method builds a fresh DisplayImageOptions and hands the request to the library's shared
 * instance. Avatars without a name use a default drawable, while named avatars skip the network
 * and draw a coloured letter instead.
 */
package com.eltevel.wechat.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.eltevel.common.utils.CipherUtils;
import com.eltevel.common.utils.PingYinUtil;
import com.eltevel.wechat.R;
import com.eltevel.wechat.ui.ImagePicker.ImagePicker;
import com.eltevel.wechat.widget.CharAvatarView;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.File;
import java.io.IOException;

public class ImageLoaderUtil implements ImageLoader, com.eltevel.imagebrowser.loader.ImageLoader {

    /**
     * Created at class load, and the constructor is private, so every caller shares this one
     * object and the state set by initialize.
     */
    private static ImageLoaderUtil ourInstance = new ImageLoaderUtil();

    /**
     * Set only by initialize; loadThumbnailAsync reads it to build drawables, so thumbnails need
     * initialize to have run first.
     */
    private Context context;

    /**
     * Holds the folder chosen by initialize; changing it later through the setter does not
     * reconfigure the library's disk cache.
     */
    private File imageCacheDir;

    public static ImageLoaderUtil getInstance() {
        return ourInstance;
    }

    /**
     * Thirteen packed ARGB colours for letter avatars; displayRoundAvatar indexes them with a
     * character code modulo 13, which keeps the index in range.
     */
    public static final int[] COLORS = {-7024127, -12862721, -13446422, -540632, -491956,
            -829095, -12339637, -9140008, -5282336, -170351, -4092305, -9668739, -8749365};

    private ImageLoaderUtil() {
    }

    public void initialize(Context context, String user) {
        this.context = context;
        // The image folder is created here along with its .nomedia marker, while the voice folder
        // is only resolved and then created just below.
        imageCacheDir = getImageCacheDir(user);
        File voiceCacheDir = getVoiceCacheDir(user);
        if (!voiceCacheDir.exists())
            voiceCacheDir.mkdirs();
        // Gives the memory cache a fifth of the heap limit, for example a 256 MB maximum yields a
        // cap of about 51 MB.
        int memClass = (int) (Runtime.getRuntime().maxMemory() / 5);
        // LruMemoryCache is used from API level 9 upward and LRULimitedMemoryCache below it, both
        // capped at the same byte limit.
        MemoryCache memoryCache = Build.VERSION.SDK_INT >= 9 ? new LruMemoryCache(memClass) : new LRULimitedMemoryCache(memClass);
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context)
                .memoryCache(memoryCache).tasksProcessingOrder(QueueProcessingType.FIFO).threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .diskCache(new UnlimitedDiskCache(imageCacheDir));
        // The library must be initialised before any display or load call, otherwise its shared
        // instance has no configuration to work with.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(builder.build());
        ImagePicker imagePicker = ImagePicker.getInstance();
        // Makes ImagePicker load its thumbnails through this same configured cache; cropping and
        // the camera entry are switched off for it.
        imagePicker.setImageLoader(getInstance());
        ImagePicker.getInstance().setCrop(false);
        imagePicker.setShowCamera(false);
    }

    public File getImageCacheDir() {
        return imageCacheDir;
    }

    public void setImageCacheDir(File imageCacheDir) {
        this.imageCacheDir = imageCacheDir;
    }

    public void displayImage(String uri, ImageView imageView, int width, int height) {
        // Because ImageViewAware below is built with false, the library decodes to this explicit
        // size instead of measuring the view.
        ImageSize imageSize = new ImageSize(width, height);//设置图片缓存的宽高 可以根据ImageView的大小来设置
        // cacheOnDisk is not set here, so the library's default disk setting applies to this
        // overload.
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
                uri,
                new ImageViewAware(imageView, false),
                displayOptions,
                imageSize,
                null,
                null);
    }

    /**
     * Same sized request as the overload above, plus a resource shown while the image loads.
     */
    public void displayImage(String uri, ImageView imageView, int width, int height, int placeholderResId) {
        ImageSize imageSize = new ImageSize(width, height);//设置图片缓存的宽高 可以根据ImageView的大小来设置
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholderResId)
                .cacheInMemory(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
                uri,
                new ImageViewAware(imageView, false),
                displayOptions,
                imageSize,
                null,
                null);
    }

    /**
     * The library's loadImageSync blocks the calling thread until the bitmap is decoded, then sets
     * it on the view directly.
     */
    public void loadImageSync(String uri, ImageView imageView) {
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();
        Bitmap bitmap = com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(uri, displayOptions);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Loads a bitmap with no target view; the outcome reaches only the listener, and the
     * placeholder covers loading, empty URI and failure.
     */
    public void loadImage(String uri, int placeholderResId, ImageLoadingListener listener) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholderResId)
                .showImageForEmptyUri(placeholderResId)
                .showImageOnFail(placeholderResId)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(uri, options, listener);
    }

    /**
     * Uses one placeholder for loading, empty URI and failure, caching in memory and on disk, and
     * forwards library events to the listener.
     */
    public void displayImage(String uri, ImageView imageView, int placeholderResId, ImageLoadingListener listener) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholderResId)
                .showImageForEmptyUri(placeholderResId)
                .showImageOnFail(placeholderResId)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, imageView, options, listener);
    }

    public void displayImage(String uri, ImageView imageView, int placeholderResId) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholderResId)
                .showImageForEmptyUri(placeholderResId)
                .showImageOnFail(placeholderResId)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, imageView, options);
    }

    /**
     * Loading and empty URI show the given drawable, but a failure always shows the app's
     * load_error_image resource.
     */
    public void displayImage(String uri, ImageView imageView, Drawable placeholder) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder)
                .showImageOnFail(R.drawable.load_error_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, imageView, options);
    }

    /**
     * No scale type is set, so the library default decides decoding size; both listeners receive
     * every event the library reports.
     */
    public void displayImage(String uri, ImageView imageView, ImageLoadingListener listener, ImageLoadingProgressListener
            progressListener) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, imageView, options, listener, progressListener);
    }

    public void displayRoundAvatar(String uri, String name, CharAvatarView imageView) {
        // With no name the stored avatar is loaded with the default person drawable as fallback;
        // EXACTLY_STRETCHED lets it scale up to fill the view.
        if (TextUtils.isEmpty(name)) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.default_avatar_person)
                    .showImageForEmptyUri(R.drawable.default_avatar_person)
                    .showImageOnFail(R.drawable.default_avatar_person)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .build();
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, imageView, options);
        } else {
            // Only the first character of the returned spelling matters; its lowercase code picks
            // the colour.
            String spell = PingYinUtil.getFirstSpell(name);
            int code = spell.toLowerCase().charAt(0);
            // For a spelling starting with z the code is 122, and 122 % 13 is 5, so COLORS[5] is
            // used; the same first letter always gives the same colour.
            imageView.setTextAndColor(name, COLORS[code % 13]);
        }
    }

    public void clearCache() {

    }

    /**
     * Empties both library caches, disk first and memory second, covering every image cached
     * through this class.
     */
    public void clearImageCache() {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearDiskCache();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
    }

    private File getImageCacheDir(String user) {
        File imageCacheDir;
        // A non-empty user gets a subfolder named by the MD5 of the user string, which keeps
        // users' caches apart; an empty or null user shares a common folder.
        if (!TextUtils.isEmpty(user)) {
            imageCacheDir = new File(Environment.getExternalStorageDirectory() + "/icwechat/"
                    + CipherUtils.md5(user) + "/image");
        } else {
            imageCacheDir = new File(Environment.getExternalStorageDirectory() + "/icwechat/image");
        }
        if (!imageCacheDir.exists()) {
            imageCacheDir.mkdirs();
        }

        // Android's media scanner skips folders that hold a .nomedia file, so cached chat images
        // stay out of gallery apps.
        File noMedia = new File(imageCacheDir, ".nomedia");
        if (!noMedia.exists()) {
            try {
                // A failure here is only printed; the folder is still returned and used as the
                // disk cache.
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return imageCacheDir;
    }

    /**
     * 返回图片缓存字节数大小
     */
    public long getImageCacheSize() {
        // Measures the directory the library's disk cache actually uses, which is the folder
        // passed in during initialize.
        return FileUtil.getFolderSize(com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                .getDiskCache().getDirectory());
    }

    /**
     * Uses the same per-user MD5 layout as the image folder but does not create the folder;
     * initialize does that.
     */
    public File getVoiceCacheDir(String user) {
        File voiceCacheDir;
        if (!TextUtils.isEmpty(user)) {
            voiceCacheDir = new File(Environment.getExternalStorageDirectory() + "/icwechat/"
                    + CipherUtils.md5(user) + "/voice");
        } else {
            voiceCacheDir = new File(Environment.getExternalStorageDirectory() + "/icwechat/voice");
        }
        return voiceCacheDir;
    }

    @Override
    public void showSourceImage(String url, ImageView iv, Drawable defaultDrawable,
            final com.eltevel.imagebrowser.loader.ImageLoader.SourceCallback callback) {
        // No placeholder is set for failure, so the outcome is reported only through the callback
        // below.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultDrawable)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, iv, options,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        callback.onStart();
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Delivery codes are 0 for failure, 1 for success and -1 for cancellation;
                        // failure and cancellation never call onFinish.
                        callback.onDelivered(0);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // onFinish fires before onDelivered(1), so the callback sees the finish
                        // first on success.
                        callback.onFinish();
                        callback.onDelivered(1);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        callback.onDelivered(-1);
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String url, View view, int current, int total) {
                        // Converts bytes to a whole percentage with integer division, for example
                        // 512 of 2048 gives 25.
                        callback.onProgress(current * 100 / total);
                    }
                });
    }

    @Override
    public void loadThumbnailAsync(String url, ImageView iv,
            final com.eltevel.imagebrowser.loader.ImageLoader.ThumbnailCallback callback) {
        // Loads with the library's default options because none are passed; the bitmap is wrapped
        // rather than shown in a view.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // Failure and cancellation both hand null to the callback, so it must treat null
                // as no thumbnail.
                callback.onFinish(null);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // Relies on context from initialize for resources so the drawable gets the
                // display's density.
                callback.onFinish(new BitmapDrawable(context.getResources(), bitmap));
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                callback.onFinish(null);
            }
        });
    }

    @Override
    public boolean isLoaded(String url) {
        // Checks only the disk cache; an image held solely in memory is reported as not loaded.
        File file = com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache().get(url);
        if (file != null && file.exists()) {
            return true;
        }
        return false;
    }
}
