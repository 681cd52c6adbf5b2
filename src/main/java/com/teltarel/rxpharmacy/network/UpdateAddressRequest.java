/*
 * Sends a PUT to the address endpoint to change an existing address, adding the address id to the
 * fields that AddressRequest builds.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Address;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAddressRequest extends AddressRequest {
	public UpdateAddressRequest(Activity activity, Account account,
			Address address, JsonRequest.ResponseListener<Void> listener) {
		super(activity, Request.Method.PUT, account, address, listener);
	}

	@Override
	protected void addExtraFields(JSONObject jsonBody) throws JSONException {
		// The identifier sent is taken from getAddressId on the address.
		String addressId = address.getAddressId();
		// An empty or null id is left out of the body rather than sent blank.
		if (!TextUtils.isEmpty(addressId)) {
			jsonBody.put("addressIdentifier", addressId);
		}
	}
}
