package com.teltarel.rxpharmacy.refill;

import android.view.View;

/**
 * Refill results for a signed-in account, whose rows that need correcting open the medication
 * update screen.
 */
public class RefillConfirmationAdapter extends ConfirmedMedicationAdapter {

	@Override
	protected ConfirmedMedicationViewHolder createViewHolder(View itemView) {
		// The holder type is the only thing this adapter changes about its rows.
		return new EditableMedicationViewHolder(itemView);
	}
}
