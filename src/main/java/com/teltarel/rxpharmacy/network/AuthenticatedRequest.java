package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.db.asynctask.SignOutHelper;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;

/**
 * Base for requests that may carry a user account; when an account is set, its user token is
 * appended to the authorization header and a 401 on such a request triggers the login-expired
 * dialog.
 */
public abstract class AuthenticatedRequest<T> extends PharmacyRequest<T> {
    protected Account account;

    /**
     * Constructor for requests sent without a user account.
     * @param activity Context passed from the activity
     * @param method The request method
     * @param url The request url
     * @param pharmacyId The pharmacy id
     * @param listener Receives the result of the request
     */
    public AuthenticatedRequest(Activity activity, int method, String url, String pharmacyId,
                                JsonRequest.ResponseListener<T> listener) {
        // No account here, so getAuthorizationSuffix returns the parent suffix unchanged and 401
        // errors pass straight to the listener.
        super(activity, method, url, pharmacyId, listener);
        account = null;
    }

    /**
     * Constructor for requests that will need the user token.
     * @param context Context passed from the activity or service
     * @param method The request method
     * @param url The request url
     * @param account A pharmacy account for the user
     * @param listener Receives the result of the request
     */
    public AuthenticatedRequest(final Context context, int method, String url,
                                final Account account, final JsonRequest.ResponseListener<T> listener) {
        // account is dereferenced here before the wrapper listener exists, so a null account
        // throws in this constructor; the later null checks never see null from this path.
        super(context, method, url, account.getPharmacyId(),
                new JsonRequest.ResponseListener<T>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The listener wraps the caller's listener so every error is inspected
                        // before the caller sees it.
                        String userToken = account == null ? null : account.getUserToken();

                        NetworkResponse networkResponse = error.networkResponse;
                        boolean hasUserToken = !TextUtils.isEmpty(userToken);
                        boolean isUnauthorized =
                                networkResponse != null && networkResponse.statusCode == 401;

                        // Only a 401 on a request that actually sent a user token means the
                        // session expired; a 401 without a token is passed through as is.
                        if (hasUserToken && isUnauthorized) {
                            showLoginExpiredDialog(context);
                            // The error is replaced after the dialog is shown, so the caller
                            // receives a ParseFailureError built from the same network response
                            // instead of the original error.
                            error = new ParseFailureError(networkResponse);
                        }

                        listener.onErrorResponse(error);
                    }

                    @Override
                    public void onResponse(T response) {
                        listener.onResponse(response);
                    }
                });
        this.account = account;
    }

    /**
     * A plain Context, such as a service, cannot host a dialog, so the dialog is shown only for an
     * Activity that is not finishing.
     */
    private static void showLoginExpiredDialog(Context context) {
        if(!(context instanceof Activity)) {
            return;
        }
        final Activity activity = (Activity) context;
        if(activity.isFinishing()) {
            // Activity is no longer alive, no point trying to show the dialog.
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.login_expired_dialog_title);
        builder.setMessage(R.string.login_expired_dialog_message);
        builder.setPositiveButton(R.string.sign_in,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Signing in first signs the user out, and only after sign-out completes
                        // is the registration screen opened.
                        new SignOutHelper(activity, new SignOutHelper.Listener() {
                            @Override
                            public void onSignOut() {
                                RegistrationActivity.start(activity);
                            }
                        }).signOut();
                    }
                });
        Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    @Override
    protected String getAuthorizationSuffix() {
        String headerString = super.getAuthorizationSuffix();
        String userToken = account == null ? null : account.getUserToken();

        if (TextUtils.isEmpty(headerString) || TextUtils.isEmpty(userToken)) {
            return headerString;
        }

        StringBuilder builder = new StringBuilder(headerString);
        builder.append(",");
        builder.append("UserToken");
        builder.append("=");
        builder.append(userToken);

        return builder.toString();
    }
}
