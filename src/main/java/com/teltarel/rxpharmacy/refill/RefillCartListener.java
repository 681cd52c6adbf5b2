package com.teltarel.rxpharmacy.refill;

import com.teltarel.rxpharmacy.model.Prescription;

/**
 * Implemented by the screens hosting the refill fragment; medications added to or removed from
 * the refill cart are forwarded to that fragment.
 */
public interface RefillCartListener {

	/**
	 * Each callback carries the one medication that changed, not the whole cart.
	 */
	void onMedicationAdded(Prescription prescription);

	void onMedicationRemoved(Prescription prescription);
}
