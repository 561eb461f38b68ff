/*
 * Groups stateless system helpers, each acting through one system service or intent: version name,
 * SIM presence, network state, clipboard, installing an APK and starting other apps.
 */
package com.eltevel.common.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

/**
 * System helpers: version, SIM, network, clipboard, APK install and starting other apps.
 */
public class SystemTool {

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the own package can't be found, the result is an empty string.
            return "";
        }
    }

    public static boolean hasSimCard(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return false;
        }
        int state = tm.getSimState();
        // Any state other than absent or unknown counts as a SIM, including locked states such as
        // a PIN request.
        return state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    public static void installApk(Context context, Uri apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apk, "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context start the installer; the read grant lets the
        // installer open a content Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * True when a network is connected.
     */
    public static boolean isCheckNet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null and so false.
        return info != null && info.isConnected();
    }

    public static void putTextDataIntoClipboard(String text, String label, Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label describes the clip; the text replaces the current primary clip.
        cm.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /**
     * Opens a scheme link; ActivityNotFoundException reaches the caller when nothing handles it.
     */
    public static void startAppByData(Activity activity, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        activity.startActivity(intent);
    }

    /**
     * Starts an installed app's launcher activity; NullPointerException when it is not installed.
     */
    public static void startAppByPackageName(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // NEW_TASK lets a non-activity context start the other app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
