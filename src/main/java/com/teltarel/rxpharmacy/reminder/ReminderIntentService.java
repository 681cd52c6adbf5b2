package com.teltarel.rxpharmacy.reminder;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.database.NewsDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.Reminder;

import java.util.ArrayList;

/**
 * Background job that sets the next dose and refill alarm of every stored reminder, for instance
 * after the app starts, since alarms do not outlive a reboot.
 */
public class ReminderIntentService extends JobIntentService {

    public static void enqueueReminderWork(Context context, Intent work) {
        // Every enqueue for this class must use the same job id, and it must differ from the other
        // services' ids.
        JobIntentService.enqueueWork(context, ReminderIntentService.class, 1844, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Context context = getApplicationContext();
        // Runs on the job's background thread, so the database read stays off the main thread.
        ArrayList<Reminder> reminders = NewsDao.getReminders(RxDatabaseHelper.getInstance(context).getReadableDatabase());
        // With no reminders stored, no alarms are set or cancelled.
        if (CommonUtils.isEmptyCollection(reminders)) {
            return;
        }

        // Both kinds are set for each reminder; a kind that is now off or incomplete has its alarm
        // cancelled.
        for (Reminder reminder : reminders) {
            RxAlarmReceiver.scheduleDoseAlarm(context, reminder);
            RxAlarmReceiver.scheduleRefillAlarm(context, reminder);
        }
    }
}
