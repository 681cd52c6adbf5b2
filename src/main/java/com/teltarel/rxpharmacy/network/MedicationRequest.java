/*
 * Sends a POST through MedicationRequestBase for an account's prescription and, on success, copies
 * the medication identifier the server returns onto that same Prescription object.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.Request;

import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Prescription;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicationRequest extends MedicationRequestBase {

    public MedicationRequest(Activity activity, Account account, Prescription prescription,
                             ResponseListener<Void> listener) {
        super(activity, Request.Method.POST, account, prescription, listener);
    }

    /**
     * Malformed JSON throws JSONException, and a missing or empty
     * medicationListMedicationIdentifier throws RequestParseException, so the prescription is only
     * updated with a non-empty id.
     */
    @Override
    protected void validateResponse(String response)
            throws RequestParseException, JSONException {
        JSONObject obj = new JSONObject(response);
        String id = JsonUtils.getRequiredString(obj, "medicationListMedicationIdentifier");
        if (TextUtils.isEmpty(id)) {
            throw new RequestParseException("Unable to parse medication id");
        }

        prescription.setMedicationId(id);
    }
}
