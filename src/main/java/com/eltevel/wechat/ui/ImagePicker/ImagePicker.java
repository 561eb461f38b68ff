/*
 * Keeps one process-wide picker whose settings and selected images are shared by every screen that
 * calls getInstance. Callers set options, then open the album with chooseLocalPicture or the
 * camera with takePicture. Selection changes go through addSelectedImageItem, whose duplicate test
 * rests on ImageItem.equals. takePicture records the photo file, saveInstanceState and
 * restoreInstanceState carry its path across recreation, and galleryAddPic lets the media scanner
 * index it.
 */
package com.eltevel.wechat.ui.ImagePicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.eltevel.wechat.ui.ImagePicker.bean.ImageItem;
import com.eltevel.wechat.ui.ImagePicker.ui.ImageGridActivity;
import com.eltevel.wechat.ui.ImagePicker.view.CropImageView;
import com.eltevel.wechat.utils.FileProviderUtils;
import com.eltevel.wechat.utils.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 图片选择器（单例）。调用方每次使用前设定参数；相册、预览、裁剪界面以 RESULT_CODE_ITEMS 返回选中的图片
 */
public class ImagePicker {
    /**
     * Result code and Intent extra keys passed between the picker screens and their callers.
     */
    public static final int RESULT_CODE_ITEMS = 1005;
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";
    public static final String EXTRA_SELECTED_IMAGE_POSITION = "selected_image_position";
    public static final String EXTRA_IMAGE_ITEMS = "extra_image_items";
    public static final String EXTRA_ORIGIN = "isOrigin";

    /**
     * Created lazily by getInstance and kept for the life of the process, so settings outlive any
     * one screen.
     */
    private static ImagePicker mInstance;

    private ImageLoader imageLoader;
    private boolean showCamera = true;
    private boolean crop = true;
    private boolean multiMode = true;
    private int selectLimit = 9;
    private boolean original;
    private CropImageView.Style style = CropImageView.Style.RECTANGLE;
    /**
     * Crop frame of 280 by 280 and output of 800 by 800 by default, kept until a setter changes
     * them.
     */
    private int focusWidth = 280;
    private int focusHeight = 280;
    private int outPutX = 800;
    private int outPutY = 800;
    private boolean saveRectangle;
    /**
     * Set by takePicture before the camera starts and read back with getTakeImageFile once it
     * returns; null until the first photo or restore.
     */
    private File takeImageFile;
    /**
     * getSelectedImages returns this same list, so changes made through it change the picker's
     * selection too.
     */
    private ArrayList<ImageItem> mSelectedImages = new ArrayList<>();

    private ImagePicker() {
    }

    public static ImagePicker getInstance() {
        // Checks for null before and again inside the lock, so only callers that find no instance
        // wait on the class lock.
        if (mInstance == null) {
            synchronized (ImagePicker.class) {
                if (mInstance == null) {
                    mInstance = new ImagePicker();
                }
            }
        }
        return mInstance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public boolean isCrop() {
        return crop;
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    /**
     * 是否提供"原图"选项
     */
    public boolean isOriginal() {
        return original;
    }

    public void setOriginal(boolean original) {
        this.original = original;
    }

    public CropImageView.Style getStyle() {
        return style;
    }

    public void setStyle(CropImageView.Style style) {
        this.style = style;
    }

    public int getFocusWidth() {
        return focusWidth;
    }

    public void setFocusWidth(int focusWidth) {
        this.focusWidth = focusWidth;
    }

    public int getFocusHeight() {
        return focusHeight;
    }

    public void setFocusHeight(int focusHeight) {
        this.focusHeight = focusHeight;
    }

    public int getOutPutX() {
        return outPutX;
    }

    public void setOutPutX(int outPutX) {
        this.outPutX = outPutX;
    }

    public int getOutPutY() {
        return outPutY;
    }

    public void setOutPutY(int outPutY) {
        this.outPutY = outPutY;
    }

    public boolean isSaveRectangle() {
        return saveRectangle;
    }

    public void setSaveRectangle(boolean saveRectangle) {
        this.saveRectangle = saveRectangle;
    }

    public File getTakeImageFile() {
        return takeImageFile;
    }

    /** Keeps the camera photo's path in a screen's state, so a process recreated during the camera still finds it. */
    public void saveInstanceState(Bundle outState) {
        if (takeImageFile != null) {
            // Stored under the key "takeImagePath", which restoreInstanceState reads.
            outState.putString("takeImagePath", takeImageFile.getAbsolutePath());
        }
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
        String takeImagePath = savedInstanceState.getString("takeImagePath");
        // A file already held in memory wins over the saved path; a missing key gives null, which
        // leaves the field unchanged.
        if (takeImageFile == null && takeImagePath != null) {
            takeImageFile = new File(takeImagePath);
        }
    }

    public ArrayList<ImageItem> getSelectedImages() {
        return mSelectedImages;
    }

    public void clearSelectedImages() {
        mSelectedImages.clear();
    }

    public void addSelectedImageItem(ImageItem item, boolean isAdd) {
        if (isAdd) {
            // contains uses ImageItem.equals, so an item whose path differs only in letter case
            // from a selected one, such as /a/B.jpg against /a/b.jpg, is not added again.
            if (!mSelectedImages.contains(item)) mSelectedImages.add(item);
        } else {
            // Removes the first equal item, if any; removing an unselected item changes nothing.
            mSelectedImages.remove(item);
        }
    }

    /**
     * @param position 该图片在列表中的位置，只用于标识，不影响加入的顺序
     */
    public void addSelectedImageItem(int position, ImageItem item, boolean isAdd) {
        addSelectedImageItem(item, isAdd);
    }

    public boolean isSelect(ImageItem item) {
        return mSelectedImages.contains(item);
    }

    /**
     * 打开本地相册，每次打开时清空已选图片
     */
    public void chooseLocalPicture(Activity activity, int requestCode) {
        // Clears first, so a selection left from an earlier use never reaches the new album
        // screen.
        clearSelectedImages();
        activity.startActivityForResult(new Intent(activity, ImageGridActivity.class), requestCode);
    }

    /**
     * 拍照，照片保存到 getTakeImageFile()，相机以 RESULT_OK 返回
     */
    public void takePicture(Activity activity, int requestCode) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (!dir.exists()) dir.mkdirs();
        // Named by the time to the second, so two photos taken within one second get the same
        // name.
        takeImageFile = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to the URI from FileProviderUtils, and the grant flags let it read and
        // write that URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProviderUtils.uriFromFile(activity, takeImageFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "没有可用的相机", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 通知系统相册扫描新拍的照片
     */
    public static void galleryAddPic(Context context, File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // Static and stateless, so it needs no singleton; the file is passed as a file: URI.
        mediaScanIntent.setData(Uri.fromFile(file));
        context.sendBroadcast(mediaScanIntent);
    }
}
