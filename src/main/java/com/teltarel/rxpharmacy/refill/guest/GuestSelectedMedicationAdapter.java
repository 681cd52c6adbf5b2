/*
 * Supplies the guest variant of the selected-medication list by overriding two
 * SelectedMedicationAdapter hooks: the row layout to inflate and the view holder built for each
 * inflated row.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.view.View;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.refill.SelectedMedicationAdapter;
import com.teltarel.rxpharmacy.refill.SelectedMedicationViewHolder;

public class GuestSelectedMedicationAdapter extends SelectedMedicationAdapter {
    @Override
    protected int getItemLayoutId() {
        return R.layout.guest_refill_selected_medication_item;
    }

    @Override
    protected SelectedMedicationViewHolder createViewHolder(View view) {
        return new GuestSelectedMedicationViewHolder(view);
    }
}
