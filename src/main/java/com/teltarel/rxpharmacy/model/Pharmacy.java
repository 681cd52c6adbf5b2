/*
 * Holds a pharmacy's branding and account state: name, default location, four theme colors, logo
 * URL, terms-of-service acceptance, a force-update flag and the time it was last refreshed. It
 * loads from a Cursor row and writes back through toContentValues, but the force-update flag and
 * last-updated time are only read, never written, and terms acceptance is written only after its
 * setter has run.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.teltarel.rxpharmacy.database.ColumnUtils;

public class Pharmacy {
    private boolean acceptedTermsOfService;
    private boolean forceUpdate;
    private String defaultLocationId;
    private Integer focusColor;
    private String logoUrl;
    private long lastUpdatedMillis;
    private String pharmacyId;
    private String pharmacyName;
    private Integer primaryColor;
    private Integer secondaryColor;
    private Integer titleColor;
    /**
     * Set only by setAcceptedTermsOfService and never cleared here, so one call makes every later
     * toContentValues include the acceptance column.
     */
    private boolean termsDirty = false;

    public Pharmacy() {}

    public Pharmacy(Cursor cursor) {
        this.pharmacyId = ColumnUtils.getString(cursor, "PharmacyId");
        this.pharmacyName = ColumnUtils.getString(cursor, "PharmacyName");
        this.defaultLocationId = ColumnUtils.getString(cursor, "DefaultLocationId");
        this.primaryColor = ColumnUtils.getInteger(cursor, "PrimaryColor");
        this.secondaryColor = ColumnUtils.getInteger(cursor, "SecondaryColor");
        this.focusColor = ColumnUtils.getInteger(cursor, "FocusColor");
        this.titleColor = ColumnUtils.getInteger(cursor, "TitleColor");
        this.logoUrl = ColumnUtils.getString(cursor, "LogoUrl");
        this.acceptedTermsOfService = ColumnUtils.getBoolean(cursor, "AcceptedTermsOfService");
        this.forceUpdate = ColumnUtils.getBoolean(cursor, "ForceUpdate");
        this.lastUpdatedMillis = ColumnUtils.getLong(cursor, "LastUpdatedMillis");
    }

    /**
     * Only the id is set; colors, name, logo and location stay null and are passed as null to the
     * ColumnUtils helpers on save.
     */
    public Pharmacy(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public boolean isAcceptedTermsOfService() {
        return acceptedTermsOfService;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public String getDefaultLocationId() {
        return defaultLocationId;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getPharmacyId() {
        return pharmacyId;
    }

    public String getPharmacyName() {
        return pharmacyName;
    }

    public Integer getPrimaryColor() {
        return primaryColor;
    }

    public Integer getTitleColor() {
        return titleColor;
    }

    /**
     * Compares against the stored refresh time in milliseconds; a Pharmacy built without a Cursor
     * keeps lastUpdatedMillis at 0 and so is always stale, and one refreshed exactly 3600000 ms
     * ago is not yet stale because the test is strictly greater.
     */
    public boolean isStale() {
        // older than one hour
        return System.currentTimeMillis() - lastUpdatedMillis > 3600000L;
    }

    public void setAcceptedTermsOfService(boolean acceptedTermsOfService) {
        this.acceptedTermsOfService = acceptedTermsOfService;
        termsDirty = true;
    }

    public void setDefaultLocationId(String defaultLocationId) {
        this.defaultLocationId = defaultLocationId;
    }

    public void setFocusColor(Integer focusColor) {
        this.focusColor = focusColor;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setPharmacyId(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public void setPharmacyName(String pharmacyName) {
        this.pharmacyName = pharmacyName;
    }

    public void setPrimaryColor(Integer primaryColor) {
        this.primaryColor = primaryColor;
    }

    public void setSecondaryColor(Integer secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public void setTitleColor(Integer titleColor) {
        this.titleColor = titleColor;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("PharmacyId", pharmacyId);
        ColumnUtils.putString(cv, "PharmacyName", pharmacyName);
        ColumnUtils.putInteger(cv, "PrimaryColor", primaryColor);
        ColumnUtils.putInteger(cv, "SecondaryColor", secondaryColor);
        ColumnUtils.putInteger(cv, "FocusColor", focusColor);
        ColumnUtils.putInteger(cv, "TitleColor", titleColor);
        ColumnUtils.putString(cv, "LogoUrl", logoUrl);
        ColumnUtils.putString(cv, "DefaultLocationId", defaultLocationId);

        // Objects loaded from a Cursor or built fresh have termsDirty false, so saving them leaves
        // the stored acceptance value alone instead of overwriting it with the default false.
        if (termsDirty) {
            cv.put("AcceptedTermsOfService", acceptedTermsOfService);
        }

        return cv;
    }
}
