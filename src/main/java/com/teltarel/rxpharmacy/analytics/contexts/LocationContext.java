/*
 * Sends a location id under schema location 1-0-0, set through the chainable setLocationId.
 */
package com.teltarel.rxpharmacy.analytics.contexts;

import android.text.TextUtils;

import java.util.HashMap;

public class LocationContext extends AnalyticsContext {
    private String locationId = null;

    @Override
    protected String getSchemaName() {
        return "location";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> eventProperties) {
        eventProperties.put("locationId", getLocationId());

        return eventProperties;
    }

    /**
     * Maps null and "" alike to null, so an unknown id is always sent as null and never as an
     * empty string.
     */
    public String getLocationId() {
        return TextUtils.isEmpty(locationId) ? null : locationId;
    }

    public LocationContext setLocationId(String locationId) {
        this.locationId = locationId;

        return this;
    }
}
