/*
 * Holds one prescription for an account and profile. It is read from a database row by the cursor
 * constructor, filled by setters, and written back through toContentValues. Identity rests on the
 * medication ID alone, so equals and hashCode let a set keep one entry per medication. The
 * pharmacy Profile is held only in memory.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.teltarel.rxpharmacy.database.ColumnUtils;

import java.util.Objects;

public class Prescription {
    private String profileId;
    private String accountId;
    private String medicationId;
    private String rxNumber;
    private String rxName;
    private Long lastRefilledMillis;
    private Integer numberOfRefillsLeft;
    /**
     * Neither read from the cursor nor written by toContentValues; null until setPharmacy is
     * called.
     */
    private Profile pharmacy;

    public Prescription() {
    }

    /**
     * Reads the seven persisted columns by name; pharmacy stays null.
     */
    public Prescription(Cursor cursor) {
        accountId = ColumnUtils.getString(cursor, "AccountId");
        profileId = ColumnUtils.getString(cursor, "ProfileId");
        medicationId = ColumnUtils.getString(cursor, "MedicationId");
        rxNumber = ColumnUtils.getString(cursor, "RxNumber");
        rxName = ColumnUtils.getString(cursor, "RxName");
        lastRefilledMillis = ColumnUtils.getLong(cursor, "LastRefilledMillis");
        numberOfRefillsLeft = ColumnUtils.getInteger(cursor, "NumberOfRefillsLeft");
    }

    /**
     * Only the account is set; all other fields remain null until their setters run.
     */
    public Prescription(String accountId) {
        this.accountId = accountId;
    }

    public Long getLastRefilledMillis() {
        return lastRefilledMillis;
    }

    public String getMedicationId() {
        return medicationId;
    }

    public Integer getNumberOfRefillsLeft() {
        return numberOfRefillsLeft;
    }

    public Profile getPharmacy() {
        return pharmacy;
    }

    public String getProfileId() {
        return profileId;
    }

    /**
     * Two prescriptions represent the same medication if they have the same medication ID.
     * Align this with {@link #hashCode()} so that a prescription will only appear once in
     * a set of prescriptions.
     *
     * @param otherPrescription -- other prescription to compare with.
     * @return boolean true if the medication ID's match, else false.
     */
    @Override
    public boolean equals(Object otherPrescription) {
        if (this == otherPrescription) {
            return true;
        }
        // The exact-class test keeps a subclass from being equal to a plain Prescription.
        if (otherPrescription == null || getClass() != otherPrescription.getClass()) {
            return false;
        }

        Prescription that = (Prescription) otherPrescription;

        // Account, profile, Rx number and name are ignored, so prescriptions from different
        // accounts with the same medication ID are equal, and so are two with null medication IDs.
        return Objects.equals(this.medicationId, that.medicationId);
    }

    public String getRxName() {
        return rxName;
    }

    public String getRxNumber() {
        return rxNumber;
    }

    public void setLastRefilledMillis(Long time) {
        lastRefilledMillis = time;
    }

    /**
     * Use the medication ID, matching {@link #equals(Object)}.
     *
     * @return hash of the medication ID.
     */
    @Override
    public int hashCode() {
        // Objects.hash of one value gives 31 plus that value's hash, or 31 for null, which matches
        // equals.
        return Objects.hash(medicationId);
    }

    public void setMedicationId(String medicationId) {
        this.medicationId = medicationId;
    }

    public void setNumberOfRefillsLeft(Integer numberOfRefillsLeft) {
        this.numberOfRefillsLeft = numberOfRefillsLeft;
    }

    public void setPharmacy(Profile pharmacy) {
        this.pharmacy = pharmacy;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setRxName(String rxName) {
        this.rxName = rxName;
    }

    public void setRxNumber(String rxNumber) {
        this.rxNumber = rxNumber;
    }

    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("AccountId", accountId);
        contentValues.put("ProfileId", profileId);
        contentValues.put("MedicationId", medicationId);
        contentValues.put("RxNumber", rxNumber);
        contentValues.put("RxName", rxName);
        // The two nullable numeric fields go through ColumnUtils helpers instead of plain put.
        ColumnUtils.putLong(contentValues, "LastRefilledMillis", lastRefilledMillis);
        ColumnUtils.putInteger(contentValues, "NumberOfRefillsLeft", numberOfRefillsLeft);
        return contentValues;
    }
}
