package com.teltarel.rxpharmacy.analytics;

/**
 * Abstract class for analytic event. All event categorization classes should extend this class.
 * {@link #setInbox(String, PageName)}, {@link #setEmailRegistration(String, PageName)},
 * {@link #setPhoneRegistration(String, PageName)} and {@link #setSystem(String)}
 * set the category, action and label for a common group of events.
 */

public abstract class AnalyticsEvent {
    /**
     * These three fields are what analytics reports; they stay null if neither a three-argument
     * constructor nor a set* helper has run.
     */
    private String category;
    private String action;
    private String label;

    public AnalyticsEvent() {
    }

    /**
     * Copies the enum's label string at construction time, so later changes to the enum field do
     * not reach this event.
     */
    public AnalyticsEvent(String category, String action, PageName pageName) {
        this(category, action, pageName.label);
    }

    public AnalyticsEvent(String category, String action, String label) {
        this.category = category;
        this.action = action;
        this.label = label;
    }

    /**
     * The set* helpers overwrite all three fields and return this; calling one on a shared static
     * constant would change it for every later user.
     */
    public AnalyticsEvent setEmailRegistration(String action, PageName pageName) {
        category = "Email Registration";
        this.action = action;
        this.label = pageName.label;
        return this;
    }

    public AnalyticsEvent setInbox(String action, PageName pageName) {
        category = "Inbox";
        this.action = action;
        this.label = pageName.label;
        return this;
    }

    public AnalyticsEvent setPhoneRegistration(String action, PageName pageName) {
        category = "Phone Registration";
        this.action = action;
        this.label = pageName.label;
        return this;
    }

    /**
     * Both category and label become "System", so system events can only be told apart by action.
     */
    public AnalyticsEvent setSystem(String action) {
        category = "System";
        this.action = action;
        this.label = "System";
        return this;
    }

    public String getAction() {
        return action;
    }

    public String getCategory() {
        return category;
    }

    public String getLabel() {
        return label;
    }
}
