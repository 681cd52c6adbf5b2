/*
 * Sends the two nullable flags inboxBranchOpen and inboxMessageNotificationOpen under schema
 * mobile_inbox_message_push 1-0-0, each set through its own chainable setter.
 */
package com.teltarel.rxpharmacy.analytics.contexts;

import java.util.HashMap;

public class InboxMessagePushContext extends AnalyticsContext {
    private Boolean inboxBranchOpen = null;
    private Boolean inboxMessageNotificationOpen = null;

    @Override
    protected String getSchemaName() {
        return "mobile_inbox_message_push";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> eventProperties) {
        // Both keys are written every time. A flag whose setter was never called goes in as null
        // rather than false, so the payload can tell unset apart from false.
        eventProperties.put("inboxBranchOpen", inboxBranchOpen);
        eventProperties.put("inboxMessageNotificationOpen", inboxMessageNotificationOpen);

        return eventProperties;
    }

    public InboxMessagePushContext setInboxBranchOpen(Boolean inboxBranchOpen) {
        this.inboxBranchOpen = inboxBranchOpen;

        return this;
    }

    public InboxMessagePushContext setInboxMessageNotificationOpen(Boolean inboxMessageNotificationOpen) {
        this.inboxMessageNotificationOpen = inboxMessageNotificationOpen;

        return this;
    }
}
