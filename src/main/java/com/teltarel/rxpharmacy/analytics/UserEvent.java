/*
 * Defines the analytics events for user clicks, each a shared static instance. Inbox clicks start
 * as empty events and are finished by inbox(), which sets category "Inbox" and takes the label
 * from a PageName. Every other constant passes category, action and label to a constructor, with
 * the label either a page's label or a plain string. The HIPAA and encryption-notice groups hold
 * pairs that share category and action and differ only in label.
 */
package com.teltarel.rxpharmacy.analytics;

/**
 * Analytics events for user actions.
 */

public class UserEvent extends AnalyticsEvent {
    /**
     * This accept event and the decline event on the next line share the label "Inbox Conversation
     * List" and differ only in action.
     */
    public static final UserEvent USER_ACCEPT_MESSAGE_CONSENT = new UserEvent().inbox("user-accept-message-consent-click", PageName.PAGE_CONVERSATION_LIST);
    public static final UserEvent USER_DECLINE_MESSAGE_CONSENT = new UserEvent().inbox("user-decline-message-consent-click", PageName.PAGE_CONVERSATION_LIST);
    public static final UserEvent USER_CREATE_CONVERSATION = new UserEvent().inbox("user-create-conversation-click", PageName.PAGE_CONVERSATION_LIST);
    /**
     * Differs from USER_CREATE_CONVERSATION only in action, which marks the click as coming from
     * the empty state.
     */
    public static final UserEvent USER_CREATE_CONVERSATION_EMPTY_STATE = new UserEvent().inbox("user-create-conversation-empty-state-click", PageName.PAGE_CONVERSATION_LIST);
    public static final UserEvent USER_ADD_PHONE_EMPTY_STATE = new UserEvent().inbox("user-add-phone-empty-state-click", PageName.PAGE_CONVERSATION_LIST);
    public static final UserEvent USER_SEND_CONVERSATION = new UserEvent().inbox("user-send-conversation-click", PageName.PAGE_CREATE_CONVERSATION);
    public static final UserEvent USER_SEND_MESSAGE = new UserEvent().inbox("user-send-message-click", PageName.PAGE_MESSAGE_LIST);
    public static final UserEvent USER_ADD_ATTACHMENT = new UserEvent().inbox("user-add-attachment-click", PageName.PAGE_MESSAGE_LIST);
    public static final UserEvent USER_TAKE_PHOTO = new UserEvent().inbox("user-take-photo-click", PageName.PAGE_MESSAGE_LIST);
    public static final UserEvent USER_CHOOSE_PHOTO = new UserEvent().inbox("user-choose-photo-click", PageName.PAGE_MESSAGE_LIST);
    public static final UserEvent USER_CANCEL_ATTACHMENT = new UserEvent().inbox("user-cancel-attachment-click", PageName.PAGE_MESSAGE_LIST);
    /**
     * Built with the inbox helper, so this event and the soft-update click both get category
     * "Inbox" and label "Inbox Message List".
     */
    public static final UserEvent USER_SURVEY_CTA = new UserEvent().inbox("user-survey-cta-click", PageName.PAGE_MESSAGE_LIST);
    public static final UserEvent USER_SOFT_UPDATE = new UserEvent().inbox("user-soft-update-click", PageName.PAGE_MESSAGE_LIST);
    public static final UserEvent USER_ENTER_PROFILE_PHONE_CODE = new UserEvent().inbox("user-enter-profile-phone-code-click", PageName.PAGE_INBOX_PROFILE_PHONE_CODE);
    public static final UserEvent USER_RESEND_PROFILE_PHONE_CODE = new UserEvent().inbox("user-resend-profile-phone-code-click", PageName.PAGE_INBOX_PROFILE_PHONE_CODE);
    public static final UserEvent USER_ENTER_PROFILE_PHONE = new UserEvent().inbox("user-enter-profile-phone-click", PageName.PAGE_INBOX_PROFILE_PHONE_NUMBER);
    /**
     * Its category and label, both "Notification", match AppEvent.NOTIFICATION_SHOWN, so shown and
     * clicked notifications differ only in action.
     */
    public static final UserEvent USER_NOTIFICATION = new UserEvent("Notification", "user-notification-click", "Notification");
    public static final UserEvent USER_SIGN_OUT = new UserEvent("Registration", "user-sign-out-click", PageName.PAGE_SETTINGS);

    // HIPAA Authorization
    public static final UserEvent USER_ACCEPT_HIPAA = new UserEvent("Registration", "user-accept-hipaa-click", PageName.PAGE_ACCOUNT_DETAILS);
    /**
     * Uses the plain string "Phone Registration" as its label, matching
     * NetworkEvent.PHONE_HIPAA_CONSENT rather than any PageName label.
     */
    public static final UserEvent USER_ACCEPT_PHONE_HIPAA = new UserEvent("Registration", "user-accept-hipaa-click", "Phone Registration");
    public static final UserEvent USER_REJECT_HIPAA = new UserEvent("Registration", "user-reject-hipaa-click", PageName.PAGE_ACCOUNT_DETAILS);
    public static final UserEvent USER_REJECT_PHONE_HIPAA = new UserEvent("Registration", "user-reject-hipaa-click", "Phone Registration");

    // Settings
    public static final UserEvent USER_PRIVACY_POLICY = new UserEvent("Settings","user-privacy-policy-click", PageName.PAGE_SETTINGS);

    // Coupons
    public static final UserEvent USER_COUPONS = new UserEvent("Coupons", "user-coupons-click", "More");

    //News
    public static final UserEvent USER_NEWS_ARTICLE = new UserEvent("News", "user-news-article-click", PageName.PAGE_NEWS_FEED);

    // Pharmacy Liked App
    public static final UserEvent USER_PHARMACY_CANCELLED_LIKED_APP = new UserEvent("My Pharmacy", "user-pharmacy-cancelled-dialog-liked-app-click", "My Pharmacy");
    /**
     * Both pharmacy-dialog events use the plain string "My Pharmacy", which equals
     * PAGE_MY_PHARMACY's label.
     */
    public static final UserEvent USER_PHARMACY_CANCELLED_DISLIKED_APP = new UserEvent("My Pharmacy", "user-pharmacy-cancelled-dialog-disliked-app-click", "My Pharmacy");

    // Encryption Notice
    public static final UserEvent USER_ENCRYPTION_NOTICE_OKAY = new UserEvent("System", "user-encryption-notice-dialog-okay-click", PageName.PAGE_MY_PHARMACY);
    /**
     * Category "System" is passed to the constructor rather than set through setSystem. The label
     * therefore stays the page label ("Reminders" here, "My Pharmacy" above) instead of being
     * forced to "System".
     */
    public static final UserEvent USER_ENCRYPTION_NOTICE_OKAY_FROM_REMINDERS = new UserEvent("System", "user-encryption-notice-dialog-okay-click", PageName.PAGE_REMINDERS);
    public static final UserEvent USER_ENCRYPTION_NOTICE_CANCEL = new UserEvent("System", "user-encryption-notice-dialog-cancel-click", PageName.PAGE_MY_PHARMACY);
    public static final UserEvent USER_ENCRYPTION_NOTICE_CANCEL_FROM_REMINDERS = new UserEvent("System", "user-encryption-notice-dialog-cancel-click", PageName.PAGE_REMINDERS);

    /**
     * Leaves category, action and label null until inbox() or a base setter fills them.
     */
    public UserEvent(){
        super();
    }

    public UserEvent(String category, String action, PageName pageName) {
        super(category, action, pageName);
    }

    public UserEvent(String category, String action, String label) {
        super(category, action, label);
    }

    /**
     * Returns this typed as UserEvent so a chained inbox call can initialise a UserEvent field; it
     * changes the receiver rather than creating a new event.
     */
    public UserEvent inbox(String action, PageName pageName) {
        super.setInbox(action, pageName);
        return this;
    }
}
