/*
 * Base for authenticated requests against the user/address endpoint under the configured web
 * service URL and API version. Subclasses choose the HTTP method and may add fields through
 * addExtraFields. getJsonObjectBody writes the non-empty address fields and then calls that hook.
 * When a response arrives, parseResponse runs the validateResponse hook, saves the same Address
 * object that was sent into the local database, and calls RxDataLoader.refreshAll.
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
import com.teltarel.rxpharmacy.model.Address;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AddressRequest extends AuthenticatedRequest<Void> {
	protected Address address;

	public AddressRequest(Activity activity, int method, Account account,
			Address address, JsonRequest.ResponseListener<Void> listener) {
		// The URL comes out as rx_webservice_url/rx_api_version/user/address, with each segment
		// added through appendPath.
		super(activity, method, Uri
				.parse(activity.getString(R.string.rx_webservice_url))
				.buildUpon()
				.appendPath(activity.getString(R.string.rx_api_version))
				.appendPath("user").appendPath("address").build().toString(),
				account, listener);
		this.address = address;
	}

	/**
	 * Hook called last while the body is built, so a subclass can add keys or overwrite ones
	 * already set. The default adds nothing; UpdateAddressRequest uses it to add
	 * addressIdentifier.
	 */
	protected void addExtraFields(JSONObject jsonBody) throws JSONException {
	}

	@Override
	protected JSONObject getJsonObjectBody() throws JSONException {
		// With no address the body is null rather than an empty JSON object, and the hook is not
		// called.
		if (address == null) {
			return null;
		}

		JSONObject jsonBody = new JSONObject();
		String addressName = address.getAddressName();
		// Each field is sent only when non-empty, so both null and an empty string leave the key
		// out entirely. Note that the zip code goes out under the key postalCode.
		if (!TextUtils.isEmpty(addressName)) {
			jsonBody.put("addressName", addressName);
		}

		String address1 = address.getAddressLine1();
		if (!TextUtils.isEmpty(address1)) {
			jsonBody.put("address1", address1);
		}

		String address2 = address.getAddressLine2();
		if (!TextUtils.isEmpty(address2)) {
			jsonBody.put("address2", address2);
		}

		String city = address.getCity();
		if (!TextUtils.isEmpty(city)) {
			jsonBody.put("city", city);
		}

		String state = address.getState();
		if (!TextUtils.isEmpty(state)) {
			jsonBody.put("state", state);
		}

		String postalCode = address.getZipCode();
		if (!TextUtils.isEmpty(postalCode)) {
			jsonBody.put("postalCode", postalCode);
		}

		addExtraFields(jsonBody);

		return jsonBody;
	}

	/**
	 * Runs before anything is saved. An override that throws stops parseResponse before the
	 * database write and the refresh. The default accepts any response.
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

		// Update the address in the database
		AccountDao.saveAddress(db, address);

		RxDataLoader.refreshAll(context);

		return null;
	}
}
