/*
 * Lists the app's screens and dialogs, each paired with the readable label that analytics events
 * store. Event constructors and the base class's inbox and registration setters read the label
 * from a constant and copy that string into the event. The text here therefore becomes the
 * reported label for those events. Constants are grouped by feature, ending with the
 * terms-of-service, HIPAA authorization and inbox pages.
 */
package com.teltarel.rxpharmacy.analytics;

/**
 * Classify the page on which the user was
 */
public enum PageName {
    /**
     * Some UserEvent constants pass "My Pharmacy" as a plain label string, so they carry the same
     * label as events built from this constant.
     */
    PAGE_MY_PHARMACY("My Pharmacy"),
    /**
     * This label equals the category string used by the search events, so for those events the
     * category and label hold the same text.
     */
    PAGE_SEARCH("Find a Pharmacy"),
    PAGE_PROMOTIONS("Promotions List"),
    PAGE_BARCODE("Barcode Scanner"),
    PAGE_REFILL_LANDING("Refill Landing"),
    PAGE_REGISTERED_REFILL("Registered Refill"),
    PAGE_GUEST_TAB_PROFILE("Guest Refill Profile Tab"),
    PAGE_GUEST_TAB_MEDICATION("Guest Refill Medication Tab"),
    PAGE_GUEST_TAB_DELIVERY("Guest Refill Delivery Tab"),
    PAGE_GUEST_TAB_REVIEW("Guest Refill Review Tab"),
    PAGE_GUEST_REFILL_RESULTS("Guest Refill Results"),
    PAGE_REGISTERED_REFILL_RESULTS("Registered Refill Results"),
    PAGE_REMINDERS("Reminders"),
    PAGE_EDIT_REMINDER("Edit Reminder"),
    PAGE_ADD_REMINDER("Add Reminder"),
    PAGE_NEWS_FEED("News Feed"),
    PAGE_NEWS_CATEGORIES("News Categories"),
    PAGE_NEWS_ARTICLE("News Article"),
    PAGE_LOCATIONS("Locations"),
    PAGE_COUPONS("Coupons"),
    PAGE_EMAIL_REGISTRATION_SIGN_UP("Email Registration Sign Up"),
    PAGE_EMAIL_REGISTRATION_SIGN_IN("Email Registration Sign In"),
    PAGE_EMAIL_REGISTRATION_PASSWORD_RESET("Email Registration Password Reset"),
    PAGE_EMAIL_REGISTRATION_VERIFY_EMAIL("Email Registration Verify Email"),
    /**
     * Several email-registration, phone-registration and HIPAA events use this as their label, so
     * those events are told apart by category and action rather than by label.
     */
    PAGE_ACCOUNT_DETAILS("Account Details"),
    PAGE_PHONE_REGISTRATION_ENTER_PHONE_NUMBER("Phone Registration Enter Phone Number"),
    PAGE_PHONE_REGISTRATION_ENTER_VERIFICATION_CODE("Phone Registration Enter Verification Code"),
    PAGE_PHONE_REGISTRATION_ADD_EMAIL("Phone Registration Add Email"),
    PAGE_PHONE_REGISTRATION_CREATE_PASSWORD("Phone Registration Create Password"),
    PAGE_PHONE_REGISTRATION_ENTER_PASSWORD("Phone Registration Enter Password"),
    PAGE_PHONE_REGISTRATION_PASSWORD_RESET_CODE("Phone Registration Password Reset Code"),
    PAGE_PHONE_REGISTRATION_UPDATE_PASSWORD("Phone Registration Update Password"),
    PAGE_PROFILES("Profiles"),
    PAGE_EDIT_PROFILE("Edit Profile"),
    PAGE_ADD_PROFILE("Add Profile"),
    PAGE_MEDICATIONS("Medications"),
    PAGE_EDIT_MEDICATIONS("Edit Medication"),
    PAGE_ADD_MEDICATIONS("Add Medication"),
    PAGE_ADDRESSES("Addresses"),
    PAGE_EDIT_ADDRESS("Edit Address"),
    PAGE_ADD_ADDRESS("Add Address"),
    PAGE_SURVEY("Survey"),
    PAGE_SETTINGS("Settings"),
    PAGE_ABOUT("About"),
    PAGE_CREDITS("Credits"),
    PAGE_FAQ("FAQs"),
    PAGE_FAQ_SETUP_ACCOUNT("FAQ Setup Account"),
    PAGE_FAQ_ADD_PROFILES("FAQ Add Profiles"),
    PAGE_FAQ_ADD_MEDICATIONS("FAQ Add Medications"),
    PAGE_FAQ_RESET_PASSWORD("FAQ Reset Password"),
    PAGE_FAQ_DELETE_MEDICATIONS("FAQ Delete Medications"),
    PAGE_FAQ_DELETE_PROFILES("FAQ Delete Profiles"),
    PAGE_ORDER_HISTORY_LIST("Order History List"),
    PAGE_ORDER_HISTORY_DETAILS("Order History Details"),

    // Terms of Service
    PAGE_MY_PHARMACY_TERMS_OF_SERVICE("My Pharmacy Terms of Service"),
    /**
     * Terms-of-service and HIPAA screens get one constant per leading section name, giving the
     * same kind of page distinct labels.
     */
    PAGE_PHONE_REGISTRATION_TERMS_OF_SERVICE("Phone Registration Terms of Service"),
    PAGE_SETTINGS_TERMS_OF_SERVICE("Settings Terms of Service"),

    // HIPAA Authorization
    PAGE_ACCOUNT_DETAILS_HIPAA("Account Details HIPAA Authorization"),
    PAGE_PHONE_REGISTRATION_HIPAA("Phone Registration HIPAA Authorization"),
    PAGE_SETTINGS_HIPAA("Settings HIPAA Authorization"),
    PAGE_ACCOUNT_DETAILS_HIPAA_REJECTED("Account Details HIPAA Rejected"),

    // Inbox Pages
    PAGE_INBOX_PROFILE_LIST("Inbox Profile List"),
    PAGE_CONVERSATION_LIST("Inbox Conversation List"),
    PAGE_INBOX_PROFILE_PHONE_NUMBER("Inbox Profile Phone Number"),
    PAGE_INBOX_PROFILE_PHONE_CODE("Inbox Profile Phone Code"),
    PAGE_MESSAGE_LIST("Inbox Message List"),
    PAGE_CREATE_CONVERSATION("Inbox Create Conversation"),
    PAGE_INBOX_ATTACHMENT_VIEWER("Inbox Attachment Viewer"),
    PAGE_INBOX_ATTACHMENT_SEND_PREVIEW("Inbox Attachment Send Preview");

    /**
     * Public and not final, so it can be reassigned. Events already built keep the string they
     * copied, and only events built later would see a new value.
     */
    public String label;

    /**
     * Enum constructors are implicitly private; each constant supplies its label once, when the
     * enum is initialised.
     */
    PageName(String label) {
        this.label = label;
    }
}
