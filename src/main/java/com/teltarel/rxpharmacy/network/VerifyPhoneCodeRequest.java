/*
 * Confirms a profile's phone number by PUTting a verification code to
 * user/profile/verify_phone_code with the account's credentials. On success it marks the given
 * Profile object as verified, saves it through AccountDao and asks RxDataLoader to refresh all
 * loaders. The caller's Profile instance is changed in place, so any code holding it sees the
 * verified flag without reloading.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Profile;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPhoneCodeRequest extends AuthenticatedRequest<Void> {

    private Profile profile;
    private int verificationCode;

    public VerifyPhoneCodeRequest(Activity activity,
                                  Account account,
                                  Profile profile,
                                  int verificationCode,
                                  JsonRequest.ResponseListener<Void> listener)  {
        super(activity,
                Request.Method.PUT,
                Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(activity.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("profile")
                        .appendPath("verify_phone_code")
                        .build().toString(),
                account,
                listener);
        this.verificationCode =verificationCode;
        this.profile = profile;
    }

    @Override
    protected JSONObject getJsonObjectBody() throws JSONException {
        // With no profile there is nothing to verify, so null is returned instead of a body.
        if (this.profile == null) {
            return null;
        }

        JSONObject obj = new JSONObject();

        String profileId = this.profile.getProfileId();

        // An empty profile id is left out, and the body then carries only the code.
        if (!TextUtils.isEmpty(profileId)) {
            obj.put("patient_profile_id", profileId);
        }
        // The code is an int, so it is sent as a JSON number rather than a string.
        obj.put("verification_code", verificationCode);

        return obj;
    }

    @Override
    protected Void parseResponse(String response)
            throws RequestParseException, JSONException {

        JSONObject obj = new JSONObject(response);
        boolean success = JsonUtils.getRequiredBoolean(obj, "success");

        if (!success) {
            throw new RequestParseException("Verify unsuccessful");
        }

        // The profile is marked only after the success check and is saved before the refresh, so
        // the refreshed loaders read the verified state.
        this.profile.setPhoneVerified(Boolean.TRUE);

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        AccountDao.saveProfile(db, this.profile);

        RxDataLoader.refreshAll(context);

        return null;
    }
}
