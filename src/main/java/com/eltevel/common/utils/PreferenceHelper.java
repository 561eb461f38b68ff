/*
 * Stores and reads strings, ints, floats and booleans under a key in a private SharedPreferences
 * file whose name each call passes. Writes and removals use commit, which writes synchronously, so
 * the value is saved when the call returns and the calling thread waits meanwhile.
 */
package com.eltevel.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Thin SharedPreferences wrapper: each value lives in the named preference file.
 */
public class PreferenceHelper {

    private static SharedPreferences prefs(Context context, String fileName) {
        // MODE_PRIVATE keeps the file to this app.
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static void write(Context context, String fileName, String key, String value) {
        prefs(context, fileName).edit().putString(key, value).commit();
    }

    public static void write(Context context, String fileName, String key, int value) {
        prefs(context, fileName).edit().putInt(key, value).commit();
    }

    public static void write(Context context, String fileName, String key, float value) {
        prefs(context, fileName).edit().putFloat(key, value).commit();
    }

    public static void write(Context context, String fileName, String key, boolean value) {
        prefs(context, fileName).edit().putBoolean(key, value).commit();
    }

    public static String readString(Context context, String fileName, String key) {
        // Gives null when the key is absent.
        return readString(context, fileName, key, null);
    }

    public static String readString(Context context, String fileName, String key, String defValue) {
        // Reading a key that was stored with another type throws ClassCastException; the same
        // holds for the other readers.
        return prefs(context, fileName).getString(key, defValue);
    }

    public static int readInt(Context context, String fileName, String key, int defValue) {
        return prefs(context, fileName).getInt(key, defValue);
    }

    public static float readFloat(Context context, String fileName, String key, float defValue) {
        return prefs(context, fileName).getFloat(key, defValue);
    }

    public static boolean readBoolean(Context context, String fileName, String key, boolean defValue) {
        return prefs(context, fileName).getBoolean(key, defValue);
    }

    public static void remove(Context context, String fileName, String key) {
        prefs(context, fileName).edit().remove(key).commit();
    }
}
