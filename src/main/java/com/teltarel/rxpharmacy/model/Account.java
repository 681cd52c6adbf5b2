/*
 * Holds one user account row: ids, token, contact details and three nullable flags. It is read
 * from a Cursor by column name and written back to ContentValues under the same names. Getters
 * turn the nullable flags into plain booleans with fixed defaults. isVerified and
 * isVerificationMissing combine them, choosing which flag counts by a feature switch read from
 * AppSettings on each call.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.database.ColumnUtils;
import com.teltarel.rxpharmacy.settings2.AppSettings;

import java.util.Locale;

/**
 * Models a user account.
 */
public class Account {
    private String pharmacyId;
    private String accountId;
    private String userToken;
    private String email;
    /**
     * Null means unknown. The getters read null as false for both verified flags and as true for
     * the consent prompt.
     */
    private Boolean emailVerified;
    private String phone;
    private Boolean phoneVerified;
    private Boolean promptHipaaConsent;

    /**
     * Each column is read through ColumnUtils by name. The names must match those in
     * toContentValues for values to survive a round trip.
     */
    public Account(Cursor cursor) {
        pharmacyId = ColumnUtils.getString(cursor, "PharmacyId");
        accountId = ColumnUtils.getString(cursor, "AccountId");
        userToken = ColumnUtils.getString(cursor, "UserToken");
        email = ColumnUtils.getString(cursor, "Email");
        emailVerified = ColumnUtils.getBoolean(cursor, "EmailVerified");
        phone = ColumnUtils.getString(cursor, "Phone");
        phoneVerified = ColumnUtils.getBoolean(cursor, "PhoneVerified");
        promptHipaaConsent = ColumnUtils.getBoolean(cursor, "PromptHipaaConsent");
    }

    /**
     * Only the two ids are set and the flags stay null, so such an account reads as unverified and
     * still needing the consent prompt.
     */
    public Account(String pharmacyId, String accountId) {
        this.pharmacyId = pharmacyId;
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getEmail() {
        return email;
    }

    public String getPharmacyId() {
        return pharmacyId;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Return a formatted phone number for the user's phone.
     */
    public String getFormattedPhone() {
        if (TextUtils.isEmpty(phone)) {
            return null;
        }

        // Formatting always uses US country rules, whatever the device locale.
        return PhoneNumberUtils.formatNumber(phone, Locale.US.getCountry());
    }

    public String getUserToken() {
        return userToken;
    }

    /**
     * Returns true if the account is verified (by email, or by email or phone when
     * phone verification is required) and no HIPAA consent prompt is pending.
     */
    public boolean isVerified() {
        // Example: with the switch on, email false and phone true give verified true, but a null
        // consent flag still makes the result false.
        boolean verified = isEmailVerified();
        if (AppSettings.getInstance().isFeatureEnabled()) {
            verified = isEmailVerified() || isPhoneVerified();
        }

        return verified && !shouldPromptHipaaConsent();
    }

    /**
     * Returns true if the required verification is missing: the phone when phone
     * verification is required, otherwise the email.
     */
    public boolean isVerificationMissing() {
        // With the switch on, only the phone flag counts, so a verified email alone still reports
        // verification as missing. Unlike isVerified, the consent prompt plays no part here.
        boolean verified = isEmailVerified();
        if (AppSettings.getInstance().isFeatureEnabled()) {
            verified = isPhoneVerified();
        }

        return !verified;
    }

    public boolean isEmailVerified() {
        return emailVerified == null
                ? false
                : emailVerified.booleanValue();
    }

    public boolean isPhoneVerified() {
        return phoneVerified == null
                ? false
                : phoneVerified.booleanValue();
    }

    public boolean shouldPromptHipaaConsent() {
        return promptHipaaConsent == null
                ? true
                : promptHipaaConsent.booleanValue();
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmailVerified(Boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhoneVerified(Boolean phoneVerified) {
        this.phoneVerified = phoneVerified;
    }

    public void setPromptHipaaConsent(Boolean promptHipaaConsent) {
        this.promptHipaaConsent = promptHipaaConsent;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    /**
     * Return a new ContentValues for this account object.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // The two ids are put directly, while the other columns go through the ColumnUtils
        // helpers.
        values.put("PharmacyId", pharmacyId);
        values.put("AccountId", accountId);
        ColumnUtils.putString(values, "UserToken", userToken);
        ColumnUtils.putString(values, "Email", email);
        // Booleans pass through ColumnUtils.putBoolean so that null values are handled by that helper
        // rather than by this class.
        ColumnUtils.putBoolean(values, "EmailVerified", emailVerified);
        ColumnUtils.putString(values, "Phone", phone);
        ColumnUtils.putBoolean(values, "PhoneVerified", phoneVerified);
        ColumnUtils.putBoolean(values, "PromptHipaaConsent", promptHipaaConsent);
        return values;
    }
}
