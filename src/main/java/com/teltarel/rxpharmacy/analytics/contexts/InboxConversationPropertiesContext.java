/*
 * Reports whether patient-initiated conversations are enabled, under schema
 * mobile_inbox_conversation_properties 1-0-0.
 */
package com.teltarel.rxpharmacy.analytics.contexts;

import java.util.HashMap;

public class InboxConversationPropertiesContext extends AnalyticsContext {
    /**
     * Boxed so it has three states. Null is the default when the setter is never called, and it is
     * put into the payload as is, alongside true and false.
     */
    private Boolean patientInitiatedConversationsEnabled = null;

    @Override
    protected String getSchemaName() {
        return "mobile_inbox_conversation_properties";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> eventProperties) {
        eventProperties.put("patientInitiatedConversationsEnabled", patientInitiatedConversationsEnabled);

        return eventProperties;
    }

    public InboxConversationPropertiesContext setPatientInitiatedConversationsEnabled(Boolean patientInitiatedConversationsEnabled) {
        this.patientInitiatedConversationsEnabled = patientInitiatedConversationsEnabled;

        return this;
    }
}
