/*
 * Base for JSON requests scoped to one pharmacy, keeping its id so the authorization suffix can
 * name it.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.text.TextUtils;

public abstract class PharmacyRequest<T> extends JsonRequest<T> {

    protected String pharmacyId;

    public PharmacyRequest(Context context, int method, String url,
                           String pharmacyId, ResponseListener<T> listener) {
        super(context, method, url, listener);

        this.pharmacyId = pharmacyId;
    }

    /**
     * Null or empty id gives null; otherwise e.g. "PharmacyId=42".
     */
    @Override
    protected String getAuthorizationSuffix() {
        return TextUtils.isEmpty(pharmacyId) ? null : "PharmacyId=" + pharmacyId;
    }
}
