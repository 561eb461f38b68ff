package com.eltevel.wechat.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.eltevel.data.remote.vos.forNetDisk.FileResult;
import com.eltevel.wechat.R;

import java.io.File;
import java.math.BigDecimal;
import java.util.Locale;

/**
 * File helpers: image URLs of the media host, file icons, sizes, the cache and opening files.
 */
public class FileUtil {

    /**
     * Image URLs of the media host carry the size in their second last segment,
     * {ossUrl}/.../{width}_{height}/{name}. Such an image has a thumbnail: the same URL with the size
     * asked as w/h parameters, fitting a third of the screen width. Other URLs are the full image
     * and are returned as they are; an empty URL gives "".
     */
    public static String getThumbnailImageUrl(Context context, String url) {
        int[] size = getImageSize(url);
        if (size == null) {
            return url == null ? "" : url;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float scale = size[0] / (dm.widthPixels / 3f);
        return getThumbnailImageUrl(url, Math.max(scale, 1f));
    }

    /**
     * The image of such a URL reduced by scale (1.5 gives two thirds of each side); the full image
     * URL when it carries no size.
     */
    public static String getThumbnailImageUrl(String url, float scale) {
        int[] size = getImageSize(url);
        if (size == null) {
            return url == null ? "" : url;
        }
        int w = Math.max(1, (int) (size[0] / scale));
        int h = Math.max(1, (int) (size[1] / scale));
        return url + (url.contains("?") ? "&" : "?") + "w=" + w + "&h=" + h;
    }

    private static int[] getImageSize(String url) {
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            return null;
        }
        String[] segments = url.split("\\?")[0].split("/");
        if (segments.length < 2 || !segments[segments.length - 2].matches("\\d+_\\d+")) {
            return null;
        }
        String[] wh = segments[segments.length - 2].split("_");
        try {
            return new int[]{Integer.parseInt(wh[0]), Integer.parseInt(wh[1])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The last path segment of the URL, without its query.
     */
    public static String getImageNameByUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String path = url.split("\\?")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The picture of a shared file, as an image URL the image loader shows: its file type icon.
     */
    public static String getFileNetIcon(String fileUrl) {
        return "drawable://" + getFileIcon(getImageNameByUrl(fileUrl));
    }

    public static int getFileIcon(FileResult file) {
        // attr 16 marks a folder on the net disk.
        if (file.attr == 16) {
            return R.drawable.widget_file_folder;
        }
        return getFileIcon(file.name);
    }

    public static int getFileIcon(String fileName) {
        String ext = getExtension(fileName);
        switch (ext) {
            case "doc":
            case "docx":
            case "txt":
            case "wps":
                return R.drawable.widget_file_doc;
            case "xls":
            case "xlsx":
            case "et":
                return R.drawable.widget_file_xls;
            case "ppt":
            case "pptx":
            case "dps":
                return R.drawable.widget_file_ppt;
            case "pdf":
                return R.drawable.widget_file_pdf;
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
                return R.drawable.widget_file_image;
            case "zip":
            case "rar":
            case "7z":
                return R.drawable.widget_file_zip;
            default:
                return R.drawable.widget_file_other;
        }
    }

    private static String getExtension(String fileName) {
        if (fileName == null || fileName.lastIndexOf('.') < 0) {
            return "";
        }
        return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    }

    /**
     * Bytes as text: 512 gives "512B", 1536 gives "1.50KB", then MB and GB.
     */
    public static String getFormatSize(double size) {
        String[] units = {"KB", "MB", "GB", "TB"};
        if (size < 1024) {
            return (long) size + "B";
        }
        double value = size / 1024;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + units[unit];
    }

    /**
     * Total bytes of the files under the folder (a file gives its own length).
     */
    public static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getFolderSize(f);
            }
        }
        return size;
    }

    /**
     * Bytes in the app's internal and external cache folders.
     */
    public static long getApplicationCacheDataSize(Context context) {
        return getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir());
    }

    /**
     * Empties the app's internal and external cache folders (the folders themselves stay).
     */
    public static void cleanApplicationCacheData(Context context) {
        deleteChildren(context.getCacheDir());
        deleteChildren(context.getExternalCacheDir());
    }

    private static void deleteChildren(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteChildren(f);
            }
            f.delete();
        }
    }

    /**
     * Opens the file in an app that views its MIME type (from the extension; any type when unknown).
     */
    public static void openFile(Context context, File file) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.getName()));
        if (type == null) {
            type = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context instanceof Activity) {
            FileProviderUtils.setIntentDataAndType((Activity) context, intent, type, file, false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProviderUtils.setIntentDataAndType(context, intent, type, FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", file), false);
        } else {
            intent.setDataAndType(Uri.fromFile(file), type);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开该文件的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A new path in the temp folder (the app's cache on the device), made of prefix and the time; the
     * caller adds the extension.
     */
    public static String genTempFilePath(String prefix) {
        return new File(System.getProperty("java.io.tmpdir"), prefix + "-" + System.currentTimeMillis()).getAbsolutePath();
    }

    /**
     * Deletes the file when it exists; a null or empty path does nothing.
     */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.delete();
    }
}
