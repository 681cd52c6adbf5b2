/*
 * Tags an event with a notification type string under schema notification 1-0-0, set through the
 * chainable setNotificationType.
 */
package com.teltarel.rxpharmacy.analytics.contexts;

import android.text.TextUtils;

import java.util.HashMap;

public class NotificationContext extends AnalyticsContext {
    private String notificationType = null;

    @Override
    protected String getSchemaName() {
        return "notification";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> eventProperties) {
        eventProperties.put("notificationType", getNotificationType());
        return eventProperties;
    }

    /**
     * Turns null or empty into null, so notificationType in the payload is either a non-empty
     * string or null.
     */
    public String getNotificationType() {
        return TextUtils.isEmpty(notificationType) ? null : notificationType;
    }

    public NotificationContext setNotificationType(String notificationType) {
        this.notificationType = notificationType;

        return this;
    }
}
