/*
 * Reports the registration mode under schema mobile_registration_properties 1-0-1. Through
 * getContextName it also tags the payload when the payload is built with buildContextEvent.
 */
package com.teltarel.rxpharmacy.analytics.contexts;

import com.teltarel.rxpharmacy.settings2.AppSettings;

import java.util.HashMap;

public class RegistrationPropertiesContext extends AnalyticsContext {
    private boolean registrationRequested = false;

    @Override
    protected String getSchemaName() {
        return "mobile_registration_properties";
    }

    @Override
    public String getContextName() {
        return "com.teltarel.eventcontext.mobile_registration_properties";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-1";
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> eventProperties) {
        // The mode is chosen at build time, not when setRegistrationRequested runs. If
        // registration was requested, AppSettings' isFeatureEnabled picks "Phone Registration" or
        // "Email Registration"; otherwise the value is null.
        eventProperties.put("registrationMode", (registrationRequested) ? ((AppSettings.getInstance().isFeatureEnabled()) ? "Phone Registration" : "Email Registration") : null);

        return eventProperties;
    }

    public RegistrationPropertiesContext setRegistrationRequested() {
        this.registrationRequested = true;

        return this;
    }
}
