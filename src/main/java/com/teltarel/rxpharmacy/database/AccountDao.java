package com.teltarel.rxpharmacy.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.model.Profile;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static helpers that read and write the account and its profiles, medications and addresses.
 * Every method takes the database from the caller and never opens or closes it.
 */
public class AccountDao {

    /**
     * Returns the first row of Account, or null when no account is stored.
     */
    public static Account getAccount(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            // With no ORDER BY, which row comes first is not defined when several accounts are
            // stored.
            cursor = db.rawQuery("SELECT * FROM Account", null);
            if (cursor.moveToNext()) {
                return new Account(cursor);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Keyed on AccountId, so saving an account replaces the stored row for that id. Null fields
     * keep their stored values.
     */
    public static void saveAccount(SQLiteDatabase db, Account account) {
        // Without an id there is no row to key on, so nothing is written.
        if (account == null || TextUtils.isEmpty(account.getAccountId())) {
            return;
        }

        DatabaseWriter.insertOrUpdate(db, "Account", account.toContentValues(), "AccountId = ?", new String[] { account.getAccountId() });
    }

    public static void save(SQLiteDatabase db, Account account) {
        saveAccount(db, account);
    }

    /**
     * Removes the stored account with everything that belongs to it: profiles, medications,
     * addresses, order history and the inbox. The pharmacy and the reminders stay.
     */
    public static void clearAccount(SQLiteDatabase db) {
        // Each delete runs on its own. A caller that needs all or none of them wraps this call in
        // a transaction.
        db.delete("Account", null, null);
        db.delete("Profile", null, null);
        db.delete("Medication", null, null);
        db.delete("Address", null, null);
        db.delete("OrderHistory", null, null);
        // This also removes every profile's message consent and the inbox branch links.
        ConversationMessageDao.deleteAll(db);
    }

    public static void clearAccounts(SQLiteDatabase db) {
        clearAccount(db);
    }

    /**
     * Fills what the Profile cursor constructor leaves out: the message consent as the session
     * state and the profile's default location.
     */
    private static Profile profileFromCursor(SQLiteDatabase db, Cursor cursor, boolean loadFullLocation) {
        Profile profile = new Profile(cursor);
        // The consent is null when none is stored for the profile.
        profile.setConsent(ConversationMessageDao.getConsent(db, profile.getProfileId()));
        profile.setProfileSettings(PharmacyDao.getLocationById(db, profile.getDefaultLocationId(), loadFullLocation));
        return profile;
    }

    /**
     * Returns null when the account or its id is missing.
     */
    public static ArrayList<Profile> getProfiles(SQLiteDatabase db, Account account) {
        if (account == null || TextUtils.isEmpty(account.getAccountId())) {
            return null;
        }

        ArrayList<Profile> profiles = new ArrayList<>();
        Cursor cursor = null;
        try {
            // No ORDER BY, so profiles come in whatever order the table returns them.
            cursor = db.query("Profile", null, "AccountId = ?", new String[] { account.getAccountId() }, null, null, null);
            while (cursor.moveToNext()) {
                profiles.add(profileFromCursor(db, cursor, false));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return profiles;
    }

    /**
     * When loadFullLocation is false, the default location is read without its hours.
     */
    public static Profile getProfile(SQLiteDatabase db, String profileId, boolean loadFullLocation) {
        if (TextUtils.isEmpty(profileId)) {
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = db.query("Profile", null, "ProfileId = ?", new String[] { profileId }, null, null, null);
            if (cursor.moveToNext()) {
                return profileFromCursor(db, cursor, loadFullLocation);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    public static void insertProfile(SQLiteDatabase db, Profile profile) {
        // Adds a row without checking for an existing ProfileId; saveProfile keys on the id
        // instead.
        db.insert("Profile", null, profile.toContentValues());
    }

    public static void saveProfile(SQLiteDatabase db, Profile profile) {
        if (profile == null || TextUtils.isEmpty(profile.getProfileId())) {
            return;
        }

        DatabaseWriter.insertOrUpdate(db, "Profile", profile.toContentValues(), "ProfileId = ?", new String[] { profile.getProfileId() });
    }

    /**
     * The profile's medications go with it.
     */
    public static void deleteProfile(SQLiteDatabase db, String profileId) {
        if (TextUtils.isEmpty(profileId)) {
            return;
        }

        // Consent rows in MessageConsent for this profile are not removed here.
        db.delete("Profile", "ProfileId = ?", new String[] { profileId });
        db.delete("Medication", "ProfileId = ?", new String[] { profileId });
    }

    public static void deleteProfilesForAccount(SQLiteDatabase db, Account account) {
        if (account == null || TextUtils.isEmpty(account.getAccountId())) {
            return;
        }

        // Only profile rows go; their medications stay until deleteMedicationsForAccount runs.
        db.delete("Profile", "AccountId = ?", new String[] { account.getAccountId() });
    }

    /**
     * Returns null when the account or its id is missing.
     */
    public static ArrayList<Address> getAddresses(SQLiteDatabase db, Account account) {
        if (account == null || TextUtils.isEmpty(account.getAccountId())) {
            return null;
        }

        ArrayList<Address> addresses = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("Address", null, "AccountId = ?", new String[] { account.getAccountId() }, null, null, null);
            while (cursor.moveToNext()) {
                addresses.add(new Address(cursor));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return addresses;
    }

    public static void insertAddress(SQLiteDatabase db, Address address) {
        db.insert("Address", null, address.toContentValues());
    }

    public static void saveAddress(SQLiteDatabase db, Address address) {
        if (address == null || TextUtils.isEmpty(address.getAddressId())) {
            return;
        }

        DatabaseWriter.insertOrUpdate(db, "Address", address.toContentValues(), "AddressId = ?", new String[] { address.getAddressId() });
    }

    public static void deleteAddressesForAccount(SQLiteDatabase db, Account account) {
        if (account == null || TextUtils.isEmpty(account.getAccountId())) {
            return;
        }

        db.delete("Address", "AccountId = ?", new String[] { account.getAccountId() });
    }

    /**
     * The account's medications grouped by profile id. Each medication gets its profile attached,
     * since the cursor constructor leaves it out. Returns null when the account or its id is
     * missing.
     */
    public static HashMap<String, ArrayList<Prescription>> getPrescriptionsByProfile(SQLiteDatabase db, Account account) {
        if (account == null || TextUtils.isEmpty(account.getAccountId())) {
            return null;
        }

        HashMap<String, Profile> profilesById = new HashMap<>();
        // Cannot be null here, since the same account check passed above.
        ArrayList<Profile> profiles = getProfiles(db, account);
        for (Profile profile : profiles) {
            profilesById.put(profile.getProfileId(), profile);
        }

        HashMap<String, ArrayList<Prescription>> prescriptionMap = new HashMap<>();
        Cursor cursor = null;
        try {
            // Example: medications m1 and m2 of profile P1 and m3 of P2 give {P1: [m1, m2], P2:
            // [m3]}.
            cursor = db.query("Medication", null, "AccountId = ?", new String[] { account.getAccountId() }, null, null, null);
            while (cursor.moveToNext()) {
                Prescription prescription = new Prescription(cursor);
                String profileId = prescription.getProfileId();
                // A medication without a profile id is left out of the map.
                if (TextUtils.isEmpty(profileId)) {
                    continue;
                }

                // Null when the profile id has no stored profile under this account.
                prescription.setPharmacy(profilesById.get(profileId));
                ArrayList<Prescription> prescriptions = prescriptionMap.get(profileId);
                if (prescriptions == null) {
                    prescriptions = new ArrayList<>();
                    prescriptionMap.put(profileId, prescriptions);
                }
                prescriptions.add(prescription);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return prescriptionMap;
    }

    public static void insertMedication(SQLiteDatabase db, Prescription prescription) {
        db.insert("Medication", null, prescription.toContentValues());
    }

    /**
     * Keyed on MedicationId, so saving a medication replaces the stored row for that id.
     */
    public static void saveMedication(SQLiteDatabase db, Prescription prescription) {
        if (prescription == null || TextUtils.isEmpty(prescription.getMedicationId())) {
            return;
        }

        DatabaseWriter.insertOrUpdate(db, "Medication", prescription.toContentValues(), "MedicationId = ?", new String[] { prescription.getMedicationId() });
    }

    /**
     * Changes a stored medication only; one that is not stored is not added.
     */
    public static void updateMedication(SQLiteDatabase db, Prescription prescription) {
        if (prescription == null || TextUtils.isEmpty(prescription.getMedicationId())) {
            return;
        }

        // Zero rows change when the id is not stored.
        db.update("Medication", prescription.toContentValues(), "MedicationId = ?", new String[] { prescription.getMedicationId() });
    }

    public static void deleteMedication(SQLiteDatabase db, String medicationId) {
        if (TextUtils.isEmpty(medicationId)) {
            return;
        }

        db.delete("Medication", "MedicationId = ?", new String[] { medicationId });
    }

    public static void deleteMedicationsForAccount(SQLiteDatabase db, Account account) {
        if (account == null || TextUtils.isEmpty(account.getAccountId())) {
            return;
        }

        db.delete("Medication", "AccountId = ?", new String[] { account.getAccountId() });
    }
}
