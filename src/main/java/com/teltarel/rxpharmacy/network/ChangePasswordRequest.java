/*
 * Sends a new password as a POST to the user endpoint through LoginSignupTokenRequest, which
 * carries the login/signup token and the pharmacy id, then stores the user data from the reply.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;

import com.teltarel.a1587993880.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordRequest extends LoginSignupTokenRequest<Void> {

    private String password;
    /**
     * username and sessionToken are not sent in the body; they are kept only to be stored with the
     * returned user data in parseResponse.
     */
    private String username;
    private String sessionToken;

    public ChangePasswordRequest(Context context,
                                String loginSignupToken,
                                String pharmacyId,
                                String password,
                                String username,
                                String sessionToken,
                                JsonRequest.ResponseListener<Void> listener)  {
        super(context,
                Request.Method.POST,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .build().toString(),
                loginSignupToken,
                pharmacyId,
                listener);
        this.password = password;
        this.username = username;
        this.sessionToken = sessionToken;
    }

    @Override
    protected JSONObject getJsonObjectBody() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("password", password);

        return obj;
    }

    @Override
    protected Void parseResponse(String response) throws RequestParseException, JSONException {
        // Passes the raw reply to UserDataParser.saveUserData together with the pharmacy id,
        // username and session token. The null and false arguments are passed as they stand, and
        // the request itself yields no value.
        UserDataParser.saveUserData(context, response, null, pharmacyId, username, sessionToken, false);
        return null;
    }
}
