// Stands in for the storage layer of LitePal (the LitePal ORM library): one SQLite table per entity
// class (lower-case class name), a column per String/int/long/boolean/float/double field (lower-case
// field name), the `id` field as the primary key, and a "<parent>_id" column in the table of each
// entity type a parent holds in a List field.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Store {
    /**
     * The database file name is fixed in this stub, whereas LitePal reads it from the dbname entry
     * in litepal.xml.
     */
    private static final String DATABASE_NAME = "litepal.db";
    private static SQLiteDatabase db;
    private static final Set<Class<?>> ready = new HashSet<>();

    private Store() {
    }

    public static synchronized void open(Context context) {
        if (db == null || !db.getPath().equals(context.getDatabasePath(DATABASE_NAME).getPath())) {
            db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            ready.clear();
        }
    }

    public static synchronized <T extends LitePalSupport> List<T> find(Class<T> type, String where, String[] args, String limit) {
        ensure(type);
        List<T> list = new ArrayList<>();
        // Results are always ordered by id here; LitePal adds no ORDER BY unless the query asks
        // for one.
        try (Cursor cursor = db.query(table(type), null, where, args, null, null, "id", limit)) {
            while (cursor.moveToNext()) {
                T item = type.getDeclaredConstructor().newInstance();
                for (Field field : fields(type)) {
                    int index = cursor.getColumnIndex(column(field));
                    if (index >= 0 && !cursor.isNull(index) && sqlType(field.getType()) != null) {
                        field.set(item, read(cursor, index, field.getType()));
                    }
                }
                for (String name : cursor.getColumnNames()) {
                    int index = cursor.getColumnIndex(name);
                    if (name.endsWith("_id") && !cursor.isNull(index)) {
                        item.foreignKeys.put(name, cursor.getLong(index));
                    }
                }
                setId(item, cursor.getLong(cursor.getColumnIndex("id")));
                list.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    public static synchronized int deleteAll(Class<?> type) {
        ensure(type);
        return db.delete(table(type), "1", null);
    }

    public static synchronized boolean saveAll(Collection<? extends LitePalSupport> entities) {
        db.beginTransaction();
        try {
            for (LitePalSupport entity : entities) {
                if (!entity.save()) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    static synchronized boolean save(LitePalSupport entity) {
        Class<?> type = entity.getClass();
        ensure(type);
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Long> key : entity.foreignKeys.entrySet()) {
            values.put(key.getKey(), key.getValue());
        }
        for (Field field : fields(type)) {
            if (isId(field) || sqlType(field.getType()) == null) {
                continue;
            }
            Object value = get(field, entity);
            String column = column(field);
            if (value == null) {
                values.putNull(column);
            } else if (value instanceof Boolean) {
                values.put(column, (Boolean) value ? 1L : 0L);
            } else if (value instanceof Float || value instanceof Double) {
                values.put(column, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                values.put(column, ((Number) value).longValue());
            } else {
                values.put(column, value.toString());
            }
        }
        if (entity.savedId > 0) {
            values.put("id", entity.savedId);
        }
        // REPLACE inserts a new row or rewrites the row this entity was saved to or loaded from.
        long id = db.insertWithOnConflict(table(type), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (id == -1) {
            return false;
        }
        setId(entity, id);
        // Saving a parent here also inserts or rewrites every entity in its List fields, while
        // LitePal's save() writes only the entity itself and links children that were saved on
        // their own.
        for (Field field : fields(type)) {
            if (childType(field) != null && get(field, entity) != null) {
                for (Object child : (List<?>) get(field, entity)) {
                    ((LitePalSupport) child).foreignKeys.put(table(type) + "_id", id);
                    if (!save((LitePalSupport) child)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Creates the table of the type and the columns it lacks, and the foreign key columns of its children. */
    private static void ensure(Class<?> type) {
        // Tables and columns appear lazily on a type's first use here, and columns are only ever
        // added, unlike LitePal, which builds the schema from the classes listed in litepal.xml
        // and updates it when the version there rises.
        if (!ready.add(type)) {
            return;
        }
        Map<String, String> columns = new LinkedHashMap<>();
        for (Field field : fields(type)) {
            if (!isId(field) && sqlType(field.getType()) != null) {
                columns.put(column(field), sqlType(field.getType()));
            }
        }
        addColumns(table(type), columns);
        for (Field field : fields(type)) {
            Class<?> child = childType(field);
            if (child != null) {
                ensure(child);
                addColumns(table(child), Collections.singletonMap(table(type) + "_id", "INTEGER"));
            }
        }
    }

    private static void addColumns(String table, Map<String, String> columns) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> existing = new HashSet<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(1));
            }
        }
        for (Map.Entry<String, String> column : columns.entrySet()) {
            if (!existing.contains(column.getKey())) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column.getKey() + " " + column.getValue());
            }
        }
    }

    private static String table(Class<?> type) {
        return type.getSimpleName().toLowerCase(Locale.ROOT);
    }

    private static String column(Field field) {
        return field.getName().toLowerCase(Locale.ROOT);
    }

    private static boolean isId(Field field) {
        return field.getName().equals("id") && sqlType(field.getType()) != null;
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * Only these types get a column here, so Date, short, char, byte and byte[] fields are
     * silently skipped, though LitePal stores them.
     */
    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        return null;
    }

    /** The entity type of a List field, or null if the field holds no list of entities. */
    private static Class<?> childType(Field field) {
        if (!List.class.isAssignableFrom(field.getType()) || !(field.getGenericType() instanceof ParameterizedType)) {
            return null;
        }
        Type argument = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
        if (argument instanceof Class && LitePalSupport.class.isAssignableFrom((Class<?>) argument)) {
            return (Class<?>) argument;
        }
        return null;
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == String.class) {
            return cursor.getString(index);
        }
        if (type == boolean.class || type == Boolean.class) {
            return cursor.getLong(index) != 0;
        }
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        }
        if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        }
        if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        }
        return cursor.getDouble(index);
    }

    /** Records the row id and writes it into the entity's `id` field, if it has one. */
    private static void setId(LitePalSupport entity, long id) {
        entity.savedId = id;
        for (Field field : fields(entity.getClass())) {
            if (isId(field)) {
                Class<?> type = field.getType();
                try {
                    field.set(entity, type == int.class || type == Integer.class ? (Object) (int) id : (Object) id);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private static Object get(Field field, Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
