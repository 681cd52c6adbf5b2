/*
 * Reports whether an added profile was seeded, under schema mobile_add_profile 1-0-0.
 */
package com.teltarel.rxpharmacy.analytics.contexts;

import java.util.HashMap;

public class MobileAddProfileContext extends AnalyticsContext {
    private Boolean seededProfile = null;

    @Override
    protected String getSchemaName() {
        return "mobile_add_profile";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> eventProperties) {
        // The payload key is isSeededProfile although the field is seededProfile; an unset value
        // is sent as null.
        eventProperties.put("isSeededProfile", seededProfile);

        return eventProperties;
    }

    public MobileAddProfileContext setSeededProfile(Boolean seededProfile) {
        this.seededProfile = seededProfile;

        return this;
    }
}
