/*
 * Robolectric tests of medication reminders: creating, editing and deleting them from
 * MainActivity's Reminders tab, and the alarms and notifications that follow. Each test opens the
 * tab with openRemindersTab, then create or openRow follows the launched UpdateReminderActivity,
 * fills it through its time and date picker fragments and saves it. stored reads the result from
 * the app database through NewsDao, and alarms reads what was scheduled from Robolectric's
 * AlarmManager shadow. Firing an alarm from the shadow runs its pending intent, and posted finds
 * the resulting notification by its text. Alarm counts are asserted, so each test relies on
 * starting from TestSupport.freshApp.
 */
package com.teltarel.rxpharmacy.reminder;

import static com.teltarel.rxpharmacy.TestSupport.context;
import static com.teltarel.rxpharmacy.TestSupport.idleUntil;
import static com.teltarel.rxpharmacy.refill.guest.GuestRefillTest.hasText;
import static com.teltarel.rxpharmacy.refill.guest.GuestRefillTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.database.NewsDao;
import com.teltarel.rxpharmacy.model.Reminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @org.junit.Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
    }

    /**
     * Reminders tab: a dose reminder at two times is refused without a medication name; with one it lists, its alarm
     * is set, and the alarm posts the notification.
     */
    @Test
    public void doseReminderListsSchedulesAndNotifies() {
        MainActivity main = openRemindersTab();
        String name = "Amlodipine " + System.nanoTime();
        // Doses at 8:00 and 20:30, stored as seconds from midnight: 8 × 3600 = 28800 and 20 × 3600
        // + 30 × 60 = 73800.
        Reminder saved = create(main, name, 8, 0, 20, 30);
        assertEquals(8 * 3600, (int) saved.getDoses().get(0).getTriggerSecondsFromMidnight());
        assertEquals(20 * 3600 + 30 * 60, (int) saved.getDoses().get(1).getTriggerSecondsFromMidnight());
        // Two doses set only one alarm, at the time RxAlarmReceiver.getNextDoseTime gives for the
        // reminder.
        assertEquals(1, alarms().size());
        assertEquals((long) RxAlarmReceiver.getNextDoseTime(saved), alarms().get(0).getTriggerAtMs());

        // The notification is posted from work the fired intent queues, so it is waited for.
        alarmManager().fireAlarm(alarms().get(0));
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil("notification posted", () -> posted(manager, name) != null);
        Notification posted = posted(manager, name);
        assertEquals("rxpharmacy.reminder.DOSE_REMINDER_CHANNEL_ID", posted.getChannelId());
        assertTrue(manager.getNotificationChannel(posted.getChannelId()) != null);
        assertEquals(context().getString(R.string.dose_notification_title), String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // ReminderActivity is built from the last intent saved in the notification's tap action,
        // since Robolectric only records it.
        Intent[] tap = shadowOf(posted.contentIntent).getSavedIntents();
        Activity reminders = Robolectric.buildActivity(ReminderActivity.class, tap[tap.length - 1]).setup().get();
        idleUntil("reminders screen lists it", () -> hasText(reminders.findViewById(R.id.recycler_view), name));
        assertEquals(1, alarms().size()); // the next dose, set again

        // Alarms do not outlive a reboot: the start's reminder work sets them again from the stored reminders.
        ((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).cancel(alarms().get(0).operation);
        // onHandleWork runs directly on a created service with an empty intent; afterwards an
        // alarm must carry this reminder's id as an extra.
        Robolectric.buildService(ReminderIntentService.class).create().get().onHandleWork(new Intent());
        assertTrue(alarms().stream().anyMatch(alarm -> saved.getReminderId().equals(
                shadowOf(alarm.operation).getSavedIntent().getStringExtra("rxpharmacy.reminder.EXTRA_REMINDER_ID"))));
    }

    /** A row opens its reminder: a changed time and a refill reminder are saved and scheduled; deleting it drops it, and its alarms show nothing. */
    @Test
    public void editTheTimeThenDelete() {
        MainActivity main = openRemindersTab();
        String name = "Metformin " + System.nanoTime();
        create(main, name, 9, 0);
        UpdateReminderActivity edit = openRow(main, name);
        RecyclerView doses = edit.findViewById(R.id.dose_trigger_list);
        idleUntil("dose listed", () -> doses.getChildCount() == 1);
        // Deleting the only dose, at 9:00, and adding 21:15 replaces the time; the saved reminder
        // must hold just the new dose.
        doses.getChildAt(0).findViewById(R.id.delete_button).performClick();
        pickTime(edit, R.id.add_dose_button, 21, 15);
        // The refill reminder: 30 doses a refill from today, one a day, two days ahead at 10:00.
        ((CompoundButton) edit.findViewById(R.id.refill_switch)).setChecked(true);
        ((TextView) edit.findViewById(R.id.refill_message)).setText("Refill " + name);
        // The date picker's positive button, android.R.id.button1, confirms the date it opens
        // with, which the expected time below takes to be today.
        edit.findViewById(R.id.start_date_button).performClick();
        TestSupport.idleFor(50);
        ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("rxpharmacy.common.DATE_FRAG_TAG"))
                .getDialog().findViewById(android.R.id.button1).performClick();
        pickTime(edit, R.id.refill_time_button, 10, 0);
        // A count too large for a number is refused and the screen stays.
        ((TextView) edit.findViewById(R.id.dose_per_refill)).setText("99999999999");
        edit.findViewById(R.id.edit_button).performClick();
        assertFalse(edit.isFinishing());
        ((TextView) edit.findViewById(R.id.dose_per_refill)).setText("30");
        ((Spinner) edit.findViewById(R.id.days_before_spinner)).setSelection(2);
        save(edit);
        Reminder saved = stored(name);
        assertEquals(1, saved.getDoses().size());
        assertEquals(21 * 3600 + 15 * 60, (int) saved.getDoses().get(0).getTriggerSecondsFromMidnight());
        assertEquals(2, (int) saved.getRemindDaysBeforeRefill());
        // From today, 30 doses at one a day last through 29 more days, and the reminder comes 2
        // days before that: 30 − 1 − 2 = 27 days ahead, at 10:00:00.000 local time.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DATE, 30 - 1 - 2);
        // This set keeps the date after the add and sets the time to 10:00:00, but leaves the
        // current milliseconds, which the next line clears.
        due.set(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DATE), 10, 0, 0);
        due.set(Calendar.MILLISECOND, 0);
        assertEquals(due.getTimeInMillis(), (long) RxAlarmReceiver.computeRefillTrigger(saved).getTimeMillis());
        // One alarm for the next dose and one for the refill.
        assertEquals(2, alarms().size());
        // The order of scheduled alarms is not relied on; the refill alarm is the one with the
        // expected time.
        ScheduledAlarm refill = alarms().get(alarms().get(0).getTriggerAtMs() == due.getTimeInMillis() ? 0 : 1);
        assertEquals(due.getTimeInMillis(), refill.getTriggerAtMs());
        alarmManager().fireAlarm(refill);
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil("refill notification", () -> posted(manager, "Refill " + name) != null);
        assertEquals("rxpharmacy.reminder.REFILL_REMINDER_CHANNEL_ID", posted(manager, "Refill " + name).getChannelId());

        // Deleting goes through the options menu and the confirmation dialog's positive button.
        UpdateReminderActivity delete = openRow(main, name);
        shadowOf(delete).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("reminder deleted", delete::isFinishing);
        assertNull(stored(name));
        // Its alarms that still go off find no reminder and show nothing.
        manager.cancelAll();
        // Fires every alarm still scheduled, iterating over a copy of the list.
        new ArrayList<>(alarms()).forEach(alarmManager()::fireAlarm);
        TestSupport.idleFor(300);
        assertEquals(0, shadowOf(manager).size());
        // With no reminder left the list is hidden for the empty state, keeping its last rows.
        View list = main.findViewById(R.id.recycler_view);
        idleUntil("row gone", () -> !list.isShown() || !hasText(list, name));
    }

    /**
     * Chooses Riverside, starts MainActivity, waits for the bottom bar, switches to Reminders and
     * returns once an add button is shown.
     */
    private static MainActivity openRemindersTab() {
        TestSupport.choosePharmacy("Riverside");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = main.findViewById(R.id.bottomNav);
        idleUntil("tabs shown", () -> nav.getVisibility() == View.VISIBLE);
        nav.setSelectedItemId(R.id.menuReminders);
        idleUntil("reminders tab", () -> addButton(main) != null);
        return main;
    }

    /** The empty state's button, or the add button once the list has reminders: both open a new reminder. */
    private static View addButton(MainActivity main) {
        View empty = main.findViewById(R.id.emptyStateButton);
        View add = main.findViewById(R.id.add_button);
        // The empty-state button is preferred when shown; null means neither button is visible
        // yet.
        return empty != null && empty.isShown() ? empty : add != null && add.isShown() ? add : null;
    }

    /**
     * times holds hour and minute pairs, so 8, 0, 20, 30 gives doses at 8:00 and 20:30. A first
     * save without a name must show the missing-message snackbar, keep the screen open and store
     * nothing, counted against the reminders there were before. Then the name is typed and saved,
     * and the reminder must be listed with one dose per pair.
     */
    private static Reminder create(MainActivity main, String name, int... times) {
        int before = NewsDao.getReminders(TestSupport.db()).size();
        addButton(main).performClick();
        UpdateReminderActivity edit = follow(main);
        for (int i = 0; i < times.length; i += 2) {
            pickTime(edit, R.id.add_dose_button, times[i], times[i + 1]);
        }
        edit.findViewById(R.id.edit_button).performClick();
        shows(edit, R.string.dose_message_missing);
        assertFalse(edit.isFinishing());
        assertEquals(before, NewsDao.getReminders(TestSupport.db()).size());
        ((TextView) edit.findViewById(R.id.dose_message)).setText(name);
        save(edit);
        idleUntil("reminder listed", () -> hasText(main.findViewById(R.id.recycler_view), name));
        assertEquals(times.length / 2, stored(name).getDoses().size());
        return stored(name);
    }

    private static UpdateReminderActivity openRow(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Clicks each row containing the name; the tests make names unique with System.nanoTime.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), name)) {
                list.getChildAt(i).performClick();
            }
        }
        UpdateReminderActivity edit = follow(main);
        // The form loads the reminder asynchronously; its message field reading the name marks it
        // filled.
        idleUntil("form filled", () -> name.equals(((TextView) edit.findViewById(R.id.dose_message)).getText().toString()));
        return edit;
    }

    private static UpdateReminderActivity follow(Activity from) {
        // The intent is taken from the activity's shadow and must name UpdateReminderActivity
        // before it is built by hand.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(UpdateReminderActivity.class.getName(), intent.getComponent().getClassName());
        UpdateReminderActivity activity = Robolectric.buildActivity(UpdateReminderActivity.class, intent).setup().get();
        TestSupport.idleFor(100);
        return activity;
    }

    /** A button's time picker, set and confirmed as a user would. */
    private static void pickTime(UpdateReminderActivity activity, int button, int hour, int minute) {
        activity.findViewById(button).performClick();
        TestSupport.idleFor(50);
        TimePickerDialog dialog = (TimePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("rxpharmacy.common.TIME_FRAG_TAG")).getDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(50);
    }

    private static void save(UpdateReminderActivity edit) {
        edit.findViewById(R.id.edit_button).performClick();
        idleUntil("reminder saved", edit::isFinishing);
    }

    private static Reminder stored(String name) {
        // The first stored reminder whose message equals the name, or null when none does.
        return NewsDao.getReminders(TestSupport.db()).stream()
                .filter(reminder -> name.equals(reminder.getDoseMessage())).findFirst().orElse(null);
    }

    private static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    private static List<ScheduledAlarm> alarms() {
        return alarmManager().getScheduledAlarms();
    }

    private static Notification posted(NotificationManager manager, String text) {
        // Skips group summary notifications by their flag bit and matches the whole content text,
        // not the title.
        return shadowOf(manager).getAllNotifications().stream()
                .filter(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0
                        && text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                .findFirst().orElse(null);
    }
}
