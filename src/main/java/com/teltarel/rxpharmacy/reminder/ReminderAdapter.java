/*
 * Shows reminders in a RecyclerView, one reminder_item row each, bound by ReminderViewHolder.
 * setReminders replaces the whole list and redraws it, and each bound row also gets a background
 * chosen from the list size and its position.
 */
package com.teltarel.rxpharmacy.reminder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.model.Reminder;

import java.util.ArrayList;

public class ReminderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Reminder> reminders;

    private void bindReminder(ReminderViewHolder holder, int position) {
        // The background depends on both the total count, which getItemCount supplies, and the
        // row's position.
        holder.itemView.setBackgroundResource(CommonUtils.getListItemBackground(getItemCount(), position));
        holder.bind(this.reminders.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list, before the first setReminders or after passing null, means no rows.
        if (this.reminders == null) {
            return 0;
        }
        return this.reminders.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ReminderViewHolder) {
            bindReminder((ReminderViewHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ReminderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.reminder_item, parent, false));
    }

    public void setReminders(ArrayList<Reminder> newReminders) {
        // The list is kept by reference, so later changes to it show only after another notify.
        this.reminders = newReminders;
        notifyDataSetChanged();
    }
}
