/*
 * Holds one dose trigger row: it shows the trigger's time text and passes taps on its delete
 * button to the hosting screen. bind records the current trigger, and the click listener set up in
 * the constructor reads that field at click time, so a recycled row deletes whichever trigger it
 * shows now.
 */
package com.teltarel.rxpharmacy.reminder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.DoseReminderTrigger;

public class DoseTriggerViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private DoseReminderTrigger trigger;
    private TextView doseTimeView;

    public interface DeleteListener {
        void onDoseDelete(DoseReminderTrigger dose);
    }

    public DoseTriggerViewHolder(View view) {
        super(view);
        // The application context is used only to format the time text; it is not the activity, so
        // the delete click takes the listener from the clicked view's own context instead.
        this.context = view.getContext().getApplicationContext();
        this.doseTimeView = view.findViewById(R.id.dose_time);
        view.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                Context context = clickedView.getContext();
                // Taps are ignored unless the view's context is a DeleteListener, which
                // EditReminderActivity implements.
                if (!(context instanceof DeleteListener)) {
                    return;
                }
                ((DeleteListener) context).onDoseDelete(DoseTriggerViewHolder.this.trigger);
            }
        });
    }

    public void bind(DoseReminderTrigger trigger) {
        String triggerTimeText;
        this.trigger = trigger;
        // A null trigger clears the time text.
        if (trigger == null) {
            triggerTimeText = null;
        } else {
            triggerTimeText = trigger.getTriggerTimeText(this.context);
        }
        this.doseTimeView.setText(triggerTimeText);
    }
}
