package com.teltarel.rxpharmacy.refill.guest;

import android.view.View;

import com.teltarel.rxpharmacy.refill.ConfirmedMedicationAdapter;
import com.teltarel.rxpharmacy.refill.ConfirmedMedicationViewHolder;

/**
 * Guest refill results, whose rows that need correcting are edited in place.
 */
public class GuestConfirmedMedicationAdapter extends ConfirmedMedicationAdapter
{
    /**
     * Overrides only the holder type; everything else about the rows comes from
     * ConfirmedMedicationAdapter.
     */
    @Override
    protected ConfirmedMedicationViewHolder createViewHolder(View itemView)
    { return new GuestRefillMedicationView(itemView); }
}
