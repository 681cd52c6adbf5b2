/*
 * Holds one confirmed-medication row that switches between read-only labels and edit fields for
 * the Rx number and name. Each change to a field restarts that field's 500 ms countdown. When the
 * countdown ends with no further typing, the field's text is written onto the bound medication's
 * Prescription and passed to GuestRefillManager.updatePrescription. The name field offers
 * suggestions from MedicationNameAdapter, and onBindLabels copies the bound values into the edit
 * fields as well as the labels.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.medication.MedicationNameAdapter;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.refill.ConfirmedMedicationViewHolder;

public class GuestRefillMedicationView extends ConfirmedMedicationViewHolder
{
    private View     medicationContainer;
    private View     editMedicationContainer;
    private EditText rxNumberEdit;
    private AutoCompleteTextView rxNameEdit;

    /**
     * Separate timers per field, so typing in one field does not delay saving the other.
     */
    private CountDownTimer rxNumberTimer;
    private CountDownTimer rxNameTimer;
    private MedicationNameAdapter medicationAdapter;

    public GuestRefillMedicationView(View itemView)
    {
        super(itemView);

        medicationContainer = itemView.findViewById(R.id.medication_container);
        editMedicationContainer = itemView.findViewById(R.id.edit_medication_container);
        rxNumberEdit = itemView.findViewById(R.id.edit_rx_number);
        rxNameEdit = itemView.findViewById(R.id.edit_rx_name);

        medicationAdapter = new MedicationNameAdapter(itemView.getContext());
        rxNameEdit.setAdapter(medicationAdapter);

        // The tick interval equals the whole delay, so onTick has nothing to do and only onFinish
        // matters.
        long historyInputDelay = 500;
        // Create the timers used for delayed saves
        rxNumberTimer = new CountDownTimer(historyInputDelay, historyInputDelay)
        {
            @Override
            public void onTick(long millisUntilFinished){}
            @Override
            public void onFinish()
            {
                // Nothing is saved when no medication is bound or it has no Prescription payload.
                if(medication == null)
                { return; }

                Prescription prescription = medication.getPayload();
                if(prescription == null)
                { return; }

                // Reads the field's text when the timer finishes, so the save holds the latest
                // input rather than the keystroke that started the timer.
                prescription.setRxNumber(rxNumberEdit.getText().toString());
                GuestRefillManager.getInstance().updatePrescription(prescription);
            }
        };

        rxNameTimer = new CountDownTimer(historyInputDelay, historyInputDelay)
        {
            @Override
            public void onTick(long millisUntilFinished){}
            @Override
            public void onFinish()
            {
                if(medication == null)
                { return; }

                Prescription prescription = medication.getPayload();
                if(prescription == null)
                { return; }

                prescription.setRxName(rxNameEdit.getText().toString());
                GuestRefillManager.getInstance().updatePrescription(prescription);
            }
        };

        // Listen to changes to the edit boxes
        rxNumberEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Cancel then start restarts the 500 ms wait; for example, three keys typed 200 ms
                // apart cause a single save, 500 ms after the last key.
                rxNumberTimer.cancel();
                rxNumberTimer.start();
            }
            @Override
            public void afterTextChanged(Editable s){}
        });

        rxNameEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                rxNameTimer.cancel();
                rxNameTimer.start();
            }
            @Override
            public void afterTextChanged(Editable s){}
        });
    }

    @Override
    protected void setEditable(boolean editable)
    {
        // The two containers are always shown one at a time: edit fields while editable, labels
        // otherwise.
        medicationContainer.setVisibility(editable ? View.GONE : View.VISIBLE);
        editMedicationContainer.setVisibility(editable ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onBindLabels(String rxNumber, String rxName)
    {
        super.onBindLabels(rxNumber, rxName);

        // setText fires the text watchers above, so binding also starts both timers and saves the
        // bound values 500 ms later.
        rxNumberEdit.setText(rxNumber);
        rxNameEdit.setText(rxName);
    }
}
