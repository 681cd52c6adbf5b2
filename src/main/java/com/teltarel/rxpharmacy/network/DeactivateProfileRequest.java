/*
 * Sends an authenticated PUT that deactivates one patient profile on the server, with the
 * profile's identifier in a JSON body, and once a response is parsed it deletes that profile
 * locally and refreshes the loaded data. The identifier is captured once in the constructor, and
 * both the body builder and the response handler read that one field.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Profile;

import org.json.JSONException;
import org.json.JSONObject;

public class DeactivateProfileRequest extends AuthenticatedRequest<Void> {
    // ===========================================================================
    // Fields 
    // ===========================================================================

    private final String patientProfileId;

    // ===========================================================================
    // Constructors 
    // ===========================================================================

    public DeactivateProfileRequest(Activity startingActivity, Account account, Profile profile, ResponseListener<Void> listener) {
        // The endpoint is built from two string resources, the base web service URL and the API
        // version, followed by the fixed segments user/profile/deactivate. The profile appears
        // only in the body, not in the path.
        super(
                startingActivity,
                Method.PUT,
                Uri.parse(startingActivity.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(startingActivity.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("profile")
                        .appendPath("deactivate")
                        .build().toString(),
                account,
                listener);

        // Java allows no use of this before the super call, so the id is stored here. A null
        // profile throws a NullPointerException at this point.
        patientProfileId = profile.getProfileId();
    }

    // ===========================================================================
    // Overrides / Abstracts 
    // ===========================================================================

    @Override
    protected JSONObject getJsonObjectBody() throws JSONException {
        // A null or empty id yields no body at all, rather than a body carrying an empty
        // identifier.
        if (TextUtils.isEmpty(patientProfileId)) {
            return null;
        }

        JSONObject json = new JSONObject();
        json.put("patientProfileIdentifier", patientProfileId);

        return json;
    }

    @Override
    protected Void parseResponse(String networkResponse) {
        // The response text is never read, so any response that reaches parsing counts as success.
        // The local profile row keyed by the same id is deleted before RxDataLoader.refreshAll
        // runs, so the refresh already sees the removal.
        AccountDao.deleteProfile(RxDatabaseHelper.getInstance(context).getReadableDatabase(), patientProfileId);
        RxDataLoader.refreshAll(context);
        return null;
    }

}
