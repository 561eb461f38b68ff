package com.eltevel.common.database;

import com.eltevel.common.database.utils.TableInfo;

import java.lang.reflect.Field;

/**
 * Builds the CREATE TABLE statement of a model class. Column types follow the field types (TEXT,
 * INTEGER, REAL); a numeric key is INTEGER PRIMARY KEY AUTOINCREMENT, a String key TEXT PRIMARY KEY;
 * @Property defaults become column DEFAULTs.
 */
public class SqlBuilder {

    public static String getCreatTableSQL(Class<?> clazz) {
        TableInfo info = TableInfo.get(clazz);
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sb.append(quoteName(info.getTableName())).append(" (");
        boolean first = true;
        for (Field field : info.getColumns()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(quoteName(field.getName())).append(' ').append(columnType(field.getType()));
            if (field == info.getIdField()) {
                sb.append(info.isAutoIncrementId() ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            } else {
                String defaultValue = TableInfo.getDefaultValue(field);
                if (defaultValue != null) {
                    sb.append(" DEFAULT '").append(defaultValue.replace("'", "''")).append('\'');
                }
            }
        }
        sb.append(')');
        return sb.toString();
    }

    static String columnType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    static String quoteName(String name) {
        return '"' + name + '"';
    }
}
