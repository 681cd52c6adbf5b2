/*
 * Logs a user into a pharmacy with a POST to the user session endpoint, passing the pharmacy id
 * and login/signup token to the parent request. Only the password goes in the body. The username
 * and device id are kept for the reply, which UserDataParser.saveUserData stores together with
 * them.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;

import com.teltarel.a1587993880.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends LoginSignupTokenRequest<Void> {

  private String password;
  private String username;
  private String deviceId;

  public LoginRequest(Context context, String pharmacyId, String loginSignupToken,
                      String password, String username, String deviceId,
                      ResponseListener<Void> responseListener) {

    super(context, Request.Method.POST,
        Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
            .appendPath(context.getString(R.string.rx_api_version))
            .appendPath("user")
            .appendPath("session")
            .build()
            .toString(),
        pharmacyId, loginSignupToken,
        responseListener);
    this.password = password;
    this.username = username;
    this.deviceId = deviceId;
  }

  @Override
  protected JSONObject getJsonObjectBody() throws JSONException {
    // The username and deviceId are not sent; they are used only when the reply is saved.
    JSONObject json = new JSONObject();
    json.put("password", password);
    return json;
  }

  @Override
  protected Void parseResponse(String response) throws RequestParseException, JSONException {
    UserDataParser.saveUserData(context, response, null, pharmacyId, username,
        deviceId, false);
    return null;
  }
}
