/*
 * Screen that hosts the refill fragment and relays cart add and remove events to it. Each event
 * looks up the fragment by the refill_frag container id. If that slot holds no RefillFragment, the
 * event is dropped silently.
 */
package com.teltarel.rxpharmacy.refill;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;
import com.teltarel.rxpharmacy.model.Prescription;

public class RefillActivity extends ThemedToolbarActivity implements RefillCartListener {


	@Override
	protected int getLayoutRes() {
		return R.layout.activity_refill;
	}

	@Override
	public void onMedicationAdded(Prescription prescription) {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.refill_frag);
		if(!(fragment instanceof RefillFragment)) return;

		RefillFragment refillFragment = (RefillFragment)fragment;
		refillFragment.addMedication(prescription);
	}

	@Override
	public void onMedicationRemoved(Prescription prescription) {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.refill_frag);
		if(!(fragment instanceof RefillFragment)) return;

		RefillFragment refillFragment = (RefillFragment)fragment;
		refillFragment.removeMedication(prescription);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the default action bar title after the base class has finished its own setup.
		setActionBarTitle(R.string.refills_title);
	}


}
