/*
 * Row holder that shows one prescription as a single text label. Taps on an optional delete button
 * go to onDeleteClicked, which does nothing unless a subclass overrides it.
 */
package com.teltarel.rxpharmacy.refill;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.Prescription;

public class SelectedMedicationViewHolder extends RecyclerView.ViewHolder {

	private TextView labelView;

	protected Prescription medication;

	public SelectedMedicationViewHolder(View view) {
		super(view);

		labelView = view.findViewById(R.id.medication_label);
		View deleteButton = view.findViewById(R.id.delete_button);
		// Layouts without a delete_button view still work; the holder then has no delete action.
		if(deleteButton != null) {
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDeleteClicked(v);
				}
			});
		}
	}

	public void bind(Prescription prescription) {
		medication = prescription;

		// With a name and a number the label reads "name - number". With only a number it shows
		// just the number, and with only a name it keeps a trailing " - ". A null prescription
		// clears the text.
		StringBuilder builder = new StringBuilder();

		if(prescription != null) {
			String rxName = prescription.getRxName();
			String rxNumber = prescription.getRxNumber();

			if(!TextUtils.isEmpty(rxName)) {
				builder.append(rxName).append(" - ");
			}

			if(!TextUtils.isEmpty(rxNumber)) {
				builder.append(rxNumber);
			}
		}

		labelView.setText(builder.toString());
	}

	protected void onDeleteClicked(View view) {}
}
