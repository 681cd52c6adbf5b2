/*
 * Checks a password-reset code by POSTing it to user/password_token through
 * LoginSignupTokenRequest, and yields no value when the server accepts it.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;

import com.teltarel.a1587993880.R;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyResetRequest extends LoginSignupTokenRequest<Void> {

    private String verificationCode;

    public VerifyResetRequest(Context context,
                                   String loginSignupToken,
                                   String pharmacyId,
                                   String verificationCode,
                                   JsonRequest.ResponseListener<Void> listener)  {
        super(context,
                Request.Method.POST,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("password_token")
                        .build().toString(),
                loginSignupToken,
                pharmacyId,
                listener);
        this.verificationCode = verificationCode;
    }

    @Override
    protected JSONObject getJsonObjectBody() throws JSONException {
        JSONObject obj = new JSONObject();
        // The code is sent as a string under the key code, unlike the verificationCode key used by
        // the phone verification request.
        obj.put("code", verificationCode);

        return obj;
    }

    @Override
    protected Void parseResponse(String response) throws RequestParseException, JSONException {
        JSONObject obj = new JSONObject(response);
        boolean success = JsonUtils.getRequiredBoolean(obj, "success");

        // A false success flag throws a RequestParseException; a reply that lacks the flag is left
        // to JsonUtils.getRequiredBoolean.
        if (!success) {
            throw new RequestParseException("Verify reset unsuccessful");
        }

        return null;
    }
}
