/*
 * Sends an edited patient profile with a PUT through PatientProfileRequest, passing null as the
 * fifth constructor argument, and adds the profile's identifier to the request body.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.Request;

import androidx.annotation.NonNull;

import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Profile;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientProfileUpdateRequest extends PatientProfileRequest {

    public PatientProfileUpdateRequest(@NonNull Activity context, @NonNull Account account,
                                       @NonNull Profile profile, @NonNull ResponseListener<String> listener) {
        super(context, Request.Method.PUT, account, profile, null, listener);
    }

    @Override
    protected void addExtraFields(JSONObject params) throws JSONException {
        final String profileId = profile.getProfileId();
        // The identifier is added only when it is non-empty, so a profile without one is sent
        // without patientProfileIdentifier.
        if (!TextUtils.isEmpty(profileId)) {
            params.put("patientProfileIdentifier", profileId);
        }
    }
}
