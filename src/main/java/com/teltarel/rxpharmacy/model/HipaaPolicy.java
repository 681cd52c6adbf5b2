package com.teltarel.rxpharmacy.model;

/**
 * HIPAA consent policy: the identifier sent back when the user accepts it, and the title and HTML
 * text shown in the consent dialog.
 */
public class HipaaPolicy {

    /**
     * All three values are fixed here; the class has no setters.
     */
    public HipaaPolicy(final String consentIdentifier, final String title, final String body)
    {
        this.consentIdentifier = consentIdentifier;
        this.title = title;
        this.body = body;
    }

    public String getConsentIdentifier()
    {
        return consentIdentifier;
    }

    public String getTitle()
    {
        return title;
    }

    public String getBody()
    {
        return body;
    }

    /**
     * Any of these may be null if the caller passes null.
     */
    private final String consentIdentifier;
    private final String title;
    private final String body;
}
