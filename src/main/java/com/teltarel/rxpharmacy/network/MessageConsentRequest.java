/*
 * Records a user's consent to receive messages with an authenticated POST to the inbox consent
 * endpoint for that user id. The body is a JSON array naming the consent type, and the reply must
 * carry success true, or parsing throws.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.net.Uri;

import com.android.volley.Request;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.Account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageConsentRequest extends AuthenticatedRequest<Void> {

  public MessageConsentRequest(Activity activity, Account account,
                               String userId, ResponseListener<Void> responseListener) {
    // The userId goes in as a path segment, which Uri.Builder encodes, rather than in the body.
    super(activity, Request.Method.POST,
        Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon()
            .appendPath(activity.getString(R.string.rx_api_version))
            .appendPath("inbox")
            .appendPath("user")
            .appendPath(userId)
            .appendPath("consent")
            .build()
            .toString(),
        account, responseListener);
  }

  @Override
  protected JSONArray getJsonArrayBody() {
    // The body is an array, not an object, so this overrides getJsonArrayBody; it holds the single
    // entry Message.
    JSONArray arr = new JSONArray();
    arr.put("Message");
    return arr;
  }

  @Override
  protected Void parseResponse(String response) throws RequestParseException, JSONException {
    JSONObject json = new JSONObject(response);
    boolean success = JsonUtils.getRequiredBoolean(json, "success");
    if (!success) {
      throw new RequestParseException("Message consent unsuccessful");
    }
    return null;
  }
}
