/*
 * Sends a UserRequest to its URL with session appended, and returns false from shouldSyncAfter.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.net.Uri;

import com.android.volley.Request;

public class SessionRequest extends UserRequest {

  public SessionRequest(Activity activity, String pharmacyId, String email, String password,
                        ResponseListenerAdapter<Void> responseListener) {
    super(activity, Request.Method.POST, pharmacyId, email, password, responseListener);
  }

  @Override
  protected Uri.Builder buildUrl() {
    // Extends whatever path UserRequest builds, so the session segment always comes last.
    Uri.Builder url = super.buildUrl();
    url.appendPath("session");
    return url;
  }

  @Override
  protected boolean shouldSyncAfter() {
    return false;
  }
}
