/*
 * Holds the text views of one reminder row, and bind fills them from a Reminder using its
 * formatting helpers. A tap on the row opens UpdateReminderActivity for whichever reminder is
 * bound at the moment of the tap.
 */
package com.teltarel.rxpharmacy.reminder;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.Reminder;

public class ReminderViewHolder extends RecyclerView.ViewHolder {

    private Context context;

    private Reminder reminder;

    private TextView doseMessage;
    private TextView dose;
    private TextView refillTitle;
    private TextView refill;
    private TextView numberOfDoses;
    private TextView daysOfWeek;

    public ReminderViewHolder(View itemView) {
        super(itemView);

        // The application context is used only to format the reminder texts; the click handler
        // takes the view's own context, since launching the edit screen needs an Activity.
        this.context = itemView.getContext().getApplicationContext();

        this.doseMessage = itemView.findViewById(R.id.dose_message);
        this.dose = itemView.findViewById(R.id.dose);
        this.refillTitle = itemView.findViewById(R.id.refill_title);
        this.refill = itemView.findViewById(R.id.refill);
        this.numberOfDoses = itemView.findViewById(R.id.number_of_doses);
        this.daysOfWeek = itemView.findViewById(R.id.days_of_week);

        // The listener reads the reminder field at click time, so it follows later rebinds; if the
        // row was last bound with null, null is what gets passed along.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context c = v.getContext();
                // Taps are ignored when the view's context is not an Activity, or when the
                // activity is finishing.
                if ( !(c instanceof Activity) ) return;
                Activity activity = (Activity)c;
                if (activity.isFinishing()) return;

                UpdateReminderActivity.launch(activity, reminder);
            }
        });
    }

    /**
     * A null reminder clears every text and hides the refill fields, because all the strings stay
     * null and refillEnabled stays false.
     */
    public void bind(Reminder reminder) {
        this.reminder = reminder;

        String doseMessage = null;
        String dose = null;
        String refill = null;
        String doseCountText = null;
        String daysOfWeekText = null;
        boolean refillEnabled = false;
        if (reminder != null) {
            refillEnabled = reminder.isRefillEnabled();
            doseMessage = reminder.getDoseMessage();
            dose = reminder.getNextAlarmText(context);
            doseCountText = reminder.getDoseCountText(context);
            daysOfWeekText = reminder.describeDays(context);
            refill = reminder.getRefillDateText(context);
        }

        this.doseMessage.setText(doseMessage);
        this.dose.setText(dose);
        this.numberOfDoses.setText(doseCountText);
        this.daysOfWeek.setText(daysOfWeekText);
        this.refill.setText(refill);

        // The refill value and its title are shown or hidden together, so the label never appears
        // without its value.
        int visibility = refillEnabled ? View.VISIBLE : View.GONE;
        this.refill.setVisibility(visibility);
        this.refillTitle.setVisibility(visibility);
    }

    public Reminder getReminder() {
        return reminder;
    }
}
