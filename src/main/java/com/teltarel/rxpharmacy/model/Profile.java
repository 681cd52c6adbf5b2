/*
 * Holds a person's profile under an account (name, birth date, phone, default delivery type, and
 * default location and address ids), along with a ConsentRecord and optional PharmacyLocation
 * settings. It maps the scalar fields to and from a database row. The ConsentRecord follows the
 * same account and profile ids: the id constructors build it from them, and setProfileId copies a
 * new profile id into it. Consent and settings are not part of the row and are attached through
 * their setters. Two profiles are equal when their account and profile ids match, whatever their
 * other fields hold.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.database.ColumnUtils;

import java.util.Locale;
import java.util.Objects;

public class Profile{

    private String accountId;
    private String profileId;
    private String firstName;
    private String lastName;
    private String dateOfBirth;
    private String phone;
    private Boolean phoneVerified;
    private String defaultDeliveryType;
    private String defaultLocationId;
    private String defaultAddressId;
    private ConsentRecord consent;
    /**
     * Never read from or written to the row; it is only set through setProfileSettings.
     */
    private PharmacyLocation profileSettings;

    public Profile(){
        consent = new ConsentRecord();
    }
    /**
     * The cursor constructor never creates consent, so lacksMessageConsent and setProfileId throw a
     * NullPointerException on a cursor-built profile until setConsent is called.
     */
    public Profile(Cursor cursor){
        accountId = ColumnUtils.getString(cursor, "AccountId");
        profileId = ColumnUtils.getString(cursor, "ProfileId");
        firstName = ColumnUtils.getString(cursor, "FirstName");
        lastName = ColumnUtils.getString(cursor, "LastName");
        dateOfBirth = ColumnUtils.getString(cursor, "DateOfBirth");
        phone = ColumnUtils.getString(cursor, "Phone");
        phoneVerified = ColumnUtils.getBoolean(cursor, "PhoneVerified");
        defaultDeliveryType = ColumnUtils.getString(cursor, "DefaultDeliveryType");
        defaultLocationId = ColumnUtils.getString(cursor, "DefaultLocationId");
        defaultAddressId = ColumnUtils.getString(cursor, "DefaultAddressId");
    }
    /**
     * The consent record receives only the account id here; the profile id reaches it later
     * through setProfileId.
     */
    public Profile(String accountId){
        this.accountId = accountId;
        consent = new ConsentRecord();
        consent.setAccountId(accountId);
    }
    public Profile(String accountId, String profileId){
        this.accountId = accountId;
        this.profileId = profileId;
        consent = new ConsentRecord(accountId, profileId);
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getDefaultAddressId() {
        return defaultAddressId;
    }

    public String getDefaultDeliveryType() {
        return defaultDeliveryType;
    }

    public String getDefaultLocationId() {
        return defaultLocationId;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Joins the non-empty parts, adding one space only when both are present. "Ann" and "Lee" give
     * "Ann Lee", only "Lee" gives "Lee", and neither gives an empty string rather than null.
     */
    public String getFullName(){
        boolean hasFirst = !TextUtils.isEmpty(firstName);
        boolean hasLast = !TextUtils.isEmpty(lastName);

        String text = "";
        if(hasFirst){
            text += firstName;

            if(hasLast){
                text += " ";
            }
        }
        if(hasLast){
            text += lastName;
        }
        return text;
    }

    public ConsentRecord getConsent() {
        return consent;
    }

    public String getLastName() {
        return lastName;
    }

    public PharmacyLocation getProfileSettings() {
        return profileSettings;
    }

    public String getPhone() {
        return phone;
    }
    /**
     * Formats with US numbering rules whatever the device locale. Returns null, not an empty
     * string, when no phone is stored.
     */
    public String getFormattedPhone(){
        return !TextUtils.isEmpty(phone) ? PhoneNumberUtils.formatNumber(phone, Locale.US.getCountry()) : null;
    }

    public String getProfileId() {
        return profileId;
    }

    public boolean lacksMessageConsent(){
        return !consent.getMessageConsent();
    }

    /**
     * A null value counts as unverified.
     */
    public boolean isPhoneVerified(){
        if(phoneVerified == null){ return false; }
        return phoneVerified;
    }



    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setDefaultAddressId(String defaultAddressId) {
        this.defaultAddressId = defaultAddressId;
    }

    public void setDefaultDeliveryType(String defaultDeliveryType) {
        this.defaultDeliveryType = defaultDeliveryType;
    }

    public void setDefaultLocationId(String defaultLocationId) {
        this.defaultLocationId = defaultLocationId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setConsent(ConsentRecord consent) {
        // Passing null installs a fresh ConsentRecord built from the current ids, so consent
        // is never set to null through this setter.
        this.consent = consent != null ? consent : new ConsentRecord(accountId, profileId);
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setProfileSettings(PharmacyLocation profileSettings) {
        this.profileSettings = profileSettings;
    }

    /**
     * The stored phone is whatever CommonUtils.normalizePhone returns, so getPhone may differ from
     * the argument. The cursor constructor assigns the column directly without normalizing it.
     */
    public void setPhone(String phone) {
        this.phone = CommonUtils.normalizePhone(phone);
    }
    public void setPhoneVerified(Boolean phoneVerified){
        this.phoneVerified = phoneVerified;
    }

    /**
     * Also copies the id into the consent record so both carry the same profile id.
     */
    public void setProfileId(String profileId) {
        this.profileId = profileId;
        consent.setProfileId(profileId);
    }

    /**
     * Consent and profile settings are not included. AccountId, ProfileId, Phone and
     * DefaultAddressId are put directly; the other columns go through ColumnUtils' nullable
     * helpers.
     */
    public ContentValues toContentValues(){
        ContentValues values = new ContentValues();

        values.put("AccountId", accountId);
        values.put("ProfileId", profileId);
        ColumnUtils.putNullableString(values, "FirstName", firstName);
        ColumnUtils.putNullableString(values, "LastName", lastName);
        ColumnUtils.putNullableString(values, "DateOfBirth", dateOfBirth);
        values.put("Phone", phone);
        ColumnUtils.putNullableBoolean(values, "PhoneVerified", phoneVerified);
        ColumnUtils.putNullableString(values, "DefaultDeliveryType", defaultDeliveryType);
        ColumnUtils.putNullableString(values, "DefaultLocationId", defaultLocationId);
        values.put("DefaultAddressId", defaultAddressId);

        return values;
    }


    /**
     * Identity is the account and profile id pair only, so a profile whose name or phone has
     * changed still equals its earlier copy. hashCode uses the same pair to stay consistent with
     * equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || Profile.class != obj.getClass()) return false;
        Profile objProfile = (Profile) obj;
        return Objects.equals(accountId, objProfile.accountId)
                && Objects.equals(profileId, objProfile.profileId);
    }
    @Override
    public int hashCode() {
        return Objects.hash(accountId, profileId);
    }

}
