/*
 * Keeps one process-wide KJDB handle whose file name is built from the user id and a version
 * string. The handle comes from initInstance, or lazily from getInstance using the cached user id.
 * clearInstance drops it, so the next getInstance reopens the database for whichever user is
 * cached then.
 */
package com.eltevel.wechat.db;

import android.content.Context;

import com.eltevel.common.database.KJDB;
import com.eltevel.common.database.utils.TableInfo;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.app.MyApp;
import com.eltevel.wechat.utils.Cache;

public class DBManager {

    private static final String DB_NAME_TEMPLATE = "cache_db_dao_user_%s_ver_%s.db";
    public static final String DB_VERSION = "35";

    private static KJDB db;

    /**
     * 初始化数据库
     *
     * @param dbName 数据库文件名
     */
    public static void initInstance(Context context, String dbName) {
        // A null name leaves any existing handle unchanged.
        if (dbName != null) {
            db = KJDB.create(context, dbName, false, Constant.DATABASE_VERSION, null);
        }
    }

    public static KJDB getInstance() {
        if (db == null) {
            String userId = Cache.getConstant(MyApp.instance, "userId");
            db = KJDB.create(MyApp.instance, genDbName(userId), false, Constant.DATABASE_VERSION, null);
        }
        return db;
    }

    public static String genDbName(String userId) {
        // For user id "42" this gives "cache_db_dao_user_42_ver_35.db"; a null id gives null.
        return userId == null ? null : String.format(DB_NAME_TEMPLATE, userId, DB_VERSION);
    }

    public static void clearInstance() {
        try {
            db = null;
            // Clears table metadata together with the handle, so the next database built by
            // getInstance starts with none.
            TableInfo.clearMaps();
        } catch (Exception e) {
        }
    }


}
