/*
 * Sends an authenticated DELETE for one medication, naming it in a JSON body rather than in the
 * URL. On a parsed response it removes the matching local medication row and refreshes the loaded
 * data. The stored Prescription may be null, and both overrides check for that before doing
 * anything.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Prescription;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteMedicationRequest extends AuthenticatedRequest<Void> {
    /**
     * Read by both getJsonObjectBody and parseResponse. Null is tolerated: no body is sent and no
     * local delete happens.
     */
    private Prescription medication;

    public DeleteMedicationRequest(Activity activity, Account account, Prescription medication, ResponseListener<Void> listener) {
        // The path is only user/medication. Which medication to delete travels in the body.
        super(activity, Method.DELETE,
                Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(activity.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("medication")
                        .build().toString(),
                account, listener);

        this.medication = medication;
    }

    @Override
    protected JSONObject getJsonObjectBody() throws JSONException {
        if (medication == null) { return null; }

        JSONObject body = new JSONObject();
        String medicationId = medication.getMedicationId();
        // Each identifier is added only when it is non-empty. If both ids are empty, the body is
        // the empty object {}.
        if (!TextUtils.isEmpty(medicationId)) {
            body.put("medicationListMedicationIdentifier", medicationId);
        }

        String patientProfileId = medication.getProfileId();
        if (!TextUtils.isEmpty(patientProfileId)) {
            body.put("patientProfileIdentifier", patientProfileId);
        }

        return body;
    }

    @Override
    protected Void parseResponse(String networkResponse) {
        // Without a medication there is nothing to delete locally, so the response is ignored.
        if (medication == null) { return null; }

        // Only the medication id keys the local delete. The profile id that went into the body is
        // not used here.
        AccountDao.deleteMedication(RxDatabaseHelper.getInstance(context).getWritableDatabase(),
                medication.getMedicationId());
        RxDataLoader.refreshAll(context);

        return null;
    }
}
