package com.eltevel.common.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.eltevel.common.database.utils.TableInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's object store over one SQLite file (per user). A model class maps to the table named by
 * its @Table (its fields are the columns, see TableInfo); each table is created on first use.
 * Inserts leave null fields out so column defaults apply; updates write every field, a null one as
 * its @Property default or NULL. The file's user_version is the dbVersion given to create().
 * Raw SQL over a table that was never created reads as an empty table. One instance may be used
 * from several threads.
 */
public class KJDB {

    private static final String TAG = "KJDB";

    /**
     * Called when the file's version is older than the requested one; without a listener the
     * tables stay as they are.
     */
    public interface DbUpdateListener {
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private final SQLiteDatabase db;
    private final boolean debug;
    private final Set<String> checkedTables = Collections.synchronizedSet(new HashSet<String>());

    private KJDB(Context context, String dbName, boolean debug, int dbVersion, final DbUpdateListener listener) {
        this.debug = debug;
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context.getApplicationContext() == null
                ? context : context.getApplicationContext(), dbName, null, dbVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (listener != null) {
                    listener.onUpgrade(db, oldVersion, newVersion);
                }
            }
        };
        db = helper.getWritableDatabase();
    }

    public static KJDB create(Context context, String dbName, boolean debug, int dbVersion,
                              DbUpdateListener listener) {
        return new KJDB(context, dbName, debug, dbVersion, listener);
    }

    private void debugSql(String sql) {
        if (debug) {
            Log.d(TAG, sql);
        }
    }

    /**
     * Creates the class's table if it is missing.
     */
    public void checkTableExist(Class<?> clazz) {
        TableInfo info = TableInfo.get(clazz);
        if (checkedTables.contains(info.getTableName())) {
            return;
        }
        String sql = SqlBuilder.getCreatTableSQL(clazz);
        debugSql(sql);
        db.execSQL(sql);
        checkedTables.add(info.getTableName());
    }

    // ---------------------------------------------------------------- writes

    /**
     * Inserts the object; a numeric key of 0 is left to autoincrement. A failed insert (e.g. a
     * key already present) is logged and ignored.
     */
    public void save(Object entity) {
        insert(entity);
    }

    /**
     * Inserts the object and writes the new row id into its numeric key; false when the insert
     * failed.
     */
    public boolean saveBindId(Object entity) {
        long rowId = insert(entity);
        if (rowId == -1) {
            return false;
        }
        TableInfo info = TableInfo.get(entity.getClass());
        if (info.isAutoIncrementId()) {
            Field idField = info.getIdField();
            Object id = CursorHelper.convert(rowId, idField.getType());
            try {
                idField.set(entity, id);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    private long insert(Object entity) {
        checkTableExist(entity.getClass());
        TableInfo info = TableInfo.get(entity.getClass());
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> values = new ArrayList<Object>();
        for (Field field : info.getColumns()) {
            Object value = TableInfo.getValue(field, entity);
            if (value == null) {
                continue;
            }
            if (field == info.getIdField() && info.isAutoIncrementId() && DbModel.toLong(value) == 0) {
                continue;
            }
            if (values.size() > 0) {
                names.append(',');
                marks.append(',');
            }
            names.append(SqlBuilder.quoteName(field.getName()));
            marks.append('?');
            values.add(value);
        }
        String sql = values.isEmpty()
                ? "INSERT INTO " + SqlBuilder.quoteName(info.getTableName()) + " DEFAULT VALUES"
                : "INSERT INTO " + SqlBuilder.quoteName(info.getTableName()) + " (" + names + ") VALUES (" + marks + ")";
        debugSql(sql);
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            bind(statement, values);
            return statement.executeInsert();
        } catch (SQLException e) {
            Log.e(TAG, "insert into " + info.getTableName() + " failed", e);
            return -1;
        } finally {
            statement.close();
        }
    }

    /**
     * Updates the row with the object's key from all its fields.
     */
    public void update(Object entity) {
        checkTableExist(entity.getClass());
        TableInfo info = TableInfo.get(entity.getClass());
        StringBuilder sets = new StringBuilder();
        List<Object> values = new ArrayList<Object>();
        for (Field field : info.getColumns()) {
            if (field == info.getIdField()) {
                continue;
            }
            Object value = TableInfo.getValue(field, entity);
            if (value == null) {
                value = TableInfo.getDefaultValue(field);
            }
            if (values.size() > 0) {
                sets.append(',');
            }
            sets.append(SqlBuilder.quoteName(field.getName())).append("=?");
            values.add(value);
        }
        if (values.isEmpty()) {
            return;
        }
        values.add(TableInfo.getValue(info.getIdField(), entity));
        String sql = "UPDATE " + SqlBuilder.quoteName(info.getTableName()) + " SET " + sets
                + " WHERE " + SqlBuilder.quoteName(info.getIdField().getName()) + "=?";
        execute(sql, values);
    }

    public void delete(Object entity) {
        TableInfo info = TableInfo.get(entity.getClass());
        deleteById(entity.getClass(), TableInfo.getValue(info.getIdField(), entity));
    }

    public void deleteById(Class<?> clazz, Object id) {
        checkTableExist(clazz);
        TableInfo info = TableInfo.get(clazz);
        List<Object> values = new ArrayList<Object>();
        values.add(id);
        execute("DELETE FROM " + SqlBuilder.quoteName(info.getTableName()) + " WHERE "
                + SqlBuilder.quoteName(info.getIdField().getName()) + "=?", values);
    }

    /**
     * Deletes the rows matching the where clause (all rows when it is empty).
     */
    public void deleteByWhere(Class<?> clazz, String where) {
        checkTableExist(clazz);
        String sql = "DELETE FROM " + SqlBuilder.quoteName(TableInfo.get(clazz).getTableName());
        if (!TextUtils.isEmpty(where)) {
            sql += " WHERE " + where;
        }
        debugSql(sql);
        db.execSQL(sql);
    }

    public void execSQL(String sql) {
        debugSql(sql);
        db.execSQL(sql);
    }

    private void execute(String sql, List<Object> values) {
        debugSql(sql);
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            bind(statement, values);
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    private static void bind(SQLiteStatement statement, List<Object> values) {
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            int index = i + 1;
            if (value == null) {
                statement.bindNull(index);
            } else if (value instanceof Float || value instanceof Double) {
                statement.bindDouble(index, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                statement.bindLong(index, ((Number) value).longValue());
            } else if (value instanceof Boolean) {
                statement.bindLong(index, (Boolean) value ? 1 : 0);
            } else {
                statement.bindString(index, value.toString());
            }
        }
    }

    // ---------------------------------------------------------------- transactions

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    // ---------------------------------------------------------------- reads

    /**
     * The object whose key equals id (compared as text, so "5", 5 and 5L find the same row), or
     * null.
     */
    public <T> T findById(Object id, Class<T> clazz) {
        checkTableExist(clazz);
        if (id == null) {
            return null;
        }
        TableInfo info = TableInfo.get(clazz);
        String sql = "SELECT * FROM " + SqlBuilder.quoteName(info.getTableName()) + " WHERE "
                + SqlBuilder.quoteName(info.getIdField().getName()) + "=? LIMIT 1";
        List<T> list = queryEntities(sql, new String[]{String.valueOf(id)}, clazz);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The objects matching the where clause, which may carry its own order by/limit.
     */
    public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
        checkTableExist(clazz);
        String sql = "SELECT * FROM " + SqlBuilder.quoteName(TableInfo.get(clazz).getTableName());
        if (!TextUtils.isEmpty(where)) {
            sql += " WHERE " + where;
        }
        return queryEntities(sql, null, clazz);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String where, String orderBy) {
        checkTableExist(clazz);
        String sql = "SELECT * FROM " + SqlBuilder.quoteName(TableInfo.get(clazz).getTableName());
        if (!TextUtils.isEmpty(where)) {
            sql += " WHERE " + where;
        }
        if (!TextUtils.isEmpty(orderBy)) {
            sql += " ORDER BY " + orderBy;
        }
        return queryEntities(sql, null, clazz);
    }

    private <T> List<T> queryEntities(String sql, String[] args, Class<T> clazz) {
        List<T> list = new ArrayList<T>();
        for (DbModel model : queryModels(sql, args)) {
            list.add(CursorHelper.dbModel2Entity(model, clazz));
        }
        return list;
    }

    /**
     * The query's cursor, or null when it reads a table that was never created (no rows).
     */
    private Cursor query(String sql, String[] args) {
        debugSql(sql);
        try {
            return db.rawQuery(sql, args);
        } catch (SQLiteException e) {
            if (isMissingTable(e)) {
                return null;
            }
            throw e;
        }
    }

    private static boolean isMissingTable(SQLiteException e) {
        return e.getMessage() != null && e.getMessage().contains("no such table");
    }

    private List<DbModel> queryModels(String sql, String[] args) {
        List<DbModel> list = new ArrayList<DbModel>();
        Cursor cursor = query(sql, args);
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                list.add(CursorHelper.getDbModel(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * The first row of the query, or null. A statement that is not a query (update, delete,
     * insert) is executed and gives null.
     */
    public DbModel findDbModelBySQL(String sql) {
        if (!isQuery(sql)) {
            try {
                execSQL(sql);
            } catch (SQLiteException e) {
                // Changing a table that was never created changes no rows.
                if (!isMissingTable(e)) {
                    throw e;
                }
            }
            return null;
        }
        List<DbModel> list = queryModels(sql, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<DbModel> findDbModelListBySQL(String sql) {
        return queryModels(sql, null);
    }

    private static boolean isQuery(String sql) {
        String head = sql.trim().toLowerCase();
        return head.startsWith("select") || head.startsWith("with") || head.startsWith("pragma");
    }

    /**
     * Number of rows the query returns.
     */
    public int getReadyCount(String sql) {
        Cursor cursor = query(sql, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * First column (an id) mapped to the second (a count), in row order.
     */
    public Map<String, Long> getReadyCountGroupById(String sql, Class<?> clazz) {
        checkTableExist(clazz);
        Map<String, Long> map = new LinkedHashMap<String, Long>();
        Cursor cursor = query(sql, null);
        if (cursor == null) {
            return map;
        }
        try {
            while (cursor.moveToNext()) {
                map.put(cursor.getString(0), cursor.getLong(1));
            }
        } finally {
            cursor.close();
        }
        return map;
    }

    /**
     * The first column's values, e.g. the "2019年03月" months that have chat files.
     */
    public List<String> getChatFileYearMonths(String sql, Class<?> clazz) {
        checkTableExist(clazz);
        return firstColumn(sql);
    }

    /**
     * The first column's non-null values joined by ",", "" when there are none.
     */
    public String getUnReadMessageIds(String sql) {
        return TextUtils.join(",", firstColumn(sql));
    }

    private List<String> firstColumn(String sql) {
        List<String> list = new ArrayList<String>();
        Cursor cursor = query(sql, null);
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    list.add(cursor.getString(0));
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
