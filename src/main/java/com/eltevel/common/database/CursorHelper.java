/*
 * Converts query results into objects in two steps. getDbModel copies the cursor's current row
 * into a DbModel, keeping each cell in its SQLite storage class. dbModel2Entity then builds a
 * model instance and copies over the values whose names match its TableInfo column fields,
 * converting each value to the field's type. getDbModel does not move the cursor, so the caller
 * must position it on a row first.
 */
package com.eltevel.common.database;

import android.database.Cursor;

import com.eltevel.common.database.utils.TableInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Turns cursor rows into DbModels and DbModels into model objects.
 */
public class CursorHelper {

    public static DbModel getDbModel(Cursor cursor) {
        DbModel model = new DbModel();
        int count = cursor.getColumnCount();
        for (int i = 0; i < count; i++) {
            String name = cursor.getColumnName(i);
            // A repeated column name, as in a join, gets its column index appended, so a second
            // "id" at index 3 is stored as "id_3".
            if (model.containsKey(name)) {
                name = name + "_" + i;
            }
            model.set(name, readValue(cursor, i));
        }
        return model;
    }

    private static Object readValue(Cursor cursor, int index) {
        // Reading by storage type keeps integers as Long and reals as Double, which convert()
        // later narrows to the field type.
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_NULL:
                return null;
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(index);
            default:
                return cursor.getString(index);
        }
    }

    /**
     * A new object (no-arg constructor) whose column fields are set from the model's values of the
     * same name; fields without a value keep their initial value.
     */
    public static <T> T dbModel2Entity(DbModel dbModel, Class<T> clazz) {
        if (dbModel == null) {
            return null;
        }
        T entity = newInstance(clazz);
        for (Field field : TableInfo.get(clazz).getColumns()) {
            if (!dbModel.containsKey(field.getName())) {
                continue;
            }
            Object value = convert(dbModel.get(field.getName()), field.getType());
            // A SQL NULL cannot be set on a primitive field, so such a field keeps the value the
            // constructor gave it.
            if (value == null && field.getType().isPrimitive()) {
                continue;
            }
            try {
                field.set(entity, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return entity;
    }

    private static <T> T newInstance(Class<T> clazz) {
        try {
            // The class needs a no-argument constructor; setAccessible lets a private one be used.
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + clazz.getName(), e);
        }
    }

    /**
     * Converts a column value to a field type; null stays null.
     */
    static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == String.class) {
            return String.valueOf(value);
        } else if (type == int.class || type == Integer.class) {
            // Narrowing casts wrap around silently: a stored 3000000000 read into an int field
            // becomes -1294967296.
            return (int) DbModel.toLong(value);
        } else if (type == long.class || type == Long.class) {
            return DbModel.toLong(value);
        } else if (type == short.class || type == Short.class) {
            return (short) DbModel.toLong(value);
        } else if (type == byte.class || type == Byte.class) {
            return (byte) DbModel.toLong(value);
        } else if (type == float.class || type == Float.class) {
            return (float) DbModel.toDouble(value);
        } else if (type == double.class || type == Double.class) {
            return DbModel.toDouble(value);
        } else if (type == boolean.class || type == Boolean.class) {
            // A number is true when it is non-zero. Text is true only for "1" or "true" in any
            // case, so "yes" or " 1" reads as false.
            if (value instanceof Number) {
                return ((Number) value).longValue() != 0;
            }
            return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        }
        return value;
    }
}
