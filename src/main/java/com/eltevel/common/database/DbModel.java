package com.eltevel.common.database;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One result row of a raw query, keyed by the cursor's column names (expression text included, e.g.
 * "count(*)"). A repeated column name is stored as name_columnIndex after its first use. Values
 * convert between types like SQLite does; SQL NULL reads as null or 0.
 */
public class DbModel {

    private final Map<String, Object> dataMap = new LinkedHashMap<String, Object>();

    public Object get(String column) {
        return dataMap.get(column);
    }

    public String getString(String column) {
        Object value = dataMap.get(column);
        return value == null ? null : String.valueOf(value);
    }

    public int getInt(String column) {
        return (int) toLong(dataMap.get(column));
    }

    public long getLong(String column) {
        return toLong(dataMap.get(column));
    }

    public float getFloat(String column) {
        return (float) toDouble(dataMap.get(column));
    }

    public void set(String column, Object value) {
        dataMap.put(column, value);
    }

    public boolean containsKey(String column) {
        return dataMap.containsKey(column);
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    static long toLong(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return (long) toDouble(text);
        }
    }

    static double toDouble(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
