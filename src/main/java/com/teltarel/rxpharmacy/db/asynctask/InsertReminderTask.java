/*
 * Inserts the reminders passed to execute into the database on a background thread. It then
 * refreshes RxDataLoader so loaders pick up the new rows.
 */
package com.teltarel.rxpharmacy.db.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.teltarel.rxpharmacy.database.NewsDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Reminder;

public class InsertReminderTask extends AsyncTask<Reminder, Void, Void> {

    private Context context;

    public InsertReminderTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Reminder... reminders) {
        // With no reminders given, nothing is written and no refresh happens.
        if (reminders == null || reminders.length <= 0) {
            return null;
        }

        SQLiteDatabase database = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        for (Reminder reminder : reminders) {
            NewsDao.insertReminder(context, database, reminder);
        }
        // A single refresh runs after the whole batch is inserted, not one per reminder.
        RxDataLoader.refreshAll(context);
        return null;
    }
}
