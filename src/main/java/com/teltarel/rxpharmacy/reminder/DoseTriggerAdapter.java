/*
 * Shows dose reminder triggers in a RecyclerView, one dose_trigger_item row per trigger, each
 * bound through DoseTriggerViewHolder. setTriggers replaces the whole list and redraws every row.
 */
package com.teltarel.rxpharmacy.reminder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.DoseReminderTrigger;

import java.util.ArrayList;

public class DoseTriggerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<DoseReminderTrigger> triggers;

    private void bindTrigger(DoseTriggerViewHolder holder, int position) {
        holder.bind(this.triggers.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list, as after setTriggers(null), counts as no rows.
        if (this.triggers == null) {
            return 0;
        }
        return this.triggers.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only holders of the expected type are bound; onCreateViewHolder always creates that
        // type.
        if (holder instanceof DoseTriggerViewHolder) {
            bindTrigger((DoseTriggerViewHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DoseTriggerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dose_trigger_item, parent, false));
    }

    public void setTriggers(ArrayList<DoseReminderTrigger> newTriggers) {
        // The list is kept by reference, so later changes to it show only after another notify.
        this.triggers = newTriggers;
        notifyDataSetChanged();
    }
}
