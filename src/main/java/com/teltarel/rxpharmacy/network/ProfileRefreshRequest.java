/*
 * Refreshes the user's data with a GET on the user endpoint that carries a refresh_profiles query
 * flag.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.net.Uri;

import com.android.volley.Request;

import com.teltarel.rxpharmacy.model.Account;

/**
 * Synchronizes latest profile data with server.
 */
public class ProfileRefreshRequest extends UserRequest {

    /**
     * Set only by forceRefresh(). When true, UserRequest.parseResponse returns without saving the
     * reply. It is separate from the constructor's forceRefresh argument, which only chooses the
     * query value.
     */
    private boolean refreshProfiles = false;
    private String refreshParam;

    public ProfileRefreshRequest(Activity context, Account account, ResponseListener<Void> listener) {
        this(context, account, listener, true);
    }

    public ProfileRefreshRequest(Activity context, Account account, ResponseListener<Void> listener, boolean forceRefresh) {
        super(context, Request.Method.GET, account, listener);
        // A forceRefresh of true sends refresh_profiles=1 and false sends 0. The shorter
        // constructor passes true.
        this.refreshParam = forceRefresh ? "1" : "0";
    }

    @Override
    protected Uri.Builder buildUrl() {
        final Uri.Builder builder = super.buildUrl();
        builder.appendQueryParameter("refresh_profiles", refreshParam);
        return builder;
    }

    @Override
    protected boolean shouldSkipSync() {
        return refreshProfiles;
    }

    public void forceRefresh() {
        this.refreshProfiles = true;
    }
}
