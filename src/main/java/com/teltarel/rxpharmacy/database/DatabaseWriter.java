package com.teltarel.rxpharmacy.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Writes a row keyed by the caller's where clause: rows that match are updated in place, and a
 * new row is inserted only when none matches. Columns left out of the values keep their stored
 * value on update.
 */
public class DatabaseWriter {
    /**
     * Returns true when at least one row was updated or the new row was inserted.
     */
    public static boolean insertOrUpdate(SQLiteDatabase db, String table, ContentValues values, String whereClause, String[] whereArgs) {
        // update returns the number of matching rows, so 0 means nothing fits the where clause and
        // the same values are inserted as a new row instead.
        int updated = db.update(table, values, whereClause, whereArgs);
        if (updated > 0) {
            return true;
        }

        // insert returns -1 when the row could not be written.
        return db.insert(table, null, values) != -1;
    }
}
