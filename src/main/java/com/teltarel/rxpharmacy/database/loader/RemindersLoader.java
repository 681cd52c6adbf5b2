/*
 * Loads the stored reminders list on a background thread; notifyRemindersChanged posts to the
 * observed URI and triggers a reload.
 */
package com.teltarel.rxpharmacy.database.loader;

import android.content.Context;
import android.net.Uri;

import com.teltarel.rxpharmacy.database.NewsDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.Reminder;

import java.util.ArrayList;

public class RemindersLoader extends ContentUriLoader<ArrayList<Reminder>> {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1587993880.loader/reminders");

    public static void notifyRemindersChanged(Context context) {
        context.getContentResolver().notifyChange(contentUri, null);
    }

    public RemindersLoader(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    @Override
    public ArrayList<Reminder> loadInBackground() {
        // The list is delivered as getReminders returns it, with no filtering or null handling
        // here.
        return NewsDao.getReminders(RxDatabaseHelper.getInstance(getContext().getApplicationContext()).getReadableDatabase());
    }
}
