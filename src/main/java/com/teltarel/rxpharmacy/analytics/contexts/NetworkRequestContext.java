/*
 * Reports whether a network request succeeded, under schema network_request 1-0-0.
 */
package com.teltarel.rxpharmacy.analytics.contexts;

import java.util.HashMap;

public class NetworkRequestContext extends AnalyticsContext {
    /**
     * Only markFailed and markSucceeded set this. With neither called, the payload carries success
     * as null, and when both are called the last call wins.
     */
    private Boolean success = null;

    @Override
    protected String getSchemaName() {
        return "network_request";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> eventProperties) {
        eventProperties.put("success", success);

        return eventProperties;
    }

    public NetworkRequestContext markFailed() {
        success = false;
        return this;
    }

    public NetworkRequestContext markSucceeded() {
        success = true;
        return this;
    }
}
