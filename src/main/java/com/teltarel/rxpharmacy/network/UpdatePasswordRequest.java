/*
 * Sends a PUT to user/password carrying a new password and a code. It authenticates through
 * LoginSignupTokenRequest with a pharmacy id and app token rather than a user account. The reply
 * must carry success set to true, otherwise a RequestParseException is thrown. Either way, nothing
 * is written to the local database.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.teltarel.a1587993880.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordRequest extends LoginSignupTokenRequest<Void> {
	private String password;
	private String code;

	public UpdatePasswordRequest(Context context, String pharmacyId,
			String appToken, String password, String code,
			JsonRequest.ResponseListener<Void> listener) {
		super(context, Request.Method.PUT, Uri
				.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
				.appendPath(context.getString(R.string.rx_api_version))
				.appendPath("user").appendPath("password").build().toString(),
				pharmacyId, appToken, listener);
		this.password = password;
		this.code = code;
	}

	@Override
	protected JSONObject getJsonObjectBody() throws JSONException {
		JSONObject jsonBody = new JSONObject();
		// Both values are put as given. JSONObject.put drops a null value, so a null password or
		// code leaves that key out of the body.
		jsonBody.put("password", password);
		jsonBody.put("code", code);
		return jsonBody;
	}

	@Override
	protected Void parseResponse(String response)
			throws RequestParseException, JSONException {
		// Verify the response
		JSONObject jsonObject = new JSONObject(response);
		boolean success = JsonUtils.getRequiredBoolean(jsonObject, "success");
		if (!success) {
			throw new RequestParseException("Update password unsuccessful");
		}

		return null;
	}
}
