package com.teltarel.rxpharmacy.reminder;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.analytics.AppEvent;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.analytics.contexts.ReminderContext;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.model.Reminder;

/**
 * Edits the stored reminder whose id it is started with, or creates a new reminder when started
 * without one.
 */
public class UpdateReminderActivity extends EditReminderActivity {

    private static final String EXTRA_REMINDER_ID = "rxpharmacy.reminder.EXTRA_REMINDER_ID";

    /**
     * True once the form shows the stored reminder, so later loader deliveries do not overwrite
     * what the user has typed since.
     */
    private boolean formFilled;

    public static void launch(Activity activity, Reminder reminder) {
        Intent intent = new Intent(activity, UpdateReminderActivity.class);
        // Without a reminder the screen creates a new one.
        if (reminder != null) {
            intent.putExtra(EXTRA_REMINDER_ID, reminder.getReminderId());
        }
        activity.startActivity(intent);
    }

    /**
     * A missing extra and an empty one both mean a new reminder. The intent is read on every call,
     * so the answer always follows the intent the screen was started with.
     */
    private boolean isNewReminder() {
        return TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_REMINDER_ID));
    }

    /**
     * The base class shows this as the screen title.
     */
    @Override
    protected int getContentLayoutResId() {
        return isNewReminder() ? R.string.add_reminder_title : R.string.edit_reminder_title;
    }

    /**
     * The base class shows this on the save button.
     */
    @Override
    protected int getTitleResId() {
        return isNewReminder() ? R.string.add_reminder : R.string.save_changes;
    }

    @Override
    protected void onRefillToggled(boolean refillActive) {
        ReminderContext reminderContext = new ReminderContext().setRefillReminderActive(refillActive);
        // Each toggle sends one timing event, filed under add or edit by whether the screen was
        // started with an id.
        AnalyticsTracker.getInstance().trackTimingWithContexts(
                isNewReminder() ? AppEvent.ADD_REMINDER : AppEvent.EDIT_REMINDER, reminderContext);
    }

    @Override
    protected boolean canDeleteReminder() {
        // Only a reminder started with an id can be deleted; a new one has nothing stored to
        // remove.
        return !isNewReminder();
    }

    @Override
    protected void onViewsBound() {
        // A reminderId that is already set is kept; the extra fills it only when it is null or
        // empty.
        if (TextUtils.isEmpty(reminderId)) {
            reminderId = getIntent().getStringExtra(EXTRA_REMINDER_ID);
        }
    }

    @Override
    protected void onReminderLoaded() {
        // Only a reminder read from storage has a row id; a new one has nothing to show yet.
        if (formFilled || reminder == null || reminder.getRowId() == null) {
            return;
        }
        formFilled = true;

        doseMessage.setText(reminder.getDoseMessage());
        sundayButton.setChecked(reminder.isSunday());
        mondayButton.setChecked(reminder.isMonday());
        tuesdayButton.setChecked(reminder.isTuesday());
        wednesdayButton.setChecked(reminder.isWednesday());
        thursdayButton.setChecked(reminder.isThursday());
        fridayButton.setChecked(reminder.isFriday());
        saturdayButton.setChecked(reminder.isSaturday());

        refillSwitch.setChecked(reminder.isRefillEnabled());
        refillMessage.setText(reminder.getRefillMessage());
        Integer dosesPerRefill = reminder.getDosePerRefill();
        // A null count shows an empty field rather than the text "null".
        dosePerRefill.setText(dosesPerRefill == null ? "" : String.valueOf(dosesPerRefill));
        startDateView.setText(reminder.getRefillStartDateText(this));
        refillTimeView.setText(reminder.getRefillTriggerText(this));

        // The spinner's positions are its values, 0 to 7 days.
        Integer daysBefore = reminder.getRemindDaysBeforeRefill();
        // A null, negative or too-large value leaves the spinner's current selection, so no
        // position outside its items is passed to setSelection.
        if (daysBefore != null && daysBefore >= 0 && daysBefore < daysBeforeSpinner.getCount()) {
            daysBeforeSpinner.setSelection(daysBefore);
        }
    }

    @Override
    protected void onDeleteReminder() {
        // The same reminder and loading spinner the form uses are handed to the dialog.
        DeleteReminderDialog dialog = new DeleteReminderDialog(this, reminder, loadingSpinner);
        // The spinner shows while the delete runs; the screen closes once it is done.
        dialog.setHiddenVisibility(View.INVISIBLE);
        dialog.setFinishOnDelete(true);
        dialog.showDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This is tracked on every resume, so coming back to the screen counts as another page
        // view.
        AnalyticsTracker.getInstance().trackPageView(isNewReminder() ? PageName.PAGE_ADD_REMINDER : PageName.PAGE_EDIT_REMINDER);
    }
}
