/*
 * Plain list adapter for prescriptions, each shown through a SelectedMedicationViewHolder that
 * renders one label. Subclasses can swap the row layout through getItemLayoutId and the holder
 * through createViewHolder. setMedications keeps the given list reference and redraws all rows.
 */
package com.teltarel.rxpharmacy.refill;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.Prescription;

import java.util.ArrayList;

public class SelectedMedicationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private ArrayList<Prescription> medications;

	private void bindViewHolder(SelectedMedicationViewHolder viewHolder, int i) {
		Prescription item = medications.get(i);
		viewHolder.bind(item);
	}

	@Override
	public int getItemCount() {
		// A list that was never set counts as empty, so the adapter can be attached before any
		// data arrives.
		return medications == null ? 0 : medications.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		// Holders of any other type are left unbound rather than failing on the cast.
		if(viewHolder instanceof SelectedMedicationViewHolder) {
			bindViewHolder((SelectedMedicationViewHolder)viewHolder, i);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		Context context = viewGroup.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View itemView = inflater.inflate(getItemLayoutId(),
				viewGroup, false);
		return createViewHolder(itemView);
	}

	protected SelectedMedicationViewHolder createViewHolder(View itemView) {
		return new SelectedMedicationViewHolder(itemView);
	}

	protected int getItemLayoutId() {
		return R.layout.refill_selected_medication_item;
	}

	public void setMedications(ArrayList<Prescription> medications) {
		this.medications = medications;
		notifyDataSetChanged();
	}
}
