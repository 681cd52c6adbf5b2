/*
 * Sends one profile id under schema profile 1-0-0, set with the chainable setProfileId.
 */
package com.teltarel.rxpharmacy.analytics.contexts;

import android.text.TextUtils;

import java.util.HashMap;

public class ProfileContext extends AnalyticsContext {
    private String profileId = null;

    @Override
    protected String getSchemaName() {
        return "profile";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> eventProperties) {
        eventProperties.put("profileId", getProfileId());

        return eventProperties;
    }

    /**
     * Unset or empty ids are sent as null, never as an empty string, so readers of the payload
     * need only test for null.
     */
    public String getProfileId() {
        return TextUtils.isEmpty(profileId) ? null : profileId;
    }

    public ProfileContext setProfileId(String profileId) {
        this.profileId = profileId;

        return this;
    }
}
