/*
 * Identifies one inbox message by conversation id and message id under schema inbox_message 1-0-0;
 * both setters return this so they can be chained before a build.
 */
package com.teltarel.rxpharmacy.analytics.contexts;

import android.text.TextUtils;

import java.util.HashMap;

public class InboxMessageContext extends AnalyticsContext {
    private String conversationId = null;
    private String messageId = null;

    @Override
    protected String getSchemaName() {
        return "inbox_message";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> eventProperties) {
        // Both keys are always written, even when unset; the getters turn empty or unset ids into
        // null, so "" never reaches the payload.
        eventProperties.put("conversationId", getConversationId());
        eventProperties.put("messageId", getMessageId());

        return eventProperties;
    }

    public String getConversationId() {
        return TextUtils.isEmpty(conversationId) ? null : conversationId;
    }

    public String getMessageId() {
        return TextUtils.isEmpty(messageId) ? null : messageId;
    }

    public InboxMessageContext setConversationId(String conversationId) {
        this.conversationId = conversationId;

        return this;
    }

    public InboxMessageContext setMessageId(String messageId) {
        this.messageId = messageId;

        return this;
    }
}
