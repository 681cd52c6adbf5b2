/*
 * Holds one account and profile's message-consent flag, built either from a database cursor row or
 * through setters, and written back as ContentValues under the same AccountId, ProfileId and
 * MessageConsent columns the cursor constructor reads, so a record keeps its values through a save
 * and reload.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.teltarel.rxpharmacy.database.ColumnUtils;

public class ConsentRecord {

    public ConsentRecord()
    {
    }

    public ConsentRecord(final Cursor cursor)
    {
        accountId = ColumnUtils.getString(cursor, "AccountId");
        profileId = ColumnUtils.getString(cursor, "ProfileId");
        messageConsent = ColumnUtils.getBoolean(cursor, "MessageConsent");
    }

    /**
     * Leaves messageConsent null, which getMessageConsent reports as false.
     */
    @SuppressWarnings("WeakerAccess")
    public ConsentRecord(final String accountId, final String profileId)
    {
        this.accountId = accountId;
        this.profileId = profileId;
    }

    public String getProfileId()
    {
        return profileId;
    }

    public boolean getMessageConsent()
    {
        // A null flag, as after either constructor that takes no cursor, reads as false instead of
        // failing on unboxing.
        return messageConsent != null && messageConsent;
    }

    public void setAccountId(String accountId)
    {
        this.accountId = accountId;
    }

    public void setMessageConsent(Boolean messageConsent)
    {
        this.messageConsent = messageConsent;
    }

    public void setProfileId(String profileId)
    {
        this.profileId = profileId;
    }

    public ContentValues toContentValues()
    {
        final ContentValues values = new ContentValues();

        values.put("AccountId", accountId);
        values.put("ProfileId", profileId);
        ColumnUtils.putBoolean(values, "MessageConsent", messageConsent);

        return values;
    }

    private String accountId;
    private String profileId;
    private Boolean messageConsent;
}
