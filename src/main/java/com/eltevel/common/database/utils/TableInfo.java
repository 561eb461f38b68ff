/*
 * Derives by reflection how a model class maps to a table and caches the result per class in a
 * shared map, so the field scan runs once per class until clearMaps empties the map. The
 * constructor walks the class and its superclasses, keeps the fields of storable types and picks
 * the key field. get() holds the map's own lock while it checks and fills the map, so concurrent
 * callers get a single instance per class.
 */
package com.eltevel.common.database.utils;

import com.eltevel.common.database.annotate.Id;
import com.eltevel.common.database.annotate.Property;
import com.eltevel.common.database.annotate.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table metadata of a model class, cached per class: table name, key field and the column fields
 * (every non-static, non-transient field of a storable type, named exactly like the field).
 */
public class TableInfo {

    private static final Map<Class<?>, TableInfo> tableInfoMap = new HashMap<Class<?>, TableInfo>();

    private final String tableName;
    private final Field idField;
    private final List<Field> columns;

    private TableInfo(Class<?> clazz) {
        Table table = clazz.getAnnotation(Table.class);
        // A @Table with an empty name counts as absent.
        tableName = table != null && table.name().length() > 0 ? table.name() : clazz.getSimpleName();
        List<Field> fields = new ArrayList<Field>();
        Field id = null;
        // A subclass's fields are collected before each of its superclasses' fields, and the walk
        // stops before Object.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Fields of any type other than String, the primitive or boxed numbers and boolean
                // are not columns; a List or Date field, for example, is ignored.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || !isStorable(field.getType())) {
                    continue;
                }
                // The field is made accessible once here, so later get and set calls on private
                // fields succeed.
                field.setAccessible(true);
                // With several @Id fields the last one scanned wins, which means a superclass's
                // @Id field takes precedence over the subclass's.
                if (field.isAnnotationPresent(Id.class)) {
                    id = field;
                }
                fields.add(field);
            }
        }
        // The name fallback also takes the last match, so a superclass's "id" field takes
        // precedence over a subclass's.
        if (id == null) {
            for (Field field : fields) {
                if (field.getName().equals("id")) {
                    id = field;
                }
            }
        }
        if (id == null) {
            throw new IllegalStateException(clazz.getName() + " has no @Id field and no field named id");
        }
        idField = id;
        // The list is unmodifiable because every caller of this cached instance shares it.
        columns = Collections.unmodifiableList(fields);
    }

    public static TableInfo get(Class<?> clazz) {
        synchronized (tableInfoMap) {
            TableInfo info = tableInfoMap.get(clazz);
            if (info == null) {
                info = new TableInfo(clazz);
                tableInfoMap.put(clazz, info);
            }
            return info;
        }
    }

    /**
     * Forgets all cached table metadata (the user database was switched).
     */
    public static void clearMaps() {
        synchronized (tableInfoMap) {
            tableInfoMap.clear();
        }
    }

    public static boolean isStorable(Class<?> type) {
        return type == String.class || type == int.class || type == Integer.class
                || type == long.class || type == Long.class || type == short.class || type == Short.class
                || type == byte.class || type == Byte.class || type == float.class || type == Float.class
                || type == double.class || type == Double.class || type == boolean.class || type == Boolean.class;
    }

    public String getTableName() {
        return tableName;
    }

    public Field getIdField() {
        return idField;
    }

    /**
     * All column fields, the key included, in declaration order.
     */
    public List<Field> getColumns() {
        return columns;
    }

    /**
     * True when the key is numeric, i.e. an autoincrement rowid.
     */
    public boolean isAutoIncrementId() {
        // Any key type other than String counts as numeric here.
        return idField.getType() != String.class;
    }

    /**
     * The @Property default of a field, or null when it has none (or an empty one).
     */
    public static String getDefaultValue(Field field) {
        Property property = field.getAnnotation(Property.class);
        return property == null || property.defaultValue().length() == 0 ? null : property.defaultValue();
    }

    /**
     * Wraps the checked access error. Fields taken from getColumns were made accessible in the
     * constructor.
     */
    public static Object getValue(Field field, Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
