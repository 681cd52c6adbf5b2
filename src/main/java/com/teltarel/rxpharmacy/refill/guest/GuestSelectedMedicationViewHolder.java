package com.teltarel.rxpharmacy.refill.guest;

import android.view.View;

import com.teltarel.rxpharmacy.refill.SelectedMedicationViewHolder;

/**
 * A medication the guest has added; its delete button takes it out of the guest draft.
 */
public class GuestSelectedMedicationViewHolder extends SelectedMedicationViewHolder
{
    public GuestSelectedMedicationViewHolder(View view)
    {
        super(view);
    }

    @Override
    protected void onDeleteClicked(View view)
    {
        // An unbound row has no medication to remove.
        if(medication == null)
        { return; }

        // Passes the application context rather than the row's activity.
        GuestRefillManager.getInstance().removeMedication(view.getContext().getApplicationContext(), medication);
    }
}
