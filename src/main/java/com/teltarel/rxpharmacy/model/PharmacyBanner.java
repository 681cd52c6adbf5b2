/*
 * Holds one pharmacy banner: an icon URL and/or HTML text, an optional start and expiration time,
 * and an active flag. It is built from a database row or from its two ids plus setters, and it is
 * written back through toContentValues.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.database.ColumnUtils;

public class PharmacyBanner {

    private String recordId;
    private String pharmacyId;
    private String iconUrl;
    private String displayHtml;
    private Long startMillis;
    private Long expirationMillis;
    /**
     * Defaults to true for banners built from ids; the cursor constructor overwrites it with the
     * stored value.
     */
    private boolean isActive = true;

    public PharmacyBanner(Cursor cursor){
        recordId = ColumnUtils.getString(cursor, "RecordId");
        pharmacyId = ColumnUtils.getString(cursor, "PharmacyId");
        iconUrl = ColumnUtils.getString(cursor, "IconUrl");
        displayHtml = ColumnUtils.getString(cursor, "DisplayHtml");
        startMillis = ColumnUtils.getLong(cursor, "StartMillis");
        expirationMillis = ColumnUtils.getLong(cursor, "ExpirationMillis");
        isActive = ColumnUtils.getBoolean(cursor, "IsActive");
    }
    public PharmacyBanner(String recordId, String pharmacyId){
        this.recordId = recordId;
        this.pharmacyId = pharmacyId;
    }

    public String getDisplayHtml() {
        return displayHtml;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setDisplayHtml(String displayHtml) {
        this.displayHtml = displayHtml;
    }

    public void setExpirationMillis(Long expirationMillis) {
        this.expirationMillis = expirationMillis;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public void setStartMillis(Long startMillis) {
        this.startMillis = startMillis;
    }

    /**
     * Returns null instead of values when both the icon URL and the HTML are null or empty, so
     * callers must handle a null result before inserting.
     */
    public ContentValues toContentValues(){
        if(TextUtils.isEmpty(iconUrl) && TextUtils.isEmpty(displayHtml)){
            return null;
        }
        ContentValues values = new ContentValues();

        // Record and pharmacy ids are put directly, so a null id goes into the values as a null
        // entry rather than being skipped.
        values.put("RecordId", recordId);
        values.put("PharmacyId", pharmacyId);
        ColumnUtils.putNullableString(values, "IconUrl", iconUrl);
        ColumnUtils.putNullableString(values, "DisplayHtml", displayHtml);
        ColumnUtils.putNullableLong(values, "StartMillis", startMillis);
        ColumnUtils.putNullableLong(values, "ExpirationMillis", expirationMillis);
        values.put("IsActive", isActive);

        return values;
    }

}
