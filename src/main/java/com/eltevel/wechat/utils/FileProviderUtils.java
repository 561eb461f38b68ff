/*
 * Builds file URIs that other apps can open and attaches them to intents. From Android 7.0 (API N)
 * on, it uses a FileProvider content URI, always granting read permission and granting write
 * permission when asked. On older versions it uses a plain file URI.
 */
package com.eltevel.wechat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileProviderUtils {
    
    public static Uri uriFromFile(Activity activity,File file) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is the package name plus .FileProvider, so a FileProvider must be
            // declared with exactly that authority and must cover the file's directory, or
            // getUriForFile fails.
            return FileProvider.getUriForFile(activity,activity.getPackageName()+".FileProvider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * 兼容7.0
     *
     * @param activity
     * @param intent
     * @param type     MIME类型
     * @param file
     * @param write    是否需要写入权限
     */
    public static void setIntentDataAndType(Activity activity, Intent intent, String type, File file, boolean write) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setDataAndType(uriFromFile(activity,file), type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (write) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            intent.setDataAndType(Uri.fromFile(file), type);
        }
    }
    /**
     * The URI is used as given on every version, so on N and later the caller must pass a content
     * URI.
     */
    public static void setIntentDataAndType(Context context, Intent intent, String type,Uri uri, boolean write) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setDataAndType(uri, type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (write) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            intent.setDataAndType(uri, type);
        }
    }
}
