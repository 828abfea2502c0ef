/*
 * Maps plain model objects to SQLite rows by reflection: columns() lists a class's fields, table()
 * creates its table on first use, values() turns an object into a row and read() builds one back
 * from a cursor. Every query and write method goes through table() before touching a table.
 * Booleans are stored as 0/1, Dates as epoch milliseconds and other non-number objects as Gson
 * JSON text, and arg() encodes query values the same way.
 */
package com.raltalix.digivents.application;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltalix.digivents.Utility;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The local database: one table per model class, named as the class, with a column per field
 * (named as the field; Id is the key when the class has it). Values always go in as parameters.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Classes whose CREATE TABLE has already run through this instance; it is only touched inside
     * the synchronized table().
     */
    private final Set<Class<?>> tables = new HashSet<>();

    public DatabaseHelper(Context context) {
        super(context, "digivents.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Only fields declared on the class itself count, not inherited ones; static and synthetic
     * fields are left out, and setAccessible lets private fields be read and written.
     */
    private static List<Field> columns(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Field f : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
            f.setAccessible(true);
            fields.add(f);
        }
        return fields;
    }

    private static boolean hasId(Class<?> clazz) {
        for (Field f : columns(clazz)) if (f.getName().equals("Id")) return true;
        return false;
    }

    private synchronized SQLiteDatabase table(Class<?> clazz) {
        SQLiteDatabase db = getWritableDatabase();
        // add is false for a class already seen, so the CREATE runs once per class per instance;
        // IF NOT EXISTS keeps a table left by an earlier run unchanged.
        if (tables.add(clazz)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + clazz.getSimpleName() + " (");
            for (Field f : columns(clazz)) {
                Class<?> t = f.getType();
                // For example, String gives TEXT, double or Float gives REAL, and long, boolean,
                // Integer or Date gives INTEGER; a List gives TEXT holding its JSON, and a long Id
                // becomes "Id INTEGER PRIMARY KEY".
                String type = t == String.class ? "TEXT" : (t == double.class || t == float.class || t == Double.class || t == Float.class) ? "REAL"
                        : (t.isPrimitive() || Number.class.isAssignableFrom(t) || t == Boolean.class || t == Date.class) ? "INTEGER" : "TEXT";
                sql.append(f.getName()).append(' ').append(type).append(f.getName().equals("Id") ? " PRIMARY KEY" : "").append(',');
            }
            // The trailing comma becomes the closing parenthesis, so "(Id INTEGER PRIMARY KEY,Nome
            // TEXT," ends as "...Nome TEXT)".
            sql.setCharAt(sql.length() - 1, ')');
            db.execSQL(sql.toString());
        }
        return db;
    }

    /**
     * Gives the text bound to a ? placeholder, encoded the way values() stores it: true gives "1",
     * a Date gives its millisecond count, and anything else goes through String.valueOf.
     */
    private static String arg(Object value) {
        if (value instanceof Boolean) return ((Boolean) value) ? "1" : "0";
        if (value instanceof Date) return String.valueOf(((Date) value).getTime());
        return String.valueOf(value);
    }

    /**
     * Null fields become SQL NULL. For example, Boolean true is stored as 1, Integer 5 as the long
     * 5, a Float as a double and a List as its Gson JSON.
     */
    private static ContentValues values(Object o) throws IllegalAccessException {
        ContentValues cv = new ContentValues();
        for (Field f : columns(o.getClass())) {
            Object v = f.get(o);
            String name = f.getName();
            if (v == null) cv.putNull(name);
            else if (v instanceof String) cv.put(name, (String) v);
            else if (v instanceof Boolean) cv.put(name, (Boolean) v ? 1 : 0);
            else if (v instanceof Date) cv.put(name, ((Date) v).getTime());
            else if (v instanceof Double || v instanceof Float) cv.put(name, ((Number) v).doubleValue());
            else if (v instanceof Number) cv.put(name, ((Number) v).longValue());
            else cv.put(name, Utility.GSON.toJson(v));
        }
        return cv;
    }

    /**
     * clazz needs a no-argument constructor. A field with no matching column or a NULL value keeps
     * the constructor's value, and unlisted types are parsed from JSON with the field's generic
     * type, so list element types survive.
     */
    private static <T> T read(Class<T> clazz, Cursor c) throws Exception {
        T o = clazz.getDeclaredConstructor().newInstance();
        for (Field f : columns(clazz)) {
            int i = c.getColumnIndex(f.getName());
            if (i < 0 || c.isNull(i)) continue;
            Class<?> t = f.getType();
            if (t == String.class) f.set(o, c.getString(i));
            else if (t == long.class || t == Long.class) f.set(o, c.getLong(i));
            else if (t == int.class || t == Integer.class) f.set(o, c.getInt(i));
            else if (t == boolean.class || t == Boolean.class) f.set(o, c.getInt(i) != 0);
            else if (t == double.class || t == Double.class) f.set(o, c.getDouble(i));
            else if (t == float.class || t == Float.class) f.set(o, c.getFloat(i));
            else if (t == Date.class) f.set(o, new Date(c.getLong(i)));
            else f.set(o, Utility.GSON.fromJson(c.getString(i), f.getGenericType()));
        }
        return o;
    }

    /**
     * A null value becomes IS NULL with no argument, which keeps args in step with the ? marks:
     * {Id=3, Titolo=null} gives "Id = ? AND Titolo IS NULL" with ["3"]. A null or empty where
     * selects every row.
     */
    public <T> List<T> find(Class<T> clazz, Map<String, Object> where) throws Exception {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<>();
        if (where != null)
            for (Map.Entry<String, Object> e : where.entrySet()) {
                if (selection.length() > 0) selection.append(" AND ");
                selection.append(e.getKey()).append(e.getValue() == null ? " IS NULL" : " = ?");
                if (e.getValue() != null) args.add(arg(e.getValue()));
            }
        List<T> result = new ArrayList<>();
        try (Cursor c = table(clazz).query(clazz.getSimpleName(), null, selection.length() == 0 ? null : selection.toString(), args.toArray(new String[0]), null, null, null)) {
            while (c.moveToNext()) result.add(read(clazz, c));
        }
        return result;
    }

    /**
     * Reads every match and keeps the first, in SQLite's default order since no ORDER BY is given;
     * returns null when none match.
     */
    public <T> T findFirst(Class<T> clazz, Map<String, Object> where) throws Exception {
        List<T> list = find(clazz, where);
        return list.isEmpty() ? null : list.get(0);
    }

    public void add(Object o) throws Exception {
        // CONFLICT_REPLACE makes add an upsert on the Id primary key; without an Id column each
        // add inserts a new row.
        table(o.getClass()).insertWithOnConflict(o.getClass().getSimpleName(), null, values(o), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(Object o) throws Exception {
        Class<?> clazz = o.getClass();
        ContentValues cv = values(o);
        if (hasId(clazz)) {
            table(clazz).delete(clazz.getSimpleName(), "Id = ?", new String[]{cv.getAsString("Id")});
            return;
        }
        // Without Id, every column must match, with NULLs matched through IS NULL, and all
        // identical rows are deleted at once.
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();
        for (String key : cv.keySet()) {
            if (where.length() > 0) where.append(" AND ");
            if (cv.get(key) == null) where.append(key).append(" IS NULL");
            else {
                where.append(key).append(" = ?");
                args.add(cv.getAsString(key));
            }
        }
        table(clazz).delete(clazz.getSimpleName(), where.toString(), args.toArray(new String[0]));
    }

    public long getCount(Class<?> clazz) {
        try (Cursor c = table(clazz).rawQuery("SELECT COUNT(*) FROM " + clazz.getSimpleName(), null)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /**
     * Replaces the whole table of the class with the given rows.
     */
    public <T> void replaceAll(Class<T> clazz, List<T> rows) throws Exception {
        SQLiteDatabase db = table(clazz);
        // If values() or an insert throws, endTransaction without setTransactionSuccessful rolls
        // the delete back, so the old rows stay.
        db.beginTransaction();
        try {
            db.delete(clazz.getSimpleName(), null, null);
            for (T row : rows) db.insertWithOnConflict(clazz.getSimpleName(), null, values(row), SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
