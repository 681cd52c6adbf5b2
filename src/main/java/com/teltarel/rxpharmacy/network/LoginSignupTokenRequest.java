/*
 * An abstract PharmacyRequest that adds a login/signup token to the authorization suffix built by
 * the parent; subclasses supply the method, path, body and parsing.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.text.TextUtils;

public abstract class LoginSignupTokenRequest<T> extends PharmacyRequest<T> {
    private String loginSignupToken;

    public LoginSignupTokenRequest(Context context, int method, String path, String pharmacyId, String loginSignupToken, ResponseListener<T> listener) {
        super(context, method, path, pharmacyId, listener);
        this.loginSignupToken = loginSignupToken;
    }

    @Override
    protected String getAuthorizationSuffix() {
        String suffix = super.getAuthorizationSuffix();

        // The token is added only when both the parent suffix and the token are non-empty. Suffix
        // "X" with token "t" becomes "X,LoginSignupToken=t", and an empty parent suffix is
        // returned unchanged.
        if (!TextUtils.isEmpty(suffix) && !TextUtils.isEmpty(loginSignupToken)) {
            suffix += ",LoginSignupToken=" + loginSignupToken;
        }

        return suffix;
    }
}
