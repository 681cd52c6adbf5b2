/*
 * Opens a date picker dialog on today's date and passes the picked year, month and day to the
 * hosting activity, but only when that activity itself implements the date-set listener.
 */
package com.teltarel.rxpharmacy.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends androidx.fragment.app.DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Forward the chosen date to the activity
        androidx.fragment.app.FragmentActivity activity = this.getActivity();
        // If the host activity does not implement the listener, the pick is dropped without
        // notice; month arrives zero-based, as Calendar uses it.
        if (activity instanceof DatePickerDialog.OnDateSetListener) {
            ((DatePickerDialog.OnDateSetListener) activity).onDateSet(view, year, month, day);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle b) {
        // Use the current date as the default date in the picker
        Calendar c = Calendar.getInstance();
        final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        final int day = c.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(), android.R.style.Theme_Material_Light_Dialog, this, year, month, day);
    }

}
