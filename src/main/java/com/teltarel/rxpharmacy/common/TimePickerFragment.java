package com.teltarel.rxpharmacy.common;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Shows a Material TimePickerDialog in a DialogFragment.
 * If the caller implements the TimeSelectionListener interface, it will
 * return the time selected to it. Return actionId is used to ensure that
 * the time selected is intended for it.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    /**
     * Read back from the arguments on every create, so it survives the fragment being recreated.
     */
    private int actionId;

    /**
     * Create a new instance of TimePickerFragment, setting the Bundle args to the given actionId so
     * that it can be retrieved later and returned to the parent to identify whether the time set
     * by the user is intended for the parent.
     *
     * @param actionId integer action constant that identifies the use of this dialog
     * @return TimePickerFragment instance
     */
    public static TimePickerFragment newInstance(int actionId) {
        TimePickerFragment timePickerFragment = new TimePickerFragment();

        Bundle args = new Bundle();
        // The same key must be used in onCreate when reading the value back, or actionId silently stays
        // 0.
        args.putInt("rxpharmacy.common.EXTRA_ACTION_ID", actionId);
        timePickerFragment.setArguments(args);

        return timePickerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments bundle, actionId keeps its default of 0.
        Bundle args = getArguments();
        if (args != null) {
            actionId = args.getInt("rxpharmacy.common.EXTRA_ACTION_ID");
        }
    }

    /** TimePickerDialog.OnTimeSetListener callback method */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // If the host activity is gone or does not implement the listener, the selected time is
        // dropped without notice.
        FragmentActivity activity = getActivity();
        if(activity instanceof TimeSelectionListener){
            ((TimeSelectionListener) activity).onTimeSelected(actionId, hourOfDay, minute);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog opens on the current local time, and it follows the device's 12 or 24 hour
        // setting.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        FragmentActivity activity = getActivity();

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(activity, android.R.style.Theme_Material_Light_Dialog, this, hour, minute, DateFormat.is24HourFormat(activity));
    }

    /**
     * Interface definition for callback to be invoked when a time is selected
     * from an instance of TimePickerFragment.
     */
    public interface TimeSelectionListener {
        /**
         * Called when a time has been selected.
         * @param actionId integer action constant, set as a Bundle argument when the TimePickerFragment
         *                 is constructed, that identifies whether the time selection is intended for
         *                 the parent.
         * @param hour time selected, hour of the day in 24 hour format.
         * @param minute time selected, minute of the hour.
         */
        public void onTimeSelected(int actionId, int hour, int minute);
    }
}
