/*
 * Sends the same user request as UserRequest with a parent identifier added to the body, and
 * returns false from shouldSyncAfter.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class ParentLinkedRequest extends UserRequest {

  private String parentIdentifier;

  public ParentLinkedRequest(Activity activity, String pharmacyId, String email, String password,
                             String parentIdentifier, ResponseListenerAdapter<Void> responseListener) {
    super(activity, Request.Method.POST, pharmacyId, email, password, responseListener);
    this.parentIdentifier = parentIdentifier;
  }

  @Override
  protected void addExtraFields(JSONObject body) throws JSONException {
    // Calling super first keeps the base fields. The parent key is added only when non-empty, so a
    // null or empty identifier sends the plain UserRequest body.
    super.addExtraFields(body);
    if (!TextUtils.isEmpty(parentIdentifier)) {
      body.put("parentIdentifier", parentIdentifier);
    }
  }

  @Override
  protected boolean shouldSyncAfter() {
    return false;
  }
}
