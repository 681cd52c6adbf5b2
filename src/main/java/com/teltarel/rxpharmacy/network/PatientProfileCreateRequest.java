/*
 * Creates a patient profile with a POST through PatientProfileRequest, passing the token along,
 * and writes the identifier the server returns back onto the Profile object that was sent.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.Request;

import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Profile;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientProfileCreateRequest extends PatientProfileRequest {

    public PatientProfileCreateRequest(Activity activity, Account account, Profile profile,
                                  String token,
                                  ResponseListener<String> listener) {
        super(activity, Request.Method.POST, account, profile, token, listener);
    }

    /**
     * Malformed JSON throws JSONException from the JSONObject constructor, and an empty or absent
     * patientProfileIdentifier throws RequestParseException, so setProfileId runs only with a
     * non-empty id.
     */
    @Override
    protected void validateResponse(String response) throws RequestParseException, JSONException {
        JSONObject obj = new JSONObject(response);
        String id = JsonUtils.getRequiredString(obj, "patientProfileIdentifier");
        if (TextUtils.isEmpty(id)) {
            throw new RequestParseException("Unable to parse profile id");
        }

        profile.setProfileId(id);
    }
}
