/*
 * Submits a phone verification code to user/phone through LoginSignupTokenRequest, and succeeds
 * only when the reply's success flag is true.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;

import com.teltarel.a1587993880.R;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPhoneRequest extends LoginSignupTokenRequest<Void> {

    private String verificationCode;

    public VerifyPhoneRequest(Context context,
                               String loginSignupToken,
                               String pharmacyId,
                               String verificationCode,
                               JsonRequest.ResponseListener<Void> listener)  {
        super(context,
                7,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("phone")
                        .build().toString(),
                loginSignupToken,
                pharmacyId,
                listener);
        this.verificationCode = verificationCode;
    }

    @Override
    protected JSONObject getJsonObjectBody() throws JSONException {
        JSONObject obj = new JSONObject();
        // The code is sent as a string under verificationCode, so its characters, leading zeros
        // included, reach the server unchanged.
        obj.put("verificationCode", verificationCode);

        return obj;
    }

    @Override
    protected Void parseResponse(String response) throws RequestParseException, JSONException {
        JSONObject obj = new JSONObject(response);
        boolean success = JsonUtils.getRequiredBoolean(obj, "success");

        // A false flag becomes a RequestParseException. Nothing else in the reply is used.
        if (!success) {
            throw new RequestParseException("Verify phone unsuccessful");
        }

        return null;
    }
}
