/*
 * Stores and reads order history in one SQLite table, OrderHistory, through static helpers that
 * each take an open database from the caller. createTable and dropTable set up and remove the
 * schema. upsert writes one Order keyed by its OrderId, queryByAccount and queryByOrderId read
 * rows back, and deleteByAccount clears an account's rows. Each method catches its own failures,
 * reports them to RemoteLogger under TAG, and returns false or null, so callers cannot tell a
 * failed call from one that matched nothing.
 */
package com.teltarel.rxpharmacy.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.logging.RemoteLogger;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Order;

public class OrderHistoryDb {
    private static String TAG = "OrderHistoryDbOperations";

    public static boolean createTable(SQLiteDatabase db) {
        try {
            // OrderId is UNIQUE, so there is at most one row per order, which queryByOrderId and
            // upsert both rely on. Rows written without dates read 0 in both millis columns.
            db.execSQL("CREATE TABLE OrderHistory (_id INTEGER PRIMARY KEY,OrderId TEXT UNIQUE,AccountId TEXT,OrderStatusCode INTEGER,OrderTotal DOUBLE,CreatedDateMillis INTEGER DEFAULT 0,UpdatedDateMillis INTEGER DEFAULT 0,DeliveryMethodId INTEGER DEFAULT NULL,PharmacyId TEXT,PharmacyName TEXT,PharmacyAddressJSON TEXT,DeliveryAddressJSON TEXT,ProfilesJSON TEXT)");

            return true;
        } catch (SQLiteException e) {
            RemoteLogger.getInstance().logError(TAG, "Cannot create order history table");
        }

        return false;
    }

    public static boolean deleteByAccount(SQLiteDatabase db, Account account) {
        if (account == null) {
            return false;
        }

        try {
            String accountId = account.getAccountId();
            // A null or empty account id returns false without touching the database.
            if (TextUtils.isEmpty(accountId)) {
                return false;
            }

            String whereClause = "AccountId = ?";
            String[] whereArgs = new String[] {
                accountId
            };
            int deleteCount = db.delete("OrderHistory", whereClause, whereArgs);
            // Zero rows deleted, for example for an account with no stored orders, returns false
            // just as an SQL error does.
            if (deleteCount > 0) {
                return true;
            }
        } catch (SQLException e) {
            RemoteLogger.getInstance().logError(TAG, "Cannot delete all order history objects");
        }

        return false;
    }

    public static boolean dropTable(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS OrderHistory");
            return true;
        } catch (SQLiteException e) {
            RemoteLogger.getInstance().logError(TAG, "Cannot drop order history tables");
        }

        return false;
    }

    public static Cursor queryByAccount(SQLiteDatabase db, Account account) {
        if (account == null) {
            return null;
        }

        try {
            String accountId = account.getAccountId();
            if (TextUtils.isEmpty(accountId)) {
                return null;
            }

            String selection = "AccountId = ?";
            String[] selectionArgs = new String[] {
                accountId
            };
            // Newest first: rows created at 2000 and 1000 millis come back as 2000, then 1000.
            String orderBy = "CreatedDateMillis DESC";
            // The cursor is returned open, and the caller must close it, unlike queryByOrderId,
            // which closes its own.
            Cursor cursor = db.query("OrderHistory", null, selection, selectionArgs, null,
                    null, orderBy);
            return cursor;
        } catch (SQLException e) {
            RemoteLogger.getInstance().logError(TAG, "Cannot read list of order history objects");
        }

        return null;
    }

    public static Order queryByOrderId(SQLiteDatabase db, String orderId) {
        Order history = null;
        Cursor cursor = null;
        try {
            if (!TextUtils.isEmpty(orderId)) {
                String selection = "OrderId = ?";
                String[] selectionArgs = new String[] {
                    orderId
                };
                cursor = db.query("OrderHistory", null, selection, selectionArgs, null,
                        null, null);
                // Only the first row is read; the UNIQUE OrderId column means there is no second.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    history = new Order(cursor);
                }
            }
        } catch (SQLException e) {
            RemoteLogger.getInstance().logError(TAG, "Cannot read order history object by orderId");
        } finally {
            // Closing comes after new Order(cursor) has read the row, so the Order is built while
            // the cursor is still open; the cursor is closed on the error path too.
            if (cursor != null) {
                cursor.close();
            }
        }

        return history;
    }
    
    public static boolean upsert(SQLiteDatabase db, Order order) {
        // toContentValues is skipped for a null order, and a null result from it is also treated
        // as nothing to write.
        ContentValues cv = order != null ? order.toContentValues() : null;
        if (order == null || cv == null) {
            return false;
        }

        try {
            String where = "OrderId = ?";
            String[] whereArgs = new String[] {
                order.orderId
            };
            // The OrderId match lets insertOrUpdate find an existing row for this order; its
            // returned flag is passed straight back.
            boolean result = DatabaseWriter.insertOrUpdate(db, "OrderHistory", cv, where, whereArgs);
            return result;
        } catch (SQLException e) {
            RemoteLogger.getInstance().logError(TAG, "Cannot create or update order history object");
        }

        return false;
    }
}
