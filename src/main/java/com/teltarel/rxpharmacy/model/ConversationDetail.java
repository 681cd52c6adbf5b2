package com.teltarel.rxpharmacy.model;

/**
 * One conversation together with the profile it belongs to; either may be null when it is not
 * stored.
 */
public class ConversationDetail {

    /**
     * Both stay null until set; callers must check each one.
     */
    private Conversation conversation;
    private Profile profile;

    public Conversation getConversation() {
        return conversation;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }
}
