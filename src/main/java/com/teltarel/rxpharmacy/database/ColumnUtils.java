/*
 * Each getter runs through indexOf, which turns both a missing column and a stored NULL into -1;
 * the object getters map -1 to null and getInt maps it to 0. The put helpers come in two sets that
 * differ only on null: the plain ones add no key, the nullable ones add an explicit NULL. Booleans
 * travel as integers both ways: 1 or 0 on write, any nonzero value as true on read.
 */
package com.teltarel.rxpharmacy.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Static helpers that read typed column values off a cursor and put them into ContentValues.
 * A getter returns null (or 0 for the primitive forms) when the column is missing or holds NULL.
 * The put helpers leave a null value out, so an update keeps the stored column; the nullable put
 * helpers write NULL instead.
 */
public class ColumnUtils {
    /**
     * getColumnIndex gives -1 for a column the cursor lacks, so a cursor from a narrower query
     * reads as if the value were NULL instead of failing.
     */
    private static int indexOf(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return -1;
        }

        return index;
    }

    public static String getString(Cursor cursor, String column) {
        int index = indexOf(cursor, column);
        return index < 0 ? null : cursor.getString(index);
    }

    public static Boolean getBoolean(Cursor cursor, String column) {
        int index = indexOf(cursor, column);
        // Any nonzero value reads as true, so a stored 2 gives true and only 0 gives false.
        return index < 0 ? null : cursor.getInt(index) != 0;
    }

    public static int getInt(Cursor cursor, String column) {
        int index = indexOf(cursor, column);
        // A NULL column and a stored 0 both come back as 0 here; use getInteger when the two must
        // be told apart.
        return index < 0 ? 0 : cursor.getInt(index);
    }

    public static Integer getInteger(Cursor cursor, String column) {
        int index = indexOf(cursor, column);
        return index < 0 ? null : cursor.getInt(index);
    }

    public static Integer getIntOrNull(Cursor cursor, String column) {
        // Same result as getInteger, null included.
        return getInteger(cursor, column);
    }

    public static Long getLong(Cursor cursor, String column) {
        int index = indexOf(cursor, column);
        return index < 0 ? null : cursor.getLong(index);
    }

    public static Double getDouble(Cursor cursor, String column) {
        int index = indexOf(cursor, column);
        return index < 0 ? null : cursor.getDouble(index);
    }

    public static void putString(ContentValues values, String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putBoolean(ContentValues values, String key, Boolean value) {
        if (value != null) {
            // Stored as 1 or 0, which getBoolean reads back through its nonzero test.
            values.put(key, value ? 1 : 0);
        }
    }

    public static void putInteger(ContentValues values, String key, Integer value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putLong(ContentValues values, String key, Long value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putDouble(ContentValues values, String key, Double value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putNullableString(ContentValues values, String key, String value) {
        if (value == null) {
            // An explicit NULL makes an update clear the stored column, where putString would
            // leave the old value in place.
            values.putNull(key);
        }
        else {
            values.put(key, value);
        }
    }

    public static void putNullableBoolean(ContentValues values, String key, Boolean value) {
        if (value == null) {
            values.putNull(key);
        }
        else {
            values.put(key, value ? 1 : 0);
        }
    }

    /**
     * Booleans and longs have matching nullable forms; there is no nullable form for doubles.
     */
    public static void putNullableInt(ContentValues values, String key, Integer value) {
        if (value == null) {
            values.putNull(key);
        }
        else {
            values.put(key, value);
        }
    }

    public static void putNullableLong(ContentValues values, String key, Long value) {
        if (value == null) {
            values.putNull(key);
        }
        else {
            values.put(key, value);
        }
    }
}
