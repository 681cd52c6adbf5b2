/*
 * Identifies the pharmacy site under schema site 1-0-0 and supplies a context name, so
 * buildContextEvent tags the payload.
 */
package com.teltarel.rxpharmacy.analytics.contexts;

import android.text.TextUtils;

import java.util.HashMap;

public class SiteContext extends AnalyticsContext {
    private String pharmacyId = null;

    @Override
    protected String getSchemaName() {
        return "site";
    }

    @Override
    public String getContextName() {
        return "com.teltarel.eventcontext.site";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> eventProperties) {
        eventProperties.put("pharmacyId", getPharmacyId());

        return eventProperties;
    }

    /**
     * A null or empty id falls back to "Unknown" instead of null, so pharmacyId is always a
     * non-empty string in the payload.
     */
    private String getPharmacyId() {
        return TextUtils.isEmpty(pharmacyId) ? "Unknown" : pharmacyId;
    }

    public SiteContext setPharmacyId(String pharmacyId) {
        this.pharmacyId = pharmacyId;

        return this;
    }
}
