/*
 * Supports schema upgrades of the app's SQLite database and the follow-up fetch of incremental
 * data. getDbVersion reads a database's stored version, and tableIsExist checks sqlite_master.
 * updateTable uses that check to either create a table from a model class or rebuild it while
 * copying its rows across. updateIncrementalData collects the latest local lut timestamp for each
 * data type code, sends them to the server through Api.getIncrementalUpdates, and hands the reply
 * to DbUpdateTask together with the progress dialog.
 */
package com.eltevel.wechat.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevel.common.database.SqlBuilder;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.IncrementalUpdateVO;
import com.eltevel.wechat.service.DbUpdateTask;

public class DbUpgradeUtil {

    /**
     * 获取数据库版本，未知数据库返回版本1
     *
     * @param name 数据库名称
     * @return
     */
    public static int getDbVersion(Context context, String name) {
        int version;
        try {
            // openOrCreateDatabase creates the file when it is missing, and SQLite reports version
            // 0 for a new database. The fallback of 1 applies only when opening or reading throws.
            SQLiteDatabase db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
            version = db.getVersion();
            db.close();
        } catch (Exception e) {
            version = 1;
        }
        return version;
    }

    /**
     * 检查该表是不是存在
     *
     * @param db
     * @param tableName
     * @return
     */
    public static boolean tableIsExist(SQLiteDatabase db, String tableName) {
        Cursor cursor = null;
        try {
            // The table name is bound as a query parameter. Any query error is printed and
            // reported as false.
            String sql = "SELECT COUNT(*) AS c FROM sqlite_master WHERE type ='table' AND name = ? ";
            cursor = db.rawQuery(sql, new String[]{tableName});
            if (cursor != null && cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * 更新sqlite版本库
     *
     * @param db
     * @param clazz     对应更新的数据库类对象
     * @param tableName 当前表名
     */
    public static void updateTable(SQLiteDatabase db, Class<?> clazz, String tableName) {
        // The table name comes from the class's simple name, so each model class must be named
        // exactly like its table.
        String newTableName = clazz.getSimpleName();
        if (!tableIsExist(db, newTableName)) {
            // 表不存在时直接建表
            String createSql = SqlBuilder.getCreatTableSQL(clazz);
            Log.d("Debug SQL", ">>>>>>  " + createSql);
            db.execSQL(createSql);
        } else {
            // The rebuild order matters. The old table is renamed first so the new one can be
            // created under the original name, rows are then copied from the _temp table, and only
            // after that is the temp table dropped.
            String oldTableName = newTableName + "_temp";
            // 改表名
            String sql1 = " ALTER TABLE " + newTableName + " RENAME TO " + oldTableName;
            db.execSQL(sql1);
            Log.d("Debug SQL", ">>>>>>  " + sql1);
            String sql2 = SqlBuilder.getCreatTableSQL(clazz);
            Log.d("Debug SQL", ">>>>>>  " + sql2);
            // 创建新表
            db.execSQL(sql2);
            // Each copy statement lists its columns explicitly, so it must match both the old
            // layout and the columns SqlBuilder now generates. The casts convert lut to integer
            // and some ids to text during the copy.
            String sql3 = "";
            if (newTableName.equals("Conversation")) {
                sql3 = "insert into Conversation(id,targetId,targetType,title,avatar,content,lut,deleted,silent,lastMsgTime,topIndex,isVisible)" +
                        " select id,targetId,targetType,title,avatar,content,cast(lut as integer),deleted,silent,lastMsgTime,topIndex,isVisible" +
                        " from Conversation_temp";
            } else if (newTableName.equals("WorkGroup")) {
                sql3 = "insert into WorkGroup(id,name,avatarUrl,deleted,lut,pinyin,notice,noticeTime,noticerId)" +
                        " select id,name,avatarUrl,deleted,cast(lut as integer),pingyin,notice,noticeTime,noticerId" +
                        " from WorkGroup_temp";
            } else if (newTableName.equals("Message")) {
                // sendTime is text in the old table. strftime('%s', sendTime, '-8 hour') gives
                // epoch seconds after shifting the time back eight hours, and multiplying by 1000
                // turns those into milliseconds.
                sql3 = "insert into Message(id,messageId,senderId,conversationId,fromAppId,type,title,content,sendTime,state,jsonData,isRemoteCollect,hasViewed)" +
                        " select id,messageId,senderId,conversationId,fromAppId,type,title,content,strftime('%s',sendTime,'-8 hour')*1000,cast(state as text),jsonData,isRemoteCollect,hasViewed" +
                        " from Message_temp";
            } else if (newTableName.equals("Attachment")) {
                sql3 = "insert into Attachment(id,title,content,attachmentType,url,duration,fid,localPath,messageId,width,height,original,data,dataType)" +
                        " select id,title,content,attachmentType,url,duration,fid,localPath,messageId,width,height,0,data,dataType" +
                        " from Attachment_temp";
            } else if (newTableName.equals("GlobalSetting")) {
                sql3 = "insert into GlobalSetting(id,name,deleted,value,lut,description)" +
                        " select id,name,deleted,value,cast(lut as integer),description" +
                        " from GlobalSetting_temp";
            } else if (newTableName.equals("Collection")) {
                // Rows keep their identity because the old collectionId column is copied into id.
                sql3 = "insert into Collection(id,targetId,content,collectionType,lut,deleted)" +
                        " select cast(collectionId as text),cast(targetId as text),content,collectionType,cast(lut as integer),deleted" +
                        " from Collection_temp";
            } else if (newTableName.equals("Relation")) {
                sql3 = "insert into Relation(id,groupId,userId,lut,role,deleted,jobNum,indexOrder,flag)" +
                        " select id,groupId,userId,cast(lut as integer),role,deleted,jobNum,indexOrder,flag" +
                        " from Relation_temp";
            }

            //copy老表数据到新表
            if (!TextUtils.isEmpty(sql3)) {
                Log.d("Debug SQL", ">>>>>>  " + sql3);
                db.execSQL(sql3);
            }
            //删除老表
            String sql4 = " DROP TABLE IF EXISTS " + oldTableName;
            Log.d("Debug SQL", ">>>>>>  " + sql4);
            db.execSQL(sql4);
        }
    }

    /**
     * Builds a comma-joined string of code:lut pairs from the comma-separated codes given. For
     * example, codes 1,2,10 become 1:0,2:M,10:N, where M and N are the largest lut values in
     * WorkGroup and GlobalSetting. Codes 1, 3, 4 and 12 and any unknown code are sent with 0, and
     * a null list sends an empty string.
     */
    public static void updateIncrementalData(SQLiteDatabase db, final Activity activity, String incrementalArrs, final MaterialDialog dialog) {
        StringBuffer updatesBuffer = new StringBuffer();
        Cursor cursor = null;
        if (incrementalArrs != null) {
            String[] arrs = incrementalArrs.split(",");
            for (String str : arrs) {
                // before records the buffer length, so the fallback below adds code:0 only when no
                // branch wrote anything for this code.
                int before = updatesBuffer.length();
                if ("1".equals(str)) {
                    updatesBuffer.append(str).append(":").append("0").append(",");
                } else if ("2".equals(str)) {//群组
                    cursor = db.rawQuery("select max(lut) from WorkGroup", null);
                } else if ("3".equals(str)) {
                    updatesBuffer.append(str).append(":").append("0").append(",");
                } else if ("4".equals(str)) {
                    updatesBuffer.append(str).append(":").append("0").append(",");
                } else if ("5".equals(str) || "6".equals(str)) {//群组关系
                    cursor = db.rawQuery("select max(lut) from Relation", null);
                } else if ("10".equals(str)) {//全局配置
                    cursor = db.rawQuery("select max(lut) from GlobalSetting", null);
                } else if ("11".equals(str)) {//收藏
                    cursor = db.rawQuery("select max(lut) from Collection", null);
                } else if ("12".equals(str)) {
                    updatesBuffer.append(str).append(":").append("0").append(",");
                }
                // A max() query returns a single row, so one pair is appended. The cursor is
                // closed and cleared in finally so the next code does not reuse it.
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            updatesBuffer.append(str).append(":").append(cursor.getLong(0)).append(",");
                        }
                    } finally {
                        cursor.close();
                        cursor = null;
                    }
                } else if (updatesBuffer.length() == before) {
                    updatesBuffer.append(str).append(":").append("0").append(",");
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        String updates = "";
        if (updatesBuffer.length() > 0) {
            // Drops the trailing comma left by the last pair.
            updates = updatesBuffer.substring(0, updatesBuffer.length() - 1);
        }
        // The dialog stays open while the request runs. It is dismissed here on error; on a
        // non-null reply it is passed to DbUpdateTask along with the activity.
        Api.getIncrementalUpdates(activity, updates).subscribe(new ResultObserver<IncrementalUpdateVO>() {
            @Override
            protected void onError(ApiException e) {
                dialog.dismiss();
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(IncrementalUpdateVO vo) {
                if (vo != null) {
                    new DbUpdateTask(activity, dialog).execute(vo);
                }
            }
        });
    }
}
