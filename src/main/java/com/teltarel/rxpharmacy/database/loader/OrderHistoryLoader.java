/*
 * Loads the stored account's order history as a Cursor through the generic ContentUriLoader, which
 * caches and redelivers the cursor like any other value. notifyOrderHistoryChanged causes the
 * query to run again.
 */
package com.teltarel.rxpharmacy.database.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.OrderHistoryDb;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;

public class OrderHistoryLoader extends ContentUriLoader<android.database.Cursor> {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1587993880.loader/orderHistory");

    public static void notifyOrderHistoryChanged(Context context) {
        context.getContentResolver().notifyChange(contentUri, null);
    }

    public OrderHistoryLoader(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    @Override
    public Cursor loadInBackground() {
        SQLiteDatabase db = RxDatabaseHelper.getInstance(getContext().getApplicationContext()).getReadableDatabase();
        // The account lookup and the order query share one database handle, passed without a null
        // check.
        return OrderHistoryDb.queryByAccount(db, AccountDao.getAccount(db));
    }
}
