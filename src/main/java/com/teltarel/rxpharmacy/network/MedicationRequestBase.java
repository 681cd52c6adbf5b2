/*
 * Base for authenticated requests on the user/medication endpoint that carry a Prescription.
 * getJsonObjectBody fills in the profile id, rx number and name, then calls the addExtraFields
 * hook. parseResponse calls the validateResponse hook, saves the prescription to the local
 * database and triggers RxDataLoader.refreshAll. Subclasses such as UpdateMedicationRequest pick
 * the HTTP method and add their own fields.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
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

public abstract class MedicationRequestBase extends AuthenticatedRequest<Void> {
	protected Prescription prescription;

	public MedicationRequestBase(Activity activity, int method,
			Account account, Prescription prescription,
			JsonRequest.ResponseListener<Void> listener) {
		super(activity, method, Uri
				.parse(activity.getString(R.string.rx_webservice_url))
				.buildUpon()
				.appendPath(activity.getString(R.string.rx_api_version))
				.appendPath("user").appendPath("medication").build()
				.toString(), account, listener);
		this.prescription = prescription;
	}

	protected void addExtraFields(JSONObject jsonBody) throws JSONException {
	}

	@Override
	protected JSONObject getJsonObjectBody() throws JSONException {
		if (prescription == null) {
			return null;
		}

		JSONObject jsonBody = new JSONObject();
		String profileId = prescription.getProfileId();
		// The profile id and rx name are added only when non-empty; the profile id goes out as
		// patientProfileIdentifier.
		if (!TextUtils.isEmpty(profileId)) {
			jsonBody.put("patientProfileIdentifier", profileId);
		}

		// rxNumber is put without an emptiness check, unlike the fields around it. JSONObject.put
		// with a null value removes the key, so a null number is simply absent from the body.
		jsonBody.put("rxNumber", prescription.getRxNumber());

		String rxName = prescription.getRxName();
		if (!TextUtils.isEmpty(rxName)) {
			jsonBody.put("rxName", rxName);
		}

		// Add any other fields
		addExtraFields(jsonBody);

		return jsonBody;
	}

	/**
	 * The default accepts any response. An override that throws keeps the prescription from being
	 * saved and the loaders from being refreshed.
	 */
	protected void validateResponse(String response)
			throws RequestParseException, JSONException {
	}

	@Override
	protected Void parseResponse(String response)
			throws RequestParseException, JSONException {
		validateResponse(response);

		Context context = this.context;

		SQLiteOpenHelper helper = RxDatabaseHelper.getInstance(context);
		SQLiteDatabase db = helper.getWritableDatabase();

		// Update the medication in the database
		AccountDao.saveMedication(db, prescription);

		RxDataLoader.refreshAll(context);

		return null;
	}
}
