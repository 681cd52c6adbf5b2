/*
 * Sends one analytics event as a POST to the "event" path under the configured web service URL and
 * API version. The body is a JSON array holding one event object. That object has fixed event
 * fields, client data read from the device installation and Build, and event data copied from the
 * AnalyticsEventData given to the constructor. The reply body is ignored, so the listener only
 * learns whether the call succeeded or failed.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.DeviceInstallation;
import com.teltarel.rxpharmacy.model.AnalyticsEventData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEventRequest extends JsonRequest<Void>
{
    /**
     * May be null. In that case getJsonArrayBody returns null, so JsonRequest sends no body and
     * adds no Content-Type header.
     */
    private AnalyticsEventData eventData;

    public AnalyticsEventRequest(Context context, AnalyticsEventData eventData, ResponseListener<Void> completeListener)
    {
        super(context, Request.Method.POST,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("event")
                        .build().toString(),
                completeListener);

        this.eventData = eventData;
    }

    // builds an array holding a single "didLoadBundle" event
    @Override
    protected JSONArray getJsonArrayBody()
            throws JSONException
    {
        if(this.eventData == null){
            return null;
        }
        JSONArray bodyJson = new JSONArray();

        // event
        final JSONObject eventJson = new JSONObject();

        eventJson.put("eventType", "didLoadBundle");
        eventJson.put("eventVersion", "1.0");

        {
            // client data
            final JSONObject clientDataJson = new JSONObject();

            final String uuid = DeviceInstallation.getInstance().getDeviceId();
            // A missing device id is sent as an empty string rather than left out, so the
            // deviceIdentifier key is always present.
            clientDataJson.put("deviceIdentifier", (uuid == null) ? "" : uuid);
            clientDataJson.put("appVersionString", "4.0.1");
            clientDataJson.put("appBuildString", 20240902);
            clientDataJson.put("hardware", Build.DEVICE);
            clientDataJson.put("model", Build.MODEL);
            clientDataJson.put("name", Build.MANUFACTURER);
            clientDataJson.put("systemName", "Android");
            clientDataJson.put("systemVersion", Build.VERSION.SDK_INT);

            eventJson.put("clientData", clientDataJson);
        }

        {
            // event data
            final JSONObject eventDataJson = new JSONObject();

            final String locationName = eventData.getLocationName();
            // Both a null and an empty name become "", so locationName (and postalCode below) is
            // never JSON null.
            final String trimmedLocationName = (TextUtils.isEmpty(locationName)) ? "" : locationName;

            final String postalCode = eventData.getPostalCode();
            final String trimmedPostalCode = (!TextUtils.isEmpty(postalCode)) ? postalCode : "";

            final String loadType = (eventData.isBranchLoad()) ? "Branch.io" : "postalCode";

            // Seconds since the epoch, cut by integer division: 1,234,567 ms becomes 1,234 s.
            // JsonRequest caches the body after its first build, and getHeaders triggers that
            // build, so this time is fixed then and not on a retry.
            final long eventDateNumber = System.currentTimeMillis()/1000L;

            eventDataJson.put("packageType", "ANDR");
            eventDataJson.put("loadType", loadType);

            eventDataJson.put("locationName", trimmedLocationName);
            eventDataJson.put("pharmacyId", eventData.getPharmacyId());
            eventDataJson.put("postalCode", trimmedPostalCode);

            eventJson.put("eventData", eventDataJson);

            eventJson.put("eventDate", eventDateNumber);
        }

        // insert the events into the array
        bodyJson.put(eventJson);

        return bodyJson;
    }

    @Override
    protected Void parseResponse(String responseString) {

        // we aren't expecting any responses
        return null;
    }
}
