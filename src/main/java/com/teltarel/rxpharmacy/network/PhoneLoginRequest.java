/*
 * Starts a phone-number login by POSTing the phone number to user/phone without a user account.
 * The reply becomes a LoginResult holding the login/signup token and the next step the server
 * requires.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneLoginRequest extends PharmacyRequest<LoginResult> {

    private String phone;

    public PhoneLoginRequest(Context context,
                           String pharmacyId,
                           String phone,
                           JsonRequest.ResponseListener<LoginResult> listener)  {
        super(context,
                Request.Method.POST,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("phone")
                        .build().toString(),
                pharmacyId,
                listener);
        this.phone = phone;
    }

    @Override
    protected JSONObject getJsonObjectBody() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("phone", phone);
        return obj;
    }

    @Override
    protected LoginResult parseResponse(String response) throws JSONException {
        JSONObject obj = new JSONObject(response);
        // The token is required. The two flags are optional: verification defaults to true and
        // login defaults to false.
        String loginSignupToken = JsonUtils.getRequiredString(obj, "LoginSignupToken");
        boolean isSignupVerificationRequired =
                JsonUtils.getOptionalBoolean(obj, "verificationCodeRequired", true);
        boolean isSignupRequired = JsonUtils.getOptionalBoolean(obj, "loginRequired", false);
        // A required login overrides verification. A reply with loginRequired true and
        // verificationCodeRequired true ends as verification false and login true. A reply with
        // neither key ends as verification true and login false.
        isSignupVerificationRequired = !isSignupRequired && isSignupVerificationRequired;

        LoginResult result = new LoginResult();
        result.setLoginSignupToken(loginSignupToken);
        result.setVerificationCodeRequired(isSignupVerificationRequired);
        result.setLoginRequired(isSignupRequired);

        return result;
    }
}
