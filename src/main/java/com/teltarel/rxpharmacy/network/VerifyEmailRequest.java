/*
 * Sends an email verification token by PATCH to user/email. On a successful response it marks the
 * caller's Account as email-verified, saves it to the local database and refreshes the loaded
 * data. A false success flag raises RequestParseException and leaves the account unchanged.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.net.Uri;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyEmailRequest extends AuthenticatedRequest<Void> {
    // ===========================================================================
    // Fields 
    // ===========================================================================

    private Account user;
    /**
     * Sent as-is in the body. With Android's JSONObject, putting a null value removes the key, so
     * a null token sends {}.
     */
    private String emailToken;

    // ===========================================================================
    // Constructors 
    // ===========================================================================

    public VerifyEmailRequest(Activity startingActivity, Account success, String emailToken, ResponseListener<Void> listener) {
        super(
                startingActivity,
                Method.PATCH,
                Uri.parse(startingActivity.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(startingActivity.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("email")
                        .build().toString(),
                success, listener
        );

        // The Account parameter named success is kept as user, and the same instance is changed on
        // success, so the caller's object also shows verified.
        user = success;
        this.emailToken = emailToken;
    }

    // ===========================================================================
    // Overrides / Abstracts
    // ===========================================================================

    @Override
    protected JSONObject getJsonObjectBody() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("emailToken", emailToken);
        return json;
    }

    @Override
    protected Void parseResponse(String networkResponse) throws RequestParseException, JSONException {
        JSONObject jsonResponse = new JSONObject(networkResponse);

        boolean successful = JsonUtils.getRequiredBoolean(jsonResponse, "success");

        // The flag is set and saved before the refresh, so the refreshed data includes the
        // verified state.
        if (successful) {
            user.setEmailVerified(true);
            AccountDao.saveAccount(RxDatabaseHelper.getInstance(context).getWritableDatabase(), user);
            RxDataLoader.refreshAll(context);
        } else {
            // On failure the account is neither modified nor saved.
            throw new RequestParseException("Verify unsuccessful");
        }

        return null;
    }
}
