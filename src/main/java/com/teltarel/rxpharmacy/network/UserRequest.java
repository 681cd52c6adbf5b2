/*
 * Base for authenticated requests on the user endpoint whose replies are stored through
 * UserDataParser. getUrl builds from buildUrl, which subclasses may extend. getJsonObjectBody
 * sends email and password only when both are set, and addExtraFields lets subclasses add keys.
 * parseResponse saves the reply unless shouldSkipSync returns true, and passes shouldSyncAfter
 * along.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.Account;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UserRequest extends AuthenticatedRequest<Void> {
    /**
     * These stay null with the account constructor, so that path gets no body from this class.
     */
    @Nullable private String email = null;
    @Nullable private String password = null;

    public UserRequest(@NonNull Activity context,
                       int method,
                       @NonNull Account account,
                       @NonNull ResponseListener<Void> listener) {
        // The URL argument is null because getUrl below builds the URL from buildUrl on demand.
        super(context, method, null, account, listener);
    }

    /**
     * Variant without an account: when both email and password are non-empty they are sent as the
     * request body.
     */
    public UserRequest(@NonNull Activity context, int method, @Nullable String pharmacyId, @Nullable String email, @Nullable String password, @NonNull ResponseListenerAdapter<Void> listener) {
        // pharmacyId goes to the base constructor, and parseResponse later passes the base's
        // pharmacyId to saveUserData.
        super(context, method, null, pharmacyId, listener);
        this.email = email;
        this.password = password;
    }

    protected boolean shouldSkipSync() {
        return false;
    }

    protected boolean shouldSyncAfter() {
        return true;
    }

    @Override
    protected JSONObject getJsonObjectBody() throws JSONException {
        // A null or empty value for either field means no body at all, so addExtraFields runs only
        // when both credentials are present.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            return null;
        } else {
            JSONObject params = new JSONObject();
            params.put("emailAddress", email);
            params.put("password", password);
            addExtraFields(params);
            return params;
        }
    }

    /**
     * Called after emailAddress and password are put, so a subclass that writes the same key
     * replaces that value.
     */
    protected void addExtraFields(JSONObject params) throws JSONException {
        // default implementation
    }

    /**
     * Overrides must start from this builder, as ProfileRefreshRequest does when it appends its
     * query parameter.
     */
    @CallSuper
    protected Uri.Builder buildUrl() {
        return Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
            .appendPath(context.getString(R.string.rx_api_version))
            .appendPath("user");
    }

    @Override
    public String getUrl() {
        return buildUrl().build().toString();
    }

    @Override
    protected Void parseResponse(String response) throws RequestParseException, JSONException {
        // When sync is skipped, the reply is ignored and nothing is saved.
        if (shouldSkipSync()) {
            return null;
        }
        // The password is passed as null, so only the email reaches the parser.
        UserDataParser.saveUserData(context, response, account, pharmacyId, email, null, shouldSyncAfter());
        return null;
    }

}
