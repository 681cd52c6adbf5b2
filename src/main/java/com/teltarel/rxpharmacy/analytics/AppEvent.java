/*
 * Defines the app-lifecycle, inbox, search, reminder and encryption-notice analytics events as
 * shared static instances. Each constant is either built by a three-argument constructor or
 * created empty and then filled by a chained helper. The helper calls the base setter and returns
 * the same object typed as AppEvent.
 */
package com.teltarel.rxpharmacy.analytics;

public class AppEvent extends AnalyticsEvent {

    // System
    public static final AppEvent APP_START = new AppEvent().system("app-start");
    public static final AppEvent APP_OPEN = new AppEvent().system("app-open");
    public static final AppEvent APP_INSTALL = new AppEvent().system("app-install");
    public static final AppEvent NOTIFICATION_SHOWN = new AppEvent("Notification", "notification-shown", "Notification");

    // Inbox
    public static final AppEvent INBOX_MESSAGE_LIST_OPEN = new AppEvent().inbox("inbox-message-list-open", PageName.PAGE_MESSAGE_LIST);
    public static final AppEvent INBOX_CONVERSATION_LIST_OPEN = new AppEvent().inbox("inbox-conversation-list-open", PageName.PAGE_CONVERSATION_LIST);
    /**
     * Built with system(), so although it sits among the inbox entries, its category and label are
     * both "System".
     */
    public static final AppEvent BRANCH_LINK_SELECT_PHARMACY = new AppEvent().system("branch-link-select-pharmacy");

    // Find Pharmacy
    public static final AppEvent SEARCH_SELECT_LOCATION = new AppEvent("Find a Pharmacy", "search-select-location", PageName.PAGE_SEARCH);

    // Reminders
    public static final AppEvent ADD_REMINDER = new AppEvent("Reminder", "add-reminder", PageName.PAGE_ADD_REMINDER);
    public static final AppEvent EDIT_REMINDER = new AppEvent("Reminder", "edit-reminder", PageName.PAGE_EDIT_REMINDER);
    public static final AppEvent REMOVE_REMINDER = new AppEvent("Reminder", "remove-reminder", PageName.PAGE_EDIT_REMINDER);

    public static final AppEvent INBOX_WEB_REROUTE =  new AppEvent().inbox("inbox-web-reroute", PageName.PAGE_CONVERSATION_LIST);

    // Encryption Notice
    public static final AppEvent ENCRYPTION_NOTICE_DIALOG_SHOWN = new AppEvent("System", "encryption-notice-dialog-shown", PageName.PAGE_MY_PHARMACY);
    /**
     * Shares category and action with the constant above and differs only in label ("Reminders"
     * instead of "My Pharmacy"). Passing "System" through the constructor keeps a page label,
     * whereas system() would overwrite the label with "System".
     */
    public static final AppEvent ENCRYPTION_NOTICE_DIALOG_SHOWN_FROM_REMINDERS = new AppEvent("System", "encryption-notice-dialog-shown", PageName.PAGE_REMINDERS);

    /**
     * Private, so outside code must supply a category, action and label; empty AppEvents exist
     * only while the constants are being chained.
     */
    private AppEvent() {
    }

    public AppEvent(String category, String action, PageName pageName) {
        super(category, action, pageName);
    }

    public AppEvent(String category, String action, String label) {
        super(category, action, label);
    }

    /**
     * Returns this typed as AppEvent, which the static fields need, since setInbox alone returns
     * AnalyticsEvent.
     */
    public AppEvent inbox(String action, PageName pageName) {
        super.setInbox(action, pageName);
        return this;
    }

    /**
     * For example, APP_START ends as category "System", action "app-start" and label "System".
     */
    public AppEvent system(String action) {
        super.setSystem(action);
        return this;
    }
}
