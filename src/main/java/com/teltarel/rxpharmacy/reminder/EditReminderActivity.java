/*
 * Lets the user build one Reminder: weekdays, a list of dose times, and an optional refill alarm
 * with a start date, a time, days of notice and doses per refill. The checkbox listeners, the
 * picker callbacks and the dose delete callback write straight into the shared reminder field and
 * create it on demand through ensureReminder, while the text fields are read only when saving.
 * saveReminder checks the input, copies the texts into the reminder and starts the insert with the
 * saving flag set. The loader callback then swaps in the stored copy by reminderId, schedules its
 * alarms and closes the screen. reminderId survives recreation through the saved instance state.
 */
package com.teltarel.rxpharmacy.reminder;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.common.DatePickerFragment;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;
import com.teltarel.rxpharmacy.common.TimePickerFragment;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.db.asynctask.InsertReminderTask;
import com.teltarel.rxpharmacy.database.loader.RemindersLoader;
import com.teltarel.rxpharmacy.medication.MedicationNameAdapter;
import com.teltarel.rxpharmacy.model.DoseReminderTrigger;
import com.teltarel.rxpharmacy.model.Reminder;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Base screen for creating or editing one Reminder. Subclasses supply the layout title, the
 * button label and the delete behavior. Saving runs InsertReminderTask and then waits for the
 * reminders loader to deliver fresh data before alarms are scheduled.
 */
public abstract class EditReminderActivity extends ThemedToolbarActivity
        implements TimePickerFragment.TimeSelectionListener, DatePickerDialog.OnDateSetListener,
        DoseTriggerViewHolder.DeleteListener {

    private MedicationNameAdapter medicationNameAdapter;
    private DaysBeforeAdapter daysAdapter;
    private DoseTriggerAdapter triggerAdapter;
    /**
     * Shared editing state. It stays null until a checkbox, a picker, a theme pass or a save first
     * calls ensureReminder, or until the loader finds a stored reminder with a matching id.
     */
    protected Reminder reminder;
    /**
     * Id used to pick the stored reminder out of the loader results; it is restored from the saved
     * state and refreshed from the reminder on each save.
     */
    protected String reminderId;
    protected AutoCompleteTextView doseMessage;
    protected SwitchCompat refillSwitch;
    private View addDoseButton;
    private RecyclerView triggerList;
    private View refillContainer;
    protected TextView startDateView;
    private View startDateButton;
    protected TextView refillTimeView;
    private View refillTimeButton;
    protected Spinner daysBeforeSpinner;
    protected EditText dosePerRefill;
    protected CheckBox sundayButton;
    protected CheckBox mondayButton;
    protected CheckBox tuesdayButton;
    protected CheckBox wednesdayButton;
    protected CheckBox thursdayButton;
    protected CheckBox fridayButton;
    protected CheckBox saturdayButton;
    protected AutoCompleteTextView refillMessage;
    private View cancelButton;
    private Button editButton;
    protected View loadingSpinner;
    /**
     * True from the moment an insert starts until the next non-empty loader result, which then
     * schedules alarms and finishes the screen.
     */
    private boolean saving;

    /**
     * Checks run in a fixed order and stop at the first failure, showing a snackbar anchored on
     * the dose message field: dose text, at least one weekday, at least one dose time, then, only
     * when refill is on, refill text, start date, refill time, doses per refill and the
     * days-before choice.
     */
    private void saveReminder() {
        Integer daysBefore;
        // With no AlarmManager available the method returns silently, before any check.
        if (((AlarmManager) getSystemService("alarm")) == null) {
            return;
        }
        ensureReminder();
        String doseMessageText = this.doseMessage.getText().toString();
        if (TextUtils.isEmpty(doseMessageText)) {
            SnackbarUtils.showLong(this, this.doseMessage, R.string.dose_message_missing);
            return;
        }
        if (this.reminder.hasNoDays()) {
            SnackbarUtils.showLong(this, this.doseMessage, R.string.dose_days_missing);
            return;
        }
        if (CommonUtils.isEmptyCollection(this.reminder.getDoses())) {
            SnackbarUtils.showLong(this, this.doseMessage, R.string.dose_triggers_missing);
            return;
        }
        boolean refillActive = this.refillSwitch.isChecked();
        Integer refillDoses = null;
        // The refill flag is stored on the reminder before the refill checks, so it stays set even
        // when a later check fails.
        this.reminder.setRefillActive(refillActive);
        String refillMessage = null;
        if (refillActive) {
            refillMessage = this.refillMessage.getText().toString();
            String dosePerRefillText = this.dosePerRefill.getText().toString();
            if (TextUtils.isEmpty(refillMessage)) {
                SnackbarUtils.showLong(this, this.doseMessage, R.string.refill_reminder_message_missing);
                return;
            }
            // A start time of zero or less counts as no date picked; onDateSet is what sets it.
            if (this.reminder.getRefillStartTimeMillis() <= 0) {
                SnackbarUtils.showLong(this, this.doseMessage, R.string.start_date_missing);
                return;
            }
            if (this.reminder.getRefillTriggerSeconds() == null) {
                SnackbarUtils.showLong(this, this.doseMessage, R.string.refill_reminder_time_missing);
                return;
            }
            if (TextUtils.isEmpty(dosePerRefillText)) {
                SnackbarUtils.showLong(this, this.doseMessage, R.string.dose_per_refill_missing);
                return;
            }
            // Integer.parseInt throws on text that is not a whole number or does not fit in an
            // int. Such text is rejected with a message.
            Integer dosesPerRefill;
            try {
                dosesPerRefill = Integer.valueOf(Integer.parseInt(dosePerRefillText));
            } catch (NumberFormatException e) {
                SnackbarUtils.showLong(this, this.doseMessage, R.string.dose_per_refill_negative);
                return;
            }
            // Zero and negative counts are rejected with the same message as unparsable text, so
            // both "0" and "-2" end here.
            if (dosesPerRefill.intValue() <= 0) {
                SnackbarUtils.showLong(this, this.doseMessage, R.string.dose_per_refill_negative);
                return;
            }
            // The spinner normally holds Integer items from DaysBeforeAdapter; anything else,
            // including a null when nothing is selected, aborts with a generic error.
            Object selectedItem = this.daysBeforeSpinner.getSelectedItem();
            if (!(selectedItem instanceof Integer)) {
                SnackbarUtils.showLong(this, this.doseMessage, R.string.save_reminder_error);
                return;
            } else {
                refillDoses = dosesPerRefill;
                daysBefore = (Integer) selectedItem;
            }
        } else {
            // With refill off, the message, doses per refill and days-before are all written as
            // null below, which clears any earlier refill values.
            daysBefore = null;
        }
        this.reminder.setDoseMessage(doseMessageText);
        this.reminder.setRefillMessage(refillMessage);
        this.reminder.setDosePerRefill(refillDoses);
        this.reminder.setRemindDaysBeforeRefill(daysBefore);
        this.reminderId = this.reminder.getReminderId();
        // A visible spinner means an insert is already running, so a second tap returns here; the
        // reminder's fields above have already been updated by then.
        if (this.loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }
        this.loadingSpinner.setVisibility(View.VISIBLE);
        this.saving = true;
        // The subclass hook gets the final refill state before the insert starts.
        onRefillToggled(refillActive);
        // Nothing here waits for the task; the saving flag is what links its result to the next
        // loader delivery.
        new InsertReminderTask(this.context).execute(this.reminder);
    }

    private void updateMedicationAdapters() {
        // Both message fields share one suggestion adapter; this runs after every loader result,
        // whether it is empty or not.
        this.doseMessage.setAdapter(this.medicationNameAdapter);
        this.refillMessage.setAdapter(this.medicationNameAdapter);
    }

    private void ensureReminder() {
        // Creates the reminder on first need, so any input callback can write into it before a
        // load or a save.
        if (this.reminder == null) {
            this.reminder = new Reminder();
        }
    }

    @SuppressLint({"InlinedApi"})
    private void openNotificationSettings() {
        // The per-app notification settings screen with the package extra exists from API 26; on
        // older versions this does nothing, and onPrepareOptionsMenu hides the menu item.
        if (supportsNotificationSettings()) {
            Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
            startActivity(intent);
        }
    }

    private boolean supportsNotificationSettings() {
        return Build.VERSION.SDK_INT >= 26;
    }

    /**
     * Tints the action buttons and weekday checkboxes with the theme's primary color, tints the
     * cancel button with the secondary color (falling back to primary), and stores the primary
     * color on the reminder.
     */
    private void applyThemeColors2() {
        Integer primaryColor = ThemeManager.getInstance().getPrimaryColor();
        // With no primary color, or while addDoseButton is still null because onCreate has not
        // bound the views, nothing changes.
        if (primaryColor == null || this.addDoseButton == null) {
            return;
        }
        Integer secondaryColor = ThemeManager.getInstance().getSecondaryColor();
        if (secondaryColor == null) {
            secondaryColor = primaryColor;
        }
        this.addDoseButton.setBackgroundColor(primaryColor.intValue());
        this.cancelButton.setBackgroundColor(secondaryColor.intValue());
        this.editButton.setBackgroundColor(primaryColor.intValue());
        this.startDateButton.setBackgroundColor(primaryColor.intValue());
        this.refillTimeButton.setBackgroundColor(primaryColor.intValue());
        ColorStateList primaryTint = ColorStateList.valueOf(primaryColor.intValue());
        this.sundayButton.setBackgroundTintList(primaryTint);
        this.mondayButton.setBackgroundTintList(primaryTint);
        this.tuesdayButton.setBackgroundTintList(primaryTint);
        this.wednesdayButton.setBackgroundTintList(primaryTint);
        this.thursdayButton.setBackgroundTintList(primaryTint);
        this.fridayButton.setBackgroundTintList(primaryTint);
        this.saturdayButton.setBackgroundTintList(primaryTint);
        // Whenever a primary color is set, this creates the reminder even if the user has entered
        // nothing.
        ensureReminder();
        this.reminder.setColor(primaryColor.intValue());
    }

    @Override
    protected void applyThemeColors() {
        // Base theming runs first, then the colors for this screen; onCreate also calls the latter
        // directly once the views exist.
        super.applyThemeColors();
        applyThemeColors2();
    }

    protected abstract int getContentLayoutResId();

    protected abstract int getTitleResId();

    protected void hideLoading() {
        this.loadingSpinner.setVisibility(View.INVISIBLE);
    }

    protected abstract void onRefillToggled(boolean refillActive);

    protected boolean canDeleteReminder() {
        // By default the delete menu item is hidden; a subclass that can delete overrides this
        // together with onDeleteReminder.
        return false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_edit_reminder;
    }

    /**
     * Hook called after each non-empty loader result, once the dose list has been refreshed; empty
     * by default.
     */
    protected void onReminderLoaded() {
    }

    @Override
    protected boolean hasCustomMenu(Menu menu) {
        super.hasCustomMenu(menu);
        getMenuInflater().inflate(R.menu.edit_reminder_menu, menu);
        return true;
    }

    /**
     * Hook called in onCreate after all views are found and themed, but before the adapters and
     * listeners are set.
     */
    protected void onViewsBound() {
    }

    protected void onDeleteReminder() {
    }

    @Override
    public void onDoseDelete(DoseReminderTrigger dose) {
        DoseTriggerAdapter doseTriggerAdapter;
        ArrayList<DoseReminderTrigger> doses;
        // Removes the tapped trigger and rebinds the list from the reminder; if there is no
        // reminder, the list is cleared to empty.
        Reminder current = this.reminder;
        if (current == null) {
            doseTriggerAdapter = this.triggerAdapter;
            doses = null;
        } else {
            current.removeDose(dose);
            doseTriggerAdapter = this.triggerAdapter;
            doses = this.reminder.getDoses();
        }
        doseTriggerAdapter.setTriggers(doses);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getContentLayoutResId());
        this.doseMessage = findViewById(R.id.dose_message);
        this.addDoseButton = findViewById(R.id.add_dose_button);
        this.triggerList = findViewById(R.id.dose_trigger_list);
        this.cancelButton = findViewById(R.id.cancel_button);
        this.editButton = findViewById(R.id.edit_button);
        this.loadingSpinner = findViewById(R.id.loading_spinner);
        this.refillSwitch = findViewById(R.id.refill_switch);
        this.refillContainer = findViewById(R.id.refill_container);
        this.refillMessage = findViewById(R.id.refill_message);
        this.startDateView = findViewById(R.id.start_date);
        this.startDateButton = findViewById(R.id.start_date_button);
        this.refillTimeView = findViewById(R.id.refill_time);
        this.refillTimeButton = findViewById(R.id.refill_time_button);
        this.daysBeforeSpinner = findViewById(R.id.days_before_spinner);
        this.dosePerRefill = findViewById(R.id.dose_per_refill);
        this.sundayButton = findViewById(R.id.sunday_button);
        this.mondayButton = findViewById(R.id.monday_button);
        this.tuesdayButton = findViewById(R.id.tuesday_button);
        this.wednesdayButton = findViewById(R.id.wednesday_button);
        this.thursdayButton = findViewById(R.id.thursday_button);
        this.fridayButton = findViewById(R.id.friday_button);
        this.saturdayButton = findViewById(R.id.saturday_button);
        this.saving = false;
        // Uses the same key that onSaveInstanceState writes, so the loader can select the same
        // stored reminder after recreation; a fresh launch starts with null.
        this.reminderId = savedInstanceState == null ? null : savedInstanceState.getString("rxpharmacy.reminder.EXTRA_REMINDER_ID");
        // Called here because the views are bound only from this point on.
        applyThemeColors2();
        onViewsBound();
        this.editButton.setText(getTitleResId());
        this.medicationNameAdapter = new MedicationNameAdapter(this.context);
        this.daysAdapter = new DaysBeforeAdapter(this.context);
        this.daysBeforeSpinner.setAdapter(this.daysAdapter);
        this.triggerAdapter = new DoseTriggerAdapter();
        this.triggerList.setLayoutManager(new LinearLayoutManager(this.context, RecyclerView.VERTICAL, false));
        this.triggerList.setAdapter(this.triggerAdapter);
        this.triggerList.setNestedScrollingEnabled(false);
        this.addDoseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 1 marks a dose time, which onTimeSelected appends to the dose list; both
                // time pickers share one fragment tag.
                TimePickerFragment.newInstance(1).show(EditReminderActivity.this.getSupportFragmentManager(), "rxpharmacy.common.TIME_FRAG_TAG");
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditReminderActivity.this.finish();
            }
        });
        this.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditReminderActivity.this.saveReminder();
            }
        });
        this.refillSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // This only toggles visibility; the refill state is read from the switch when
                // saving.
                EditReminderActivity.this.refillContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        this.startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerFragment().show(EditReminderActivity.this.getSupportFragmentManager(), "rxpharmacy.common.DATE_FRAG_TAG");
            }
        });
        this.refillTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 2 marks the refill alarm time, which onTimeSelected stores as the refill
                // trigger.
                TimePickerFragment.newInstance(2).show(EditReminderActivity.this.getSupportFragmentManager(), "rxpharmacy.common.TIME_FRAG_TAG");
            }
        });
        // Each weekday checkbox writes its state straight into the reminder, creating it first if
        // needed; saveReminder later requires at least one day.
        this.sundayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                EditReminderActivity.this.ensureReminder();
                EditReminderActivity.this.reminder.setSunday(isChecked);
            }
        });
        this.mondayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                EditReminderActivity.this.ensureReminder();
                EditReminderActivity.this.reminder.setMonday(isChecked);
            }
        });
        this.tuesdayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                EditReminderActivity.this.ensureReminder();
                EditReminderActivity.this.reminder.setTuesday(isChecked);
            }
        });
        this.wednesdayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                EditReminderActivity.this.ensureReminder();
                EditReminderActivity.this.reminder.setWednesday(isChecked);
            }
        });
        this.thursdayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                EditReminderActivity.this.ensureReminder();
                EditReminderActivity.this.reminder.setThursday(isChecked);
            }
        });
        this.fridayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                EditReminderActivity.this.ensureReminder();
                EditReminderActivity.this.reminder.setFriday(isChecked);
            }
        });
        this.saturdayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                EditReminderActivity.this.ensureReminder();
                EditReminderActivity.this.reminder.setSaturday(isChecked);
            }
        });
        // Loader id 6 identifies the reminders loader in this activity's LoaderManager, and every
        // delivery runs onLoadFinished below.
        getSupportLoaderManager().initLoader(6, null, new LoaderManager.LoaderCallbacks<ArrayList<Reminder>>() {
            @Override
            public Loader<ArrayList<Reminder>> onCreateLoader(int id, Bundle args) {
                return new RemindersLoader(EditReminderActivity.this.context);
            }

            @Override
            public void onLoadFinished(Loader<ArrayList<Reminder>> loader, ArrayList<Reminder> reminders) {
                // A null or empty result skips everything except attaching the medication
                // adapters, so the loading spinner and the saving flag stay as they are.
                if (!CommonUtils.isEmptyCollection(reminders)) {
                    // With no saved id, a reminder built before the save supplies one, which lets
                    // the newly inserted row be found.
                    if (TextUtils.isEmpty(EditReminderActivity.this.reminderId)) {
                        EditReminderActivity.this.reminderId = EditReminderActivity.this.reminder == null ? null : EditReminderActivity.this.reminder.getReminderId();
                    }
                    if (!TextUtils.isEmpty(EditReminderActivity.this.reminderId)) {
                        // Scans every result without stopping, so if several share the id the last
                        // one wins; the stored object replaces the one in memory.
                        for (Reminder stored : reminders) {
                            if (EditReminderActivity.this.reminderId.equals(stored.getReminderId())) {
                                EditReminderActivity.this.reminder = stored;
                            }
                        }
                    }
                    // A save just finished: schedule the alarms for the stored reminder and close
                    if (EditReminderActivity.this.reminder != null && EditReminderActivity.this.saving) {
                        RxAlarmReceiver.scheduleDoseAlarm(EditReminderActivity.this.context, EditReminderActivity.this.reminder);
                        RxAlarmReceiver.scheduleRefillAlarm(EditReminderActivity.this.context, EditReminderActivity.this.reminder);
                        EditReminderActivity.this.finish();
                    }
                    // These steps run even after finish, so the flag is cleared once any non-empty
                    // result arrives.
                    EditReminderActivity.this.hideLoading();
                    EditReminderActivity.this.saving = false;
                    // The list shows the doses of the current reminder, or nothing when there is
                    // no reminder.
                    ArrayList<DoseReminderTrigger> doses = EditReminderActivity.this.reminder == null ? null : EditReminderActivity.this.reminder.getDoses();
                    EditReminderActivity.this.triggerAdapter.setTriggers(doses);
                    EditReminderActivity.this.onReminderLoaded();
                }
                EditReminderActivity.this.updateMedicationAdapters();
            }

            @Override
            public void onLoaderReset(Loader<ArrayList<Reminder>> loader) {
            }
        });
    }

    @Override
    public void onTimeSelected(int type, int hour, int minute) {
        ensureReminder();
        if (type == 1) {
            this.reminder.addDoseTime(hour, minute);
            this.triggerAdapter.setTriggers(this.reminder.getDoses());
        } else if (type == 2) {
            this.reminder.setRefillTrigger(hour, minute);
            this.refillTimeView.setText(this.reminder.getRefillTriggerText(this.context));
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        ensureReminder();
        // Starts from the current moment and replaces only day, month and year, so the time of day
        // stays as now. Picking the 15th of month index 2 at 14:30 gives 15 March of that year at
        // 14:30 local time, since Calendar.MONTH counts from zero, as the date picker does.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.YEAR, year);
        long timeInMillis = calendar.getTimeInMillis();
        this.reminder.setRefillStartTimeMillis(timeInMillis);
        this.startDateView.setText(this.reminder.getRefillStartDateText(this.context));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Delete is handed to the subclass, settings opens the system notification page, and any
        // other item goes to the base class.
        if (itemId == R.id.action_delete) {
            onDeleteReminder();
            return true;
        }
        if (itemId == R.id.action_settings) {
            openNotificationSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean zOnPrepareOptionsMenu = super.onPrepareOptionsMenu(menu);
        boolean zCanDeleteReminder = canDeleteReminder();
        menu.findItem(R.id.action_delete).setVisible(zCanDeleteReminder);
        boolean zSupportsNotificationSettings = supportsNotificationSettings();
        menu.findItem(R.id.action_settings).setVisible(zSupportsNotificationSettings);
        // Returns true if the base class or either item wants the menu shown.
        return zOnPrepareOptionsMenu || zSupportsNotificationSettings || zCanDeleteReminder;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written under the key that onCreate reads back; it is null until a save or a load sets
        // it.
        bundle.putString("rxpharmacy.reminder.EXTRA_REMINDER_ID", this.reminderId);
    }
}
