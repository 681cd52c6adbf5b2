/*
 * Records the outcome of the add-phone step as one of two fixed labels, "Log In" or "Sign Up",
 * under schema mobile_registration_add_phone 1-0-1.
 */
package com.teltarel.rxpharmacy.analytics.contexts;

import android.text.TextUtils;

import java.util.HashMap;

public class MobileRegistrationAddPhoneContext extends AnalyticsContext {
    private String addPhoneResult = null;

    @Override
    protected String getSchemaName() {
        return "mobile_registration_add_phone";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-1";
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> eventProperties) {
        eventProperties.put("addPhoneResult", getAddPhoneResult());

        return eventProperties;
    }

    /**
     * Stays null until logIn or signUp is called; whichever of the two runs last decides the
     * label.
     */
    public String getAddPhoneResult() {
        return TextUtils.isEmpty(addPhoneResult) ? null : addPhoneResult;
    }

    public MobileRegistrationAddPhoneContext logIn() {
        addPhoneResult = "Log In";
        return this;
    }

    public MobileRegistrationAddPhoneContext signUp() {
        addPhoneResult = "Sign Up";
        return this;
    }
}
