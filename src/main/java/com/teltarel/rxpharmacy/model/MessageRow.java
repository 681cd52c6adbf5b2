package com.teltarel.rxpharmacy.model;

/**
 * One row of the message list: the message and whether its time is shown above it.
 */
public class MessageRow {

    private ConversationMessage message;
    /**
     * The time is shown unless the caller turns it off.
     */
    private boolean showTime = true;

    public ConversationMessage getMessage() {
        return message;
    }

    public boolean isShowTime() {
        return showTime;
    }

    public void setMessage(ConversationMessage message) {
        this.message = message;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }
}
