/*
 * Reports whether an entered email already exists, under schema mobile_registration_add_email
 * 1-0-0.
 */
package com.teltarel.rxpharmacy.analytics.contexts;

import java.util.HashMap;

public class MobileRegistrationAddEmailContext extends AnalyticsContext {
    private Boolean emailExists = null;

    @Override
    protected String getSchemaName() {
        return "mobile_registration_add_email";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> eventProperties) {
        // This is null until setEmailExists is called, and in that case it is sent as null rather
        // than as false.
        eventProperties.put("emailExists", emailExists);

        return eventProperties;
    }

    public MobileRegistrationAddEmailContext setEmailExists(Boolean emailExists) {
        this.emailExists = emailExists;

        return this;
    }
}
