/*
 * Carries a location's payload profile id, location id and web URL, filled from the current row of
 * a database cursor or field by field through setters.
 */
package com.teltarel.rxpharmacy.model;

import android.database.Cursor;

import com.teltarel.rxpharmacy.database.ColumnUtils;

public class LocationProfile {

    public LocationProfile() {}

    /**
     * Copies each column by name through ColumnUtils, so the cursor must already be positioned on
     * the row to load.
     */
    public LocationProfile(final Cursor cursor)
    {
        payloadProfileId = ColumnUtils.getString(cursor, "PayloadProfileId");
        locationId = ColumnUtils.getString(cursor, "LocationId");
        webUrl = ColumnUtils.getString(cursor, "WebUrl");
        ColumnUtils.getLong(cursor, "UpdatedDateMillis");
    }

    public String getLocationId()
    {
        return locationId;
    }

    public String getPayloadProfileId()
    {
        return payloadProfileId;
    }

    public String getWebUrl()
    {
        return webUrl;
    }

    public void setLocationId(String locationId)
    {
        this.locationId = locationId;
    }

    public void setPayloadProfileId(String payloadProfileId)
    {
        this.payloadProfileId = payloadProfileId;
    }

    public void setUpdatedDateMillis(long updatedDateMillis)
    {

    }

    public void setWebUrl(String webUrl)
    {
        this.webUrl = webUrl;
    }

    private String locationId;
    private String payloadProfileId;
    private String webUrl;
}
