/*
 * Abstract RecyclerView adapter that shows a list of notifications. Each row is a holder the
 * subclass builds from the inflated refill_confirmed_medication_item layout. setItems swaps in the
 * list and an editing flag together and redraws every row, and each bind passes that same flag to
 * the holder along with its notification.
 */
package com.teltarel.rxpharmacy.refill;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.Notification;

import java.util.ArrayList;

public abstract class ConfirmedMedicationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private ArrayList<Notification> items;
	private boolean allowEditing;


	private void bindViewHolder(ConfirmedMedicationViewHolder viewHolder, int i)  {
		Notification item = items.get(i);
		viewHolder.bind(item, allowEditing);
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		if(viewHolder instanceof ConfirmedMedicationViewHolder) {
			bindViewHolder((ConfirmedMedicationViewHolder)viewHolder, i);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		Context context = viewGroup.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View itemView = inflater.inflate(R.layout.refill_confirmed_medication_item, viewGroup, false);
		return createViewHolder(itemView);
	}

	/**
	 * Subclasses choose the concrete holder, and that holder decides through setEditable what
	 * editing means for a row.
	 */
	protected abstract ConfirmedMedicationViewHolder createViewHolder(View itemView);


	/**
	 * Keeps the caller's list reference rather than a copy, so later changes to that list show
	 * only after another setItems or notify call.
	 */
	public void setItems(ArrayList<Notification> items, boolean allowEditing) {
		this.items = items;
		this.allowEditing = allowEditing;
		notifyDataSetChanged();
	}
}
