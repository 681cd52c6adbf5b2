/*
 * Carries a pharmacy search text under schema find_a_pharmacy 1-0-0; set it with the chainable
 * setSearchText before building.
 */
package com.teltarel.rxpharmacy.analytics.contexts;

import android.text.TextUtils;

import java.util.HashMap;

public class FindPharmacyContext extends AnalyticsContext {
    private String searchText = null;

    @Override
    protected String getSchemaName() {
        return "find_a_pharmacy";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> eventProperties) {
        eventProperties.put("searchText", getSearchText());

        return eventProperties;
    }

    /**
     * Empty and null both come out as null, so the payload never holds an empty searchText.
     */
    public String getSearchText() {
        return TextUtils.isEmpty(searchText) ? null : searchText;
    }

    public FindPharmacyContext setSearchText(String searchText) {
        this.searchText = searchText;

        return this;
    }
}
