/*
 * Posts a profile's acceptance of a HIPAA consent and, once the server confirms it, clears the
 * consent prompt locally. The constructor builds the endpoint from string resources.
 * getJsonObjectBody sends the consent id with accept set to true. parseResponse checks the boolean
 * result, then saves the profile and refreshes the data loaders.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.net.Uri;

import com.android.volley.Request;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class HipaaConsentRequest extends AuthenticatedRequest<Void> {

    private String consentIdentifier;
    private Account profile;

    public HipaaConsentRequest(Activity context, Account profile, String consentId, ResponseListener<Void> listener) {
        // The URL is the configured web service base, then the API version, then
        // user/consent/hipaa.
        super(context, Request.Method.POST, Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(context.getString(R.string.rx_api_version))
                .appendPath("user")
                .appendPath("consent")
                .appendPath("hipaa")
                .build().toString(), profile, listener);
        this.profile = profile;
        // Stored for getJsonObjectBody, which reads it when the body is built.
        consentIdentifier = consentId;
    }

    @Override
    protected JSONObject getJsonObjectBody() throws JSONException {
        final JSONObject params = new JSONObject();
        params.put("userConsentIdentifier", consentIdentifier);
        params.put("accept", true);
        return params;
    }

    @Override
    protected Void parseResponse(String response) throws RequestParseException, JSONException {
        final JSONObject result = new JSONObject(response);
        final boolean confirmation = JsonUtils.getRequiredBoolean(result, "result");
        // A false result becomes a parse error, so the stored profile is left untouched and keeps
        // its consent prompt.
        if (!confirmation) {
            throw new RequestParseException("Accept Hippa unsuccessful");
        } else {
            profile.setPromptHipaaConsent(Boolean.FALSE);
            // The profile is saved before refreshAll, so the reloaded data already carries the
            // cleared prompt flag.
            AccountDao.save(RxDatabaseHelper.getInstance(context).getWritableDatabase(), profile);
            RxDataLoader.refreshAll(context);
        }
        return null;
    }
}
