/*
 * Records the state the inbox was opened in, under schema mobile_inbox_open 1-0-1. Instead of a
 * free-form setter it offers four chainable methods, each storing one fixed label, so only those
 * labels or null reach the payload.
 */
package com.teltarel.rxpharmacy.analytics.contexts;

import android.text.TextUtils;

import java.util.HashMap;

public class InboxOpenContext extends AnalyticsContext {
    private String inboxUserState = null;

    @Override
    protected String getSchemaName() {
        return "mobile_inbox_open";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-1";
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> eventProperties) {
        eventProperties.put("inboxUserState", getInboxUserState());

        return eventProperties;
    }

    /**
     * Returns null when no state method has been called; the four labels are never empty, so the
     * empty check only matters for the initial null.
     */
    public String getInboxUserState() {
        return TextUtils.isEmpty(inboxUserState) ? null : inboxUserState;
    }

    /**
     * Calling more than one state method keeps only the last label.
     */
    public InboxOpenContext messageConsentNotAccepted() {
        this.inboxUserState = "Message Consent Not Accepted";

        return this;
    }

    public InboxOpenContext noMessagesState() {
        this.inboxUserState = "No Messages State";

        return this;
    }

    public InboxOpenContext profilePhoneNotVerified() {
        this.inboxUserState = "Profile Phone Not Verified";

        return this;
    }

    public InboxOpenContext showMessagesState() {
        this.inboxUserState = "Show Messages State";

        return this;
    }
}
