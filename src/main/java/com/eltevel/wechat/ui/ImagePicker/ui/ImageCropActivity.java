/*
 * Decodes the first selected image at a reduced sample size, rotates it by the degree read from
 * its file, and shows it in a CropImageView set up from the shared ImagePicker settings. On OK the
 * view writes the framed area into the cache folder, and the new file replaces the whole selection
 * in ImagePicker. That selection is returned with RESULT_CODE_ITEMS. Back finishes without setting
 * a result.
 */
package com.eltevel.wechat.ui.ImagePicker.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevel.common.utils.DensityUtils;
import com.eltevel.wechat.R;
import com.eltevel.wechat.ui.ImagePicker.ImagePicker;
import com.eltevel.wechat.ui.ImagePicker.bean.ImageItem;
import com.eltevel.wechat.ui.ImagePicker.view.CropImageView;
import com.eltevel.wechat.utils.PicUtil;

import java.io.File;

/**
 * 裁剪已选的第一张图片，按 ImagePicker 的裁剪框与输出尺寸保存，以 1005 返回裁剪后的图片
 */
public class ImageCropActivity extends AppCompatActivity implements View.OnClickListener {
    private ImagePicker imagePicker;
    private CropImageView mCropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagepicker_activity_crop);
        imagePicker = ImagePicker.getInstance();

        ((TextView) findViewById(R.id.ip_tv_des)).setText("裁剪");
        findViewById(R.id.ip_btn_back).setOnClickListener(this);
        findViewById(R.id.ip_btn_ok).setOnClickListener(this);

        mCropImageView = (CropImageView) findViewById(R.id.ip_cv_crop_image);
        // The style and window size are set before any bitmap exists, so the view's layout of the
        // image waits until setImageBitmap below.
        mCropImageView.setFocusStyle(imagePicker.getStyle());
        mCropImageView.setFocusWidth(imagePicker.getFocusWidth());
        mCropImageView.setFocusHeight(imagePicker.getFocusHeight());

        // An empty selection leaves nothing to crop, so the screen closes before reading index 0.
        if (imagePicker.getSelectedImages().isEmpty()) {
            finish();
            return;
        }
        String imagePath = imagePicker.getSelectedImages().get(0).path;
        // 按屏幕大小缩小采样，避免大图占满内存
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight; no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int screenWidth = DensityUtils.getScreenW(this), screenHeight = DensityUtils.getScreenH(this);
        options.inSampleSize = 1;
        // Doubles the sample size while the next halving would still cover the screen in both
        // directions. For a 4320x7680 image on a 1080x1920 screen, 2160x3840 passes (2), 1080x1920
        // passes (4), and 540 fails, so the result is 4. For 4000x3000 on the same screen, 1500 <
        // 1920 fails at once, so it stays 1.
        while (options.outWidth / (options.inSampleSize * 2) >= screenWidth
                && options.outHeight / (options.inSampleSize * 2) >= screenHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null) {
            Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The crop view receives the image already turned by the degree PicUtil reads from the
        // path, so the framed area matches the upright picture.
        mCropImageView.setImageBitmap(PicUtil.rotateBitmap(bitmap, PicUtil.readPictureDegree(imagePath)));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ip_btn_back) {
            finish();
        } else if (id == R.id.ip_btn_ok) {
            // The output size comes from the picker settings, and isSaveRectangle decides inside
            // saveBitmapToFile whether a circle window yields a masked PNG or a plain JPEG.
            File cropFile = mCropImageView.saveBitmapToFile(new File(getCacheDir(), "ImagePicker/cropTemp"),
                    imagePicker.getOutPutX(), imagePicker.getOutPutY(), imagePicker.isSaveRectangle());
            if (cropFile == null) {
                Toast.makeText(this, "图片裁剪失败", Toast.LENGTH_SHORT).show();
                return;
            }
            ImageItem imageItem = new ImageItem();
            imageItem.path = cropFile.getAbsolutePath();
            // The recorded size equals the requested output, because getCropBitmap scales the crop
            // to exactly that width and height.
            imageItem.width = imagePicker.getOutPutX();
            imageItem.height = imagePicker.getOutPutY();
            imageItem.size = cropFile.length();
            // Clearing first leaves the cropped file as the only selected item.
            imagePicker.clearSelectedImages();
            imagePicker.addSelectedImageItem(0, imageItem, true);
            Intent intent = new Intent();
            intent.putExtra(ImagePicker.EXTRA_RESULT_ITEMS, imagePicker.getSelectedImages());
            setResult(ImagePicker.RESULT_CODE_ITEMS, intent);
            finish();
        }
    }
}
