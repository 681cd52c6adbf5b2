/*
 * Updates each given reminder in the database on a background thread and then refreshes
 * RxDataLoader. After that, onPostExecute calls the optional listener on the main thread.
 */
package com.teltarel.rxpharmacy.db.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.teltarel.rxpharmacy.database.NewsDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Reminder;

public class UpdateReminderTask extends AsyncTask<Reminder, Void, Void> {

    public interface Listener {
        void onComplete();
    }

    private Context context;
    private Listener listener;

    public UpdateReminderTask(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Reminder... reminders) {
        // Returning early still leads to onPostExecute, so the listener fires even when no
        // reminder was updated.
        if (reminders == null || reminders.length <= 0) {
            return null;
        }

        SQLiteDatabase database = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        for (Reminder reminder : reminders) {
            NewsDao.updateReminder(context, database, reminder);
        }
        // A single refresh covers the whole batch of updates.
        RxDataLoader.refreshAll(context);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The listener may be null, in which case completion is not reported.
        if (listener != null) {
            listener.onComplete();
        }
    }
}
