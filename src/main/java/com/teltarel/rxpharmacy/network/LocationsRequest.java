/*
 * Fetches pharmacy locations for a postal code with a GET and turns the JSON array reply into a
 * list of search results. Each array entry is parsed on its own. Required fields are read through
 * JsonUtils, so a missing one throws; that entry is then logged and skipped, and the loop moves
 * on. Each kept entry pairs a Pharmacy, whose default location is the entry's identifier, with a
 * PharmacyLocation that carries contact, address and coordinate data.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.RemoteLogger;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacySearchResult;
import com.teltarel.rxpharmacy.model.PharmacyLocation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up pharmacy locations near a postal code and builds one PharmacySearchResult per usable entry.
 */
public class LocationsRequest extends JsonRequest<ArrayList<PharmacySearchResult>> {

  /**
   * The URL is the configured web service base plus the API version and a locations segment, with
   * the postal code added as an encoded query parameter.
   */
  public LocationsRequest(Context context, String postalCode,
                          ResponseListener<ArrayList<PharmacySearchResult>> responseListener) {
    super(context, Request.Method.GET,
        Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
            .appendPath(context.getString(R.string.rx_api_version))
            .appendPath("locations")
            .appendQueryParameter("postalCode", postalCode)
            .build()
            .toString(),
        responseListener);
  }

  @Override
  protected ArrayList<PharmacySearchResult> parseResponse(String response) throws JSONException {
    ArrayList<PharmacySearchResult> pharmacies = new ArrayList<PharmacySearchResult>();
    // Parsing the top level happens outside the per-entry try, so a reply that is not a JSON array
    // throws out of parseResponse instead of yielding an empty list.
    JSONArray arr = new JSONArray(response);
    for (int i = 0; i < arr.length(); i++) {
      // Declared outside the try so the catch block can name the entry. They stay null when the
      // failure comes before they are read, and the log then shows null.
      String name = null;
      String pharmacyId = null;
      String locationId;
      try {
        // A non-object entry also throws JSONException here and is skipped like an entry with a
        // missing field.
        JSONObject json = arr.getJSONObject(i);
        PharmacySearchResult pharmacy2 = new PharmacySearchResult();
        Pharmacy pharmacy = new Pharmacy();
        name = JsonUtils.getRequiredString(json, "name");
        pharmacyId = JsonUtils.getRequiredString(json, "pharmacyId");
        locationId = JsonUtils.getRequiredString(json, "identifier");
        PharmacyLocation pharmacyLocation = new PharmacyLocation(pharmacyId, locationId);
        pharmacy.setPharmacyId(pharmacyId);
        pharmacy.setPharmacyName(JsonUtils.getRequiredString(json, "pharmacy"));
        pharmacy.setDefaultLocationId(locationId);
        pharmacyLocation.setLocationId(locationId);
        pharmacyLocation.setLocationName(name);
        pharmacyLocation.setPhoneNumber(JsonUtils.getRequiredString(json, "phone"));
        pharmacyLocation.setEmail(JsonUtils.getRequiredString(json, "email"));
        pharmacyLocation.setFax(JsonUtils.getRequiredString(json, "fax"));
        pharmacyLocation.setAddressLine1(JsonUtils.getRequiredString(json, "address1"));
        pharmacyLocation.setAddressLine2(JsonUtils.getOptionalString(json, "address2"));
        pharmacyLocation.setCity(JsonUtils.getRequiredString(json, "city"));
        pharmacyLocation.setState(JsonUtils.getRequiredString(json, "state"));
        pharmacyLocation.setZipCode(JsonUtils.getRequiredString(json, "postalCode"));
        pharmacyLocation.setCountry(JsonUtils.getOptionalString(json, "country"));
        // These optional numbers become null when absent or not numeric, so the location is still
        // kept without coordinates or distance.
        Double distance = JsonUtils.getOptionalDouble(json, "distance");
        Double latitude = JsonUtils.getOptionalDouble(json, "latitude");
        Double longitude = JsonUtils.getOptionalDouble(json, "longitude");
        String timeZone = JsonUtils.getOptionalString(json, "timeZone");
        pharmacyLocation.setDistance(distance);
        pharmacyLocation.setLatitude(latitude);
        pharmacyLocation.setLongitude(longitude);
        pharmacyLocation.setTimeZoneId(timeZone);
        // Because of the else-if, an entry missing both coordinates logs only the latitude
        // warning.
        if (latitude == null) {
          RemoteLogger.getInstance().logWarning("LocationsRequest", "Latitude missing for " + name +
              " pharmacyId: " + pharmacyId);
        } else if (longitude == null) {
          RemoteLogger.getInstance().logWarning("LocationsRequest", "Longitude missing for " + name +
              " pharmacyId: " + pharmacyId);
        }
        if (TextUtils.isEmpty(timeZone)) {
          RemoteLogger.getInstance().logWarning("LocationsRequest", "Time zone missing for " + name +
              " pharmacyId: " + pharmacyId);
        }
        pharmacy2.setPharmacyLocation(pharmacyLocation);
        pharmacy2.setPharmacy(pharmacy);
        // Only reached when every required field parsed, so the list never holds partly filled
        // results.
        pharmacies.add(pharmacy2);
      } catch (JSONException e) {
        RemoteLogger.getInstance().logError("LocationsRequest", "Skipped location: " + name +
            " pharmacyId: " + pharmacyId + " msg: " +
            e.getMessage());
      }
    }
    // An empty array, or one where every entry fails, returns an empty list.
    return pharmacies;
  }

  @Override
  protected boolean isPerformanceTracked() {
    return true;
  }
}
