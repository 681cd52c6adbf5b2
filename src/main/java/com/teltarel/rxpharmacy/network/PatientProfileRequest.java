/*
 * Base for authenticated requests on the user/profile endpoint that send a patient Profile and
 * hand its profile id to the listener. getJsonObjectBody writes each non-empty profile field, an
 * optional rx number and a normalized phone, then calls the addExtraFields hook. parseResponse
 * runs the validateResponse hook and saves the profile locally. It then marks RefillManager's data
 * stale, selects this profile, and calls RxDataLoader.refreshAll before returning the id.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.refill.RefillManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PatientProfileRequest extends AuthenticatedRequest<String> {
	protected Profile profile;
	/**
	 * Optional prescription number sent along with the profile fields. It is only placed in the
	 * request body and is not passed to the local profile save.
	 */
	private String rxNumber;

	public PatientProfileRequest(Activity activity, int method,
			Account account, Profile profile, String rxNumber,
			JsonRequest.ResponseListener<String> listener) {
		super(activity, method, Uri
				.parse(activity.getString(R.string.rx_webservice_url))
				.buildUpon()
				.appendPath(activity.getString(R.string.rx_api_version))
				.appendPath("user").appendPath("profile").build().toString(),
				account, listener);
		this.profile = profile;
		this.rxNumber = rxNumber;
	}

	protected void addExtraFields(JSONObject jsonBody) throws JSONException {
	}

	@Override
	protected JSONObject getJsonObjectBody() throws JSONException {
		// With no profile the body is null and the extra-fields hook is not called.
		if (profile == null) {
			return null;
		}

		JSONObject jsonBody = new JSONObject();

		String firstName = profile.getFirstName();
		if (!TextUtils.isEmpty(firstName)) {
			jsonBody.put("firstName", firstName);
		}

		String lastName = profile.getLastName();
		if (!TextUtils.isEmpty(lastName)) {
			jsonBody.put("lastName", lastName);
		}

		String dateOfBirth = profile.getDateOfBirth();
		if (!TextUtils.isEmpty(dateOfBirth)) {
			jsonBody.put("dateOfBirth", dateOfBirth);
		}

		String delivery = profile.getDefaultDeliveryType();
		if (!TextUtils.isEmpty(delivery)) {
			jsonBody.put("defaultDeliveryType", delivery);
		}

		String defaultLocationId = profile.getDefaultLocationId();
		if (!TextUtils.isEmpty(defaultLocationId)) {
			jsonBody.put("defaultLocationIdentifier", defaultLocationId);
		}

		String defaultAddressId = profile.getDefaultAddressId();
		if (!TextUtils.isEmpty(defaultAddressId)) {
			jsonBody.put("defaultAddressIdentifier", defaultAddressId);
		}

		if (!TextUtils.isEmpty(rxNumber)) {
			jsonBody.put("rxNumber", rxNumber);
		}

		// The phone goes through CommonUtils.normalizePhone before the emptiness check, so it is
		// sent only when the normalized value is non-empty.
		String phone = CommonUtils.normalizePhone(profile.getPhone());
		if (!TextUtils.isEmpty(phone)) {
			jsonBody.put("phoneNumber", phone);
		}

		// Add any other fields
		addExtraFields(jsonBody);

		return jsonBody;
	}

	/**
	 * The default accepts any reply. An override that throws prevents the save, the refill state
	 * change and the refresh.
	 */
	protected void validateResponse(String response)
			throws RequestParseException, JSONException {
	}

	@Override
	protected String parseResponse(String response)
			throws RequestParseException, JSONException {
		validateResponse(response);

		Context context = this.context;

		SQLiteOpenHelper helper = RxDatabaseHelper.getInstance(context);
		SQLiteDatabase db = helper.getWritableDatabase();

		// Update the profile in the database
		AccountDao.saveProfile(db, profile);

		// Mark the refill data as stale
		RefillManager refillManager = RefillManager.getInstance();
		// RefillManager is updated before refreshAll sends its notifications, so the stale flag
		// and the selected profile are already set when loaders are told to reload.
		refillManager.setStale(true);
		refillManager.setSelectedProfileId(profile.getProfileId());

		RxDataLoader.refreshAll(context);

		// The id returned to the listener is read from the local Profile object, not from the
		// response body.
		return profile.getProfileId();
	}
}
