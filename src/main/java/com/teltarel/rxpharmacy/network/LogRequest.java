/*
 * Sends one log message to the server's log endpoint as a POST, and treats the call as failed
 * unless the reply reports success. The body combines the numeric level turned into a name, the
 * message, fixed build and package labels, and the app name. It also carries the pharmacy id and
 * name held by RemoteLogger when those are set.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.RemoteLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class LogRequest extends JsonRequest<Void> {

  private int logLevel;
  private String message;

  public LogRequest(Context context, int logLevel, String message,
                    ResponseListener<Void> responseListener) {
    super(context, Request.Method.POST,
        Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
            .appendPath(context.getString(R.string.rx_api_version))
            .appendPath("log")
            .build()
            .toString(),
        responseListener);
    this.logLevel = logLevel;
    this.message  = message;
  }

  @Override
  protected JSONObject getJsonObjectBody() throws JSONException {
    JSONObject body = new JSONObject();
    String strLevel;
    // Levels 0..3 map to the server's names; anything else is sent as Debug
    switch (this.logLevel) {
      case 0:
        strLevel = "Info";
        break;
      case 1:
        strLevel = "Warn";
        break;
      case 2:
        strLevel = "Error";
        break;
      case 3:
        strLevel = "Critical";
        break;
      default:
        strLevel = "Debug";
        break;
    }
    body.put("logLevel", strLevel);
    body.put("message", message);
    body.put("buildFlavor", "dynamic");
    body.put("buildType", "release");
    body.put("appName", context.getString(R.string.app_name));
    body.put("appPackageName", "com.teltarel.a1587993880");
    // Read from the RemoteLogger singleton each time the body is built. Each is left out when
    // empty or null, so the server gets no key at all rather than an empty value.
    String pharmacyId = RemoteLogger.getInstance().getPharmacyId();
    String pharmacyName = RemoteLogger.getInstance().getPharmacyName();
    if (!TextUtils.isEmpty(pharmacyId)) {
      body.put("pharmacyId", pharmacyId);
    }
    if (!TextUtils.isEmpty(pharmacyName)) {
      body.put("pharmacyName", pharmacyName);
    }
    return body;
  }

  @Override
  protected Void parseResponse(String response) throws RequestParseException, JSONException {
    JSONObject json = new JSONObject(response);
    // A missing or null success field throws JSONException, while an explicit false raises
    // RequestParseException, so both end parseResponse with an exception.
    boolean success = JsonUtils.getRequiredBoolean(json, "success");
    if (!success) {
      throw new RequestParseException("Logging unsuccessful");
    }
    return null;
  }
}
