/*
 * Reads the app's version code, the OS release and the device model, and checks by package name
 * whether an app is installed, through PackageManager or Build.
 */
package com.eltevel.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * App and device facts sent with every request, and installed-app checks.
 */
public class AppUtil {

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the own package can't be found, the result is 0 rather than an exception.
            return 0;
        }
    }

    public static String getOsVersionCode() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Only whether the lookup succeeds matters; NameNotFoundException means not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
