/*
 * Reports whether a refill reminder is active, under schema mobile_reminder 1-0-0.
 */
package com.teltarel.rxpharmacy.analytics.contexts;

import java.util.HashMap;

public class ReminderContext extends AnalyticsContext {
    /**
     * Boxed so the payload can hold null when setRefillReminderActive was never called, as well as
     * true or false.
     */
    private Boolean refillReminderActive = null;

    @Override
    protected String getSchemaName() {
        return "mobile_reminder";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> eventProperties) {
        eventProperties.put("refillReminderActive", refillReminderActive);

        return eventProperties;
    }

    public ReminderContext setRefillReminderActive(Boolean refillReminderActive) {
        this.refillReminderActive = refillReminderActive;

        return this;
    }
}
