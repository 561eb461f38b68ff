package com.eltevel.wechat.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.eltevel.wechat.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Picture helpers: GIF check, EXIF rotation, saving to the gallery, QR codes and the built-in chat
 * backgrounds.
 */
public class PicUtil {

    /**
     * A local file is a GIF when it starts with "GIF"; a URL or a missing file when its name ends
     * with .gif. Null gives false.
     */
    public static boolean isGifImage(String urlOrPath) {
        if (TextUtils.isEmpty(urlOrPath)) {
            return false;
        }
        File file = new File(urlOrPath);
        if (file.isFile()) {
            byte[] head = new byte[3];
            try (InputStream in = new FileInputStream(file)) {
                return in.read(head) == 3 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F';
            } catch (Exception e) {
                return false;
            }
        }
        return urlOrPath.split("\\?")[0].toLowerCase(Locale.US).endsWith(".gif");
    }

    /**
     * The rotation the EXIF data asks for: 0, 90, 180 or 270.
     */
    public static int readPictureDegree(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A picture taken sideways (EXIF 90 or 270) is turned upright into a new temp file, which the
     * caller deletes after the upload; any other file is returned itself.
     */
    public static File rotateBitmap(File file) {
        int degree = readPictureDegree(file.getAbsolutePath());
        if (degree != 90 && degree != 270) {
            return file;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return file;
        }
        File rotated = saveBitmap(rotateBitmap(bitmap, degree), FileUtil.genTempFilePath("rotate") + ".jpg");
        return rotated != null ? rotated : file;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        if (bitmap == null || degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the bitmap as a JPEG to path; null when it cannot be written.
     */
    public static File saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static File galleryFile(String extension) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "wechat");
        dir.mkdirs();
        return new File(dir, System.currentTimeMillis() + extension);
    }

    private static void notifyGallery(Context context, File file) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        Toast.makeText(context, "图片已保存至" + file.getParent(), Toast.LENGTH_SHORT).show();
    }

    public static void saveImageToGallery(Context context, Bitmap bitmap) {
        File file = bitmap == null ? null : saveBitmap(bitmap, galleryFile(".jpg").getAbsolutePath());
        if (file == null) {
            Toast.makeText(context, "图片保存失败", Toast.LENGTH_SHORT).show();
            return;
        }
        notifyGallery(context, file);
    }

    /**
     * Copies a local GIF into the gallery as it is, so it keeps its frames.
     */
    public static void saveGifImageInputStream(Context context, String path) {
        File file = galleryFile(".gif");
        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "图片保存失败", Toast.LENGTH_SHORT).show();
            return;
        }
        notifyGallery(context, file);
    }

    /**
     * A w x h QR code of content; a non-empty title is written in a band below the code. Null when
     * the content cannot be encoded.
     */
    public static Bitmap create2DCoderBitmap(Context context, String title, String content, int w, int h) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, w, h, hints);
            float textSize = 16 * context.getResources().getDisplayMetrics().scaledDensity;
            int band = TextUtils.isEmpty(title) ? 0 : (int) (textSize * 2);
            int[] pixels = new int[w * (h + band)];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = Color.WHITE;
            }
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * w + x] = Color.BLACK;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, w, h + band, Bitmap.Config.ARGB_8888);
            if (band > 0) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.BLACK);
                paint.setTextSize(textSize);
                paint.setTextAlign(Paint.Align.CENTER);
                new Canvas(bitmap).drawText(title, w / 2f, h + textSize * 1.3f, paint);
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The built-in chat backgrounds, in the order of the names in DefaultSkinLIstActivity: 蓝色幻想,
     * 田园风光, 浪漫炫紫, 万物初始, 山色空蒙, 浩瀚海洋, 默认 (index 6).
     */
    public static int[] getDefaultConversationBgRes() {
        return new int[]{R.drawable.widget_chat_bg_0, R.drawable.widget_chat_bg_1, R.drawable.widget_chat_bg_2,
                R.drawable.widget_chat_bg_3, R.drawable.widget_chat_bg_4, R.drawable.widget_chat_bg_5,
                R.drawable.widget_chat_bg_6};
    }
}
