/*
 * Asks the server, through an authenticated POST, to send a phone verification code, optionally
 * for a specific patient profile. The reply must report success true, or parsing throws a
 * RequestParseException; a missing success field throws JSONException.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Profile;

import org.json.JSONException;
import org.json.JSONObject;

public class SendPhoneCodeRequest extends AuthenticatedRequest<Void> {

  private Profile patientProfile;

  public SendPhoneCodeRequest (Activity activity, Account account,
                               Profile patientProfile, ResponseListener<Void> responseListener) {

    super(activity, Request.Method.POST,
        Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon()
            .appendPath(activity.getString(R.string.rx_api_version))
            .appendPath("user")
            .appendPath("profile")
            .appendPath("send_verify_phone_code")
            .build()
            .toString(),
        account, responseListener);
    this.patientProfile = patientProfile;
  }

  @Override
  protected JSONObject getJsonObjectBody() throws JSONException {
    // There are three outcomes: no profile gives a null body, and a profile with an empty or null
    // id gives an empty object. Otherwise the object holds patient_profile_id, for example
    // {"patient_profile_id": "<id>"}.
    JSONObject body = null;
    if (this.patientProfile != null) {
      body = new JSONObject();
      String patientProfileId = patientProfile.getProfileId();
      if (!TextUtils.isEmpty(patientProfileId)) {
        body.put("patient_profile_id", patientProfileId);
      }
    }
    return body;
  }

  @Override
  protected Void parseResponse(String response) throws RequestParseException, JSONException {
    JSONObject json = new JSONObject(response);
    boolean success = JsonUtils.getRequiredBoolean(json, "success");
    if (!success) {
      throw new RequestParseException("Send code unsuccessful");
    }
    return null;
  }
}
