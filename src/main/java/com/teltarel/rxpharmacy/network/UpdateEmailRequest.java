/*
 * Sends a new email address to user/email through LoginSignupTokenRequest, which carries the
 * login/signup token and the pharmacy id, and yields no value on success.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;

import com.teltarel.a1587993880.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateEmailRequest extends LoginSignupTokenRequest<Void> {

    private String email;

    public UpdateEmailRequest(Context context,
                             String loginSignupToken,
                             String pharmacyId,
                             String email,
                             JsonRequest.ResponseListener<Void> listener)  {
        super(context,
                Request.Method.POST,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("email")
                        .build().toString(),
                loginSignupToken,
                pharmacyId,
                listener);
        this.email = email;
    }

    @Override
    protected JSONObject getJsonObjectBody() throws JSONException {
        JSONObject obj = new JSONObject();
        // The key is the camel-case emailAddress, unlike the snake_case keys sent by the inbox
        // requests.
        obj.put("emailAddress", email);

        return obj;
    }

    @Override
    protected Void parseResponse(String response) throws RequestParseException, JSONException {
        // A false "success" flag becomes a parse error, so the listener sees it as a failure.
        JSONObject jsonResponse = new JSONObject(response);
        if (!JsonUtils.getRequiredBoolean(jsonResponse, "success")) {
            throw new RequestParseException("Update email unsuccessful");
        }

        return null;
    }
}
