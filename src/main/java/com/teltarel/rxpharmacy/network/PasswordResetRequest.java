/*
 * Requests a password reset by POSTing to user/password through LoginSignupTokenRequest, and
 * succeeds only when the reply's success flag is true.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;

import com.teltarel.a1587993880.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordResetRequest extends LoginSignupTokenRequest<Void> {

    public PasswordResetRequest(Context context,
                                   String pharmacyId,
                                   String loginSignupToken,
                                   JsonRequest.ResponseListener<Void> listener)  {
        super(context,
                Request.Method.POST,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("password")
                        .build().toString(),
                pharmacyId,
                loginSignupToken,
                listener);
    }

    @Override
    protected Void parseResponse(String response)
            throws RequestParseException, JSONException {

        // No body override is declared in this class. The reply is read only for its success flag,
        // and a false flag becomes a RequestParseException, so the listener sees a failure.
        JSONObject obj = new JSONObject(response);
        boolean success = JsonUtils.getRequiredBoolean(obj, "success");

        if (!success) {
            throw new RequestParseException("Reset unsuccessful");
        }

        return null;
    }
}
