package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.net.Uri;

/**
 * UserRequest variant whose URL ends in a "session" segment.
 */
public class SessionRequest extends UserRequest {

  public SessionRequest(Activity activity, String date, String host, String signature,
                        ResponseListenerAdapter<Void> responseListener) {
    super(activity, 1, date, host, signature, responseListener);
  }

  @Override
  protected Uri.Builder buildUrl() {
    Uri.Builder url = super.buildUrl();
    url.appendPath("session");
    return url;
  }

  @Override
  protected boolean shouldSyncAfter() {
    // No sync follows this request.
    return false;
  }
}
