package com.teltarel.rxpharmacy.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.AlarmManagerCompat;

import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.database.NewsDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.DoseReminderTrigger;
import com.teltarel.rxpharmacy.model.Reminder;
import com.teltarel.rxpharmacy.notification.NotificationHelper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Works out when a reminder's next dose and refill reminder are due, keeps one alarm of each kind
 * per reminder, and shows the notification when an alarm goes off.
 */
public class RxAlarmReceiver extends BroadcastReceiver {

    /**
     * The action tells the two alarm kinds apart; together with the data URI it keys each pending
     * intent.
     */
    private static final String ACTION_DOSE_ALARM = "rxpharmacy.reminder.ACTION_DOSE_ALARM";
    private static final String ACTION_REFILL_ALARM = "rxpharmacy.reminder.ACTION_REFILL_ALARM";
    private static final String EXTRA_REMINDER_ID = "rxpharmacy.reminder.EXTRA_REMINDER_ID";

    /**
     * When a refill reminder goes off.
     */
    public static class AlarmTrigger {
        private final Long timeMillis;

        AlarmTrigger(Long timeMillis) {
            this.timeMillis = timeMillis;
        }

        public Long getTimeMillis() {
            return timeMillis;
        }
    }

    /**
     * Works on a copy, so the day passed in is not moved. Example: 30645 s gives 08:30:00, the
     * leftover seconds dropped. Values of 86400 or more roll into a later day, since Calendar is
     * lenient.
     */
    private static Calendar atTimeOfDay(Calendar day, int secondsFromMidnight) {
        Calendar time = (Calendar) day.clone();
        time.set(Calendar.HOUR_OF_DAY, secondsFromMidnight / 3600);
        time.set(Calendar.MINUTE, (secondsFromMidnight % 3600) / 60);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    /**
     * The earliest dose time still ahead on a day the reminder is active, or null when the
     * reminder has no dose times or no days.
     */
    public static Long getNextDoseTime(Reminder reminder) {
        if (reminder == null || reminder.hasNoDays()) {
            return null;
        }

        ArrayList<DoseReminderTrigger> doses = reminder.getDoses();
        if (CommonUtils.isEmptyCollection(doses)) {
            return null;
        }

        // One reading of the clock serves every comparison below.
        long now = System.currentTimeMillis();
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        boolean activeToday = reminder.isActiveOn(today);
        Calendar nextActiveDay = (Calendar) today.clone();
        // Used for every dose whose time today has passed, or for all doses when today is not
        // active.
        nextActiveDay.add(Calendar.DATE, reminder.daysUntilNext(today));

        Long nextTime = null;
        for (DoseReminderTrigger dose : doses) {
            // Null doses and doses without a time are skipped; if all are, the result is null.
            Integer seconds = dose == null ? null : dose.getTriggerSecondsFromMidnight();
            if (seconds == null) {
                continue;
            }

            // Today counts only when it is an active day and the time is still ahead.
            Calendar time = atTimeOfDay(today, seconds);
            // A time equal to now counts as passed.
            if (!activeToday || time.getTimeInMillis() <= now) {
                time = atTimeOfDay(nextActiveDay, seconds);
            }

            // Example: doses at 08:00 and 20:00, now 12:00 on an active day: 08:00 moves to the
            // next active day, 20:00 today wins.
            if (nextTime == null || time.getTimeInMillis() < nextTime) {
                nextTime = time.getTimeInMillis();
            }
        }
        return nextTime;
    }

    /**
     * Doses are taken from the start date on, one per dose time on each active day. The refill is
     * due on the day the last dose of a refill is taken, and its reminder goes off the chosen
     * number of days earlier at the refill time. A reminder already past moves on to the next
     * refill. Null when the refill reminder is off or incomplete.
     */
    public static AlarmTrigger computeRefillTrigger(Reminder reminder) {
        if (reminder == null || !reminder.isRefillEnabled() || reminder.hasNoDays()) {
            return null;
        }

        ArrayList<DoseReminderTrigger> doses = reminder.getDoses();
        Integer triggerSeconds = reminder.getRefillTriggerSeconds();
        long startMillis = reminder.getRefillStartTimeMillis();
        // A start time of 0 or less counts as incomplete.
        if (CommonUtils.isEmptyCollection(doses) || triggerSeconds == null || startMillis <= 0) {
            return null;
        }

        int dosesPerRefill = reminder.getDosePerRefill();
        Integer daysBeforeRefill = reminder.getRemindDaysBeforeRefill();
        int daysBefore = daysBeforeRefill == null ? 0 : daysBeforeRefill;
        // Every entry of the dose list counts as one dose a day, null entries included.
        int dosesPerDay = doses.size();
        long now = System.currentTimeMillis();

        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(startMillis);
        // Example: 30 doses a refill, 2 dose times, every day active: the count reaches 0 on the
        // 15th day from the start; with 3 days before, the reminder goes off on the 12th day at
        // the refill time.
        int dosesLeft = dosesPerRefill;
        // Walks one day at a time from the start date and returns only once a reminder ahead of
        // now is found.
        while (true) {
            if (reminder.isActiveOn(day)) {
                dosesLeft -= dosesPerDay;
                if (dosesLeft <= 0) {
                    Calendar trigger = atTimeOfDay(day, triggerSeconds);
                    trigger.add(Calendar.DATE, -daysBefore);
                    if (trigger.getTimeInMillis() > now) {
                        return new AlarmTrigger(trigger.getTimeInMillis());
                    }

                    // Doses taken that day beyond the old refill come out of the next one.
                    while (dosesLeft <= 0) {
                        dosesLeft += dosesPerRefill;
                    }
                }
            }
            day.add(Calendar.DATE, 1);
        }
    }

    /**
     * One pending intent per reminder and kind: the reminder id in the data keeps them apart, so
     * setting an alarm again replaces the earlier one.
     */
    private static PendingIntent createAlarmIntent(Context context, String action, String reminderId) {
        Intent intent = new Intent(context, RxAlarmReceiver.class);
        intent.setAction(action);
        // Extras do not make pending intents differ and the request code is always 0, so the id
        // goes in the data.
        intent.setData(Uri.parse("rxpharmacy://reminder/" + reminderId));
        intent.putExtra(EXTRA_REMINDER_ID, reminderId);

        // FLAG_UPDATE_CURRENT keeps the extra current; FLAG_IMMUTABLE exists only from API 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /**
     * A null time cancels the alarm of that kind.
     */
    private static void setAlarm(Context context, String action, Reminder reminder, Long timeMillis) {
        // Without an id no pending intent can be keyed, so nothing is set or cancelled.
        if (context == null || reminder == null || TextUtils.isEmpty(reminder.getReminderId())) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        PendingIntent alarmIntent = createAlarmIntent(context, action, reminder.getReminderId());
        if (timeMillis == null) {
            alarmManager.cancel(alarmIntent);
            return;
        }

        // Wall-clock time that wakes the device and may fire in idle mode, though not to the exact
        // millisecond.
        AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, timeMillis, alarmIntent);
    }

    public static void scheduleDoseAlarm(Context context, Reminder reminder) {
        setAlarm(context, ACTION_DOSE_ALARM, reminder, getNextDoseTime(reminder));
    }

    public static void scheduleRefillAlarm(Context context, Reminder reminder) {
        AlarmTrigger trigger = computeRefillTrigger(reminder);
        setAlarm(context, ACTION_REFILL_ALARM, reminder, trigger == null ? null : trigger.getTimeMillis());
    }

    private static Reminder findReminder(Context context, String reminderId) {
        ArrayList<Reminder> reminders = NewsDao.getReminders(RxDatabaseHelper.getInstance(context).getReadableDatabase());
        if (CommonUtils.isEmptyCollection(reminders)) {
            return null;
        }

        for (Reminder reminder : reminders) {
            if (reminderId.equals(reminder.getReminderId())) {
                return reminder;
            }
        }
        return null;
    }

    /**
     * Shows the due reminder as stored now, then sets its next alarm of the same kind. A reminder
     * deleted since the alarm was set shows nothing and gets no new alarm.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String reminderId = intent.getStringExtra(EXTRA_REMINDER_ID);
        if (TextUtils.isEmpty(reminderId)) {
            return;
        }

        Context appContext = context.getApplicationContext();
        Reminder reminder = findReminder(appContext, reminderId);
        if (reminder == null) {
            return;
        }

        Integer rowId = reminder.getRowId();
        // The row id is preferred; the id's hash keeps a reminder without one on a fixed
        // notification id.
        int notificationId = rowId != null ? rowId : reminderId.hashCode();

        // Any other action shows nothing and sets no alarm.
        if (ACTION_DOSE_ALARM.equals(action)) {
            NotificationHelper.showDoseReminder(appContext, notificationId, reminder.getDoseMessage(), null);
            // Rescheduled after showing; a dose time at or before now is skipped, so a later one
            // is picked.
            scheduleDoseAlarm(appContext, reminder);
        } else if (ACTION_REFILL_ALARM.equals(action)) {
            NotificationHelper.showRefillReminder(appContext, notificationId, reminder.getRefillMessage(), null);
            // computeRefillTrigger skips reminders already past, so this moves on to a later
            // refill.
            scheduleRefillAlarm(appContext, reminder);
        }
    }
}
