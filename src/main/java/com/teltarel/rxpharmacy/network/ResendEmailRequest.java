/*
 * Posts to the user/email endpoint without overriding the body, and fails unless the response's
 * success flag is true. No local data is changed.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.net.Uri;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class ResendEmailRequest extends AuthenticatedRequest<Void> {
    // ===========================================================================
    // Constructors 
    // ===========================================================================

    public ResendEmailRequest(Activity activity, Account account, ResponseListener<Void> listener) {
        // The path is base/version/user/email, the same path that VerifyEmailRequest sends its
        // PATCH to.
        super(
                activity,
                Method.POST,
                Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(activity.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("email")
                        .build()
                        .toString(),
                account,
                listener);
    }

    // ===========================================================================
    // Overrides 
    // ===========================================================================

    @Override
    protected Void parseResponse(String networkResponse) throws RequestParseException, JSONException {
        // A response that is not JSON throws JSONException. A false or missing success flag
        // becomes RequestParseException.
        JSONObject jsonResponse = new JSONObject(networkResponse);
        boolean successful = JsonUtils.getRequiredBoolean(jsonResponse, "success");

        if (!successful) {
            throw new RequestParseException("Resend unsuccessful");
        }

        return null;
    }
}
