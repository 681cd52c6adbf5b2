/*
 * Holder variant that makes editable rows tappable. When editing is on, the whole row opens the
 * medication update screen for the bound prescription and an extra edit message appears. Turning
 * editing off removes the listener, the clickable state and the message again.
 */
package com.teltarel.rxpharmacy.refill;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.medication.UpdateMedicationActivity;
import com.teltarel.rxpharmacy.model.Notification;
import com.teltarel.rxpharmacy.model.Prescription;

public class EditableMedicationViewHolder extends ConfirmedMedicationViewHolder {

	private View editMessageView;

	public EditableMedicationViewHolder(View view) {
		super(view);

		editMessageView = view.findViewById(R.id.edit_message);
	}

	@Override
	protected void setEditable(boolean allowEditing) {
		// setEditable is reached only through bind, after construction, so the listener field
		// below is already initialised here.
		itemView.setOnClickListener( allowEditing ? onEditClickListener : null );
		itemView.setClickable(allowEditing);

		editMessageView.setVisibility( allowEditing ? View.VISIBLE : View.GONE );

	}

	private View.OnClickListener onEditClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Reads the holder's current notification at click time, so a recycled row opens the
			// prescription it shows now. Rows without a payload, or views whose context is not a
			// live Activity, do nothing.
			Notification notification = medication;
			if(notification == null) return;

			Prescription prescription = notification.getPayload();
			if(prescription == null) return;

			Context context = view.getContext();
			if(!(context instanceof Activity)) return;

			Activity activity = (Activity)context;
			if(activity.isFinishing()) return;

			UpdateMedicationActivity.start(activity, prescription, false);
		}
	};
}
