/*
 * Loads the stored Account from the app's readable database on the loader's background thread. It
 * reloads whenever notifyAccountChanged posts a change to this loader's URI, which the
 * ContentUriLoader base observes while the loader is started.
 */
package com.teltarel.rxpharmacy.database.loader;

import android.content.Context;
import android.net.Uri;

import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.Account;

public class AccountLoader extends ContentUriLoader<Account> {

    /**
     * Used only as a change-notification key with notifyChange and registerContentObserver; no
     * provider is queried through it.
     */
    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1587993880.loader/account");

    public static void notifyAccountChanged(Context context) {
        context.getContentResolver().notifyChange(contentUri, null);
    }

    public AccountLoader(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    @Override
    public Account loadInBackground() {
        return AccountDao.getAccount(RxDatabaseHelper.getInstance(getContext().getApplicationContext()).getReadableDatabase());
    }
}
