/*
 * Sends a PUT to the medication endpoint for an existing prescription, adding its medication id to
 * the fields that MedicationRequestBase builds.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Prescription;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMedicationRequest extends MedicationRequestBase {
	public UpdateMedicationRequest(Activity activity, Account account,
			Prescription prescription, JsonRequest.ResponseListener<Void> listener) {
		super(activity, Request.Method.PUT, account, prescription, listener);
	}

	@Override
	protected void addExtraFields(JSONObject jsonBody) throws JSONException {
		// Runs after the base fields are written. The id is sent as
		// medicationListMedicationIdentifier only when non-empty.
		String medicationId = prescription.getMedicationId();
		if (!TextUtils.isEmpty(medicationId)) {
			jsonBody.put("medicationListMedicationIdentifier", medicationId);
		}
	}
}
