/*
 * Keeps string key-value pairs in two separate stores. The first is a static in-memory map used
 * through add, get and del. The second holds persistent values in the shared-preferences file
 * named by PREFERENCE_FILENAME, used through the addConstant, getConstant and removeConstant
 * overloads, which all delegate to PreferenceHelper. Because the stores are separate, a key
 * written with add is not visible to getConstant, and the reverse. The public key constants are
 * the names callers pass to either store.
 */
package com.eltevel.wechat.utils;

import android.content.Context;

import com.eltevel.common.utils.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;

public class Cache {

    /* 常量Key */
    public static final String CONSTANT_CLIENTID = "clientid";
    public static final String CONSTANT_LOGIN_ID = "constant-loginId";
    public static final String CONSTANT_STARTED = "constant-started";
    public static final String SPEAKERPHONEON = "speakerPhoneOn";
    public static final String USER_ID = "userId";
    public static final String USER_NAME = "userName";
    public static final String ACCESSTOKEN = "accesstoken";
    public static final String CONSTANT_ONLINE_WEBCLIENTID = "onlineWebClientId";
    public static final String CONVERSATION_BACKAGE = "converstionBackage";
    public static final String CONVERSATION_FONTSIZE = "converstionFontSize";

    private static final String PREFERENCE_FILENAME = "iclass-pref";

    /**
     * Static, so one map is shared by every caller for the life of the process. Its entries are
     * lost when the process ends, unlike the preference values below.
     */
    private static Map<String, String> cacheMap = new HashMap<String, String>();

    /*********************
     * 缓存
     **********************/

    /**
     * 写入缓存
     *
     * @param key
     * @param val
     */
    public static void add(String key, String val) {
        cacheMap.put(key, val);
    }

    /**
     * 获取缓存信息
     *
     * @param key
     * @return
     */
    public static String get(String key) {
        return cacheMap.get(key);
    }

    /**
     * 删除缓存信息
     *
     * @param key
     */
    public static void del(String key) {
        cacheMap.remove(key);
    }

    /*********************
     * 常量
     * 使用sharedPreferences保存
     **********************/

    /**
     * 写入缓存
     *
     * @param key
     * @param val
     */
    public static void addConstant(Context context, String key, String val) {
        PreferenceHelper.write(context, PREFERENCE_FILENAME, key, val);
    }

    public static void addConstant(Context context, String key, float val) {
        PreferenceHelper.write(context, PREFERENCE_FILENAME, key, val);
    }

    public static void addConstant(Context context, String key, int val) {
        PreferenceHelper.write(context, PREFERENCE_FILENAME, key, val);
    }

    public static void addConstant(Context context, String key, Boolean val) {
        // The Boolean is unboxed here, so passing null throws a NullPointerException before
        // anything is written.
        PreferenceHelper.write(context, PREFERENCE_FILENAME, key, val.booleanValue());
    }

    /**
     * Which getConstant overload runs depends on the static type of the default: Boolean.FALSE
     * reads a boolean, 0f a float, 0 an int and a String a string. The default must therefore
     * match the type the key was written with.
     */
    public static Boolean getConstant(Context context, String key, Boolean defVal) {
        return PreferenceHelper.readBoolean(context, PREFERENCE_FILENAME, key, defVal.booleanValue());
    }

    public static float getConstant(Context context, String key, float defVal) {
        return PreferenceHelper.readFloat(context, PREFERENCE_FILENAME, key, defVal);
    }
    /**
     * 获取缓存信息
     *
     * @param key
     * @return
     */
    public static String getConstant(Context context, String key) {
        return PreferenceHelper.readString(context, PREFERENCE_FILENAME, key);
    }

    public static String getConstant(Context context, String key, String defVal) {
        return PreferenceHelper.readString(context, PREFERENCE_FILENAME, key, defVal);
    }

    public static int getConstant(Context context, String key, int defVal) {
        return PreferenceHelper.readInt(context, PREFERENCE_FILENAME, key, defVal);
    }

    /**
     * 删除缓存信息
     *
     * @param key
     */
    public static void removeConstant(Context context, String key) {
        PreferenceHelper.remove(context, PREFERENCE_FILENAME, key);
    }
}
