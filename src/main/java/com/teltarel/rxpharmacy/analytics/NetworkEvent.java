/*
 * Declares the analytics events logged around network requests, grouped by feature, each a static
 * instance with a category, action and label. Inbox, email-registration and phone-registration
 * constants start empty and are completed by a chained helper. That helper calls the matching base
 * setter, which fixes the category and copies the page's label. Other constants pass all three
 * values to a constructor, with the label taken from PageName or given as a plain string. Several
 * constants share a category and action and differ only in label, so the label tells the
 * requesting screen apart.
 */
package com.teltarel.rxpharmacy.analytics;

/**
 * Analytics events for network requests.
 * Treat them as immutable.
 */

public class NetworkEvent extends AnalyticsEvent {
    // Inbox
    public static final NetworkEvent CREATE_CONVERSATION = new NetworkEvent().inbox("network-create-conversation", PageName.PAGE_CREATE_CONVERSATION);
    public static final NetworkEvent CREATE_MESSAGE = new NetworkEvent().inbox("network-create-message", PageName.PAGE_MESSAGE_LIST);
    public static final NetworkEvent SEND_ATTACHMENT = new NetworkEvent().inbox("network-send-attachment", PageName.PAGE_MESSAGE_LIST);
    public static final NetworkEvent SEND_PROFILE_PHONE_CODE = new NetworkEvent().inbox("network-send-profile-phone-code", PageName.PAGE_INBOX_PROFILE_PHONE_NUMBER);
    public static final NetworkEvent VERIFY_PROFILE_PHONE_CODE = new NetworkEvent().inbox("network-verify-profile-phone-code", PageName.PAGE_INBOX_PROFILE_PHONE_CODE);
    public static final NetworkEvent MESSAGE_CONSENT = new NetworkEvent().inbox("network-message-consent", PageName.PAGE_CONVERSATION_LIST);

    // Find Pharmacy
    public static final NetworkEvent SEARCH_LOCATIONS = new NetworkEvent("Find a Pharmacy", "network-search-locations", PageName.PAGE_SEARCH);

    // Email Registration
    public static final NetworkEvent EMAIL_REGISTRATION_SIGN_IN = new NetworkEvent().emailRegistration("network-email-registration-sign-in", PageName.PAGE_EMAIL_REGISTRATION_SIGN_IN);
    public static final NetworkEvent EMAIL_REGISTRATION_SIGN_UP = new NetworkEvent().emailRegistration("network-email-registration-sign-up", PageName.PAGE_EMAIL_REGISTRATION_SIGN_UP);
    public static final NetworkEvent EMAIL_REGISTRATION_FORGOT_PASSWORD = new NetworkEvent().emailRegistration("network-email-registration-forgot-password", PageName.PAGE_EMAIL_REGISTRATION_PASSWORD_RESET);
    /**
     * This event and the resend event on the next line share the "Account Details" label and
     * differ only in action.
     */
    public static final NetworkEvent EMAIL_REGISTRATION_EMAIL_VERIFY = new NetworkEvent().emailRegistration("network-email-registration-email-verify", PageName.PAGE_ACCOUNT_DETAILS);
    public static final NetworkEvent EMAIL_REGISTRATION_RESEND_EMAIL_VERIFY = new NetworkEvent().emailRegistration("network-email-registration-resend-email-verify", PageName.PAGE_ACCOUNT_DETAILS);
    /**
     * Category "Registration" is passed directly, so it differs from the "Email Registration"
     * category set by the email-registration helper; the label is "Account Details".
     */
    public static final NetworkEvent HIPAA_CONSENT = new NetworkEvent("Registration", "network-hipaa-consent", PageName.PAGE_ACCOUNT_DETAILS);
    /**
     * Has the same category and action as HIPAA_CONSENT but uses the plain string label "Phone
     * Registration". That string is not one of PageName's labels; the phone HIPAA page label is
     * "Phone Registration HIPAA Authorization".
     */
    public static final NetworkEvent PHONE_HIPAA_CONSENT = new NetworkEvent("Registration", "network-hipaa-consent", "Phone Registration");


    // Phone Registration
    public static final NetworkEvent PHONE_REGISTRATION_ADD_PHONE_NUMBER = new NetworkEvent().phoneRegistration("network-phone-registration-add-phone-number", PageName.PAGE_PHONE_REGISTRATION_ENTER_PHONE_NUMBER);
    public static final NetworkEvent PHONE_REGISTRATION_RESEND_PHONE_VERIFY = new NetworkEvent().phoneRegistration("network-phone-registration-resend-phone-verify", PageName.PAGE_PHONE_REGISTRATION_ENTER_VERIFICATION_CODE);
    public static final NetworkEvent PHONE_REGISTRATION_ENTER_PHONE_VERIFY = new NetworkEvent().phoneRegistration("network-phone-registration-enter-phone-verify", PageName.PAGE_PHONE_REGISTRATION_ENTER_VERIFICATION_CODE);
    /**
     * Has the same category ("Phone Registration") and action as the constant above; only the
     * label switches, from "Phone Registration Enter Verification Code" to "Account Details".
     */
    public static final NetworkEvent PHONE_REGISTRATION_ENTER_PHONE_VERIFY_ACCOUNT_DETAILS = new NetworkEvent().phoneRegistration("network-phone-registration-enter-phone-verify", PageName.PAGE_ACCOUNT_DETAILS);
    public static final NetworkEvent PHONE_REGISTRATION_ADD_EMAIL = new NetworkEvent().phoneRegistration("network-phone-registration-add-email", PageName.PAGE_PHONE_REGISTRATION_ADD_EMAIL);
    public static final NetworkEvent PHONE_REGISTRATION_ENTER_PASSWORD_RESET_CODE = new NetworkEvent().phoneRegistration("network-phone-registration-enter-password-reset-code", PageName.PAGE_PHONE_REGISTRATION_PASSWORD_RESET_CODE);
    public static final NetworkEvent PHONE_REGISTRATION_CREATE_PASSWORD = new NetworkEvent().phoneRegistration("network-phone-registration-create-password", PageName.PAGE_PHONE_REGISTRATION_CREATE_PASSWORD);
    public static final NetworkEvent PHONE_REGISTRATION_ENTER_PASSWORD = new NetworkEvent().phoneRegistration("network-phone-registration-enter-password", PageName.PAGE_PHONE_REGISTRATION_ENTER_PASSWORD);
    public static final NetworkEvent PHONE_REGISTRATION_UPDATE_PASSWORD = new NetworkEvent().phoneRegistration("network-phone-registration-update-password", PageName.PAGE_PHONE_REGISTRATION_UPDATE_PASSWORD);
    /**
     * Shares its label, "Phone Registration Enter Password", with
     * PHONE_REGISTRATION_ENTER_PASSWORD and differs from it only in action.
     */
    public static final NetworkEvent PHONE_REGISTRATION_FORGOT_PASSWORD = new NetworkEvent().phoneRegistration("network-phone-registration-forgot-password", PageName.PAGE_PHONE_REGISTRATION_ENTER_PASSWORD);
    public static final NetworkEvent PHONE_REGISTRATION_RESEND_PASSWORD_RESET_CODE = new NetworkEvent().phoneRegistration("network-phone-registration-resend-password-reset-code", PageName.PAGE_PHONE_REGISTRATION_PASSWORD_RESET_CODE);

    // Refill
    public static final NetworkEvent REFILL = new NetworkEvent("Refill", "network-refill", PageName.PAGE_REGISTERED_REFILL);
    /**
     * All four refill events use category "Refill" and action "network-refill"; only the label
     * separates the registered, registered-results, guest and guest-results requests.
     */
    public static final NetworkEvent REFILL_RESULTS = new NetworkEvent("Refill", "network-refill", PageName.PAGE_REGISTERED_REFILL_RESULTS);
    /**
     * "Guest Refill" is a plain string; PageName has guest refill tab and results labels, but none
     * equal to this text.
     */
    public static final NetworkEvent GUEST_REFILL = new NetworkEvent("Refill", "network-refill", "Guest Refill");
    public static final NetworkEvent GUEST_REFILL_RESULTS = new NetworkEvent("Refill", "network-refill", PageName.PAGE_GUEST_REFILL_RESULTS);

    // Profile
    public static final NetworkEvent ADD_PROFILE = new NetworkEvent("Profile", "network-add-profile", PageName.PAGE_ADD_PROFILE);
    public static final NetworkEvent EDIT_PROFILE = new NetworkEvent("Profile", "network-edit-profile", PageName.PAGE_EDIT_PROFILE);
    /**
     * Reuses the edit-profile category and action with the inbox phone-number page label, "Inbox
     * Profile Phone Number".
     */
    public static final NetworkEvent EDIT_PROFILE_PHONE_NUMBER = new NetworkEvent("Profile", "network-edit-profile", PageName.PAGE_INBOX_PROFILE_PHONE_NUMBER);
    public static final NetworkEvent REMOVE_PROFILE = new NetworkEvent("Profile", "network-remove-profile", PageName.PAGE_EDIT_PROFILE);

    // Address
    public static final NetworkEvent ADD_ADDRESS = new NetworkEvent("Address", "network-add-address", PageName.PAGE_ADD_ADDRESS);
    public static final NetworkEvent EDIT_ADDRESS = new NetworkEvent("Address", "network-edit-address", PageName.PAGE_EDIT_ADDRESS);

    // Medications
    public static final NetworkEvent ADD_MEDICATION = new NetworkEvent("Medication", "network-add-medication", PageName.PAGE_ADD_MEDICATIONS);
    public static final NetworkEvent EDIT_MEDICATION = new NetworkEvent("Medication", "network-edit-medication", PageName.PAGE_EDIT_MEDICATIONS);
    public static final NetworkEvent REMOVE_MEDICATION = new NetworkEvent("Medication", "network-remove-medication", PageName.PAGE_EDIT_MEDICATIONS);

    /**
     * Public, so empty NetworkEvents can be created anywhere; their category, action and label
     * stay null until a helper or a base setter fills them.
     */
    public NetworkEvent() {
    }

    public NetworkEvent(String category, String action, PageName pageName) {
        super(category, action, pageName);
    }

    public NetworkEvent(String category, String action, String label) {
        super(category, action, label);
    }

    /**
     * Each wrapper returns this as NetworkEvent so a chained call can initialise a NetworkEvent
     * field; the base setters return AnalyticsEvent and would need a cast.
     */
    public NetworkEvent emailRegistration(String action, PageName pageName) {
        super.setEmailRegistration(action, pageName);
        return this;
    }

    public NetworkEvent inbox(String action, PageName pageName) {
        super.setInbox(action, pageName);
        return this;
    }

    /**
     * For example, PHONE_REGISTRATION_ADD_EMAIL ends as category "Phone Registration", action
     * "network-phone-registration-add-email" and label "Phone Registration Add Email".
     */
    public NetworkEvent phoneRegistration(String action, PageName pageName) {
        super.setPhoneRegistration(action, pageName);
        return this;
    }
}
