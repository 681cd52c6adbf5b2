/*
 * Turns a user account JSON response into local database rows: the account, its patient profiles
 * with their medication lists, and its saved addresses. saveUserData checks the top-level fields
 * and throws before any write, then saves the account, the profiles (each saving its medications)
 * and the addresses, and finally refreshes the data loaders. The helpers catch their own JSON
 * errors, so a missing list keeps the existing rows and a malformed entry is skipped without
 * stopping the others. Dates and refill counts that fail to parse become null.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.logging.RemoteLogger;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.model.Profile;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataParser {

    /**
     * Existing addresses are deleted only after the addresses array is found. Each entry needs
     * addressIdentifier, address1, city, state and postalCode; if any is missing, only that entry
     * is dropped.
     */
    private static void saveAddresses(SQLiteDatabase db, Account account, JSONObject userDetails) {
        try {
            JSONArray addresses = userDetails.getJSONArray("addresses");

            AccountDao.deleteAddressesForAccount(db, account);
            for (int i = 0; i < addresses.length(); ++i) {
                try {
                    JSONObject address = addresses.getJSONObject(i);

                    String addressId = JsonUtils.getRequiredString(address, "addressIdentifier");

                    Address addrObject = new Address(account.getAccountId());
                    addrObject.setAddressId(addressId);
                    addrObject.setAddressName(JsonUtils.getOptionalStringOrDefault(address, "addressName", null));
                    addrObject.setAddressLine1(JsonUtils.getRequiredString(address, "address1"));
                    addrObject.setAddressLine2(JsonUtils.getOptionalStringOrDefault(address, "address2", null));
                    addrObject.setCity(JsonUtils.getRequiredString(address, "city"));
                    addrObject.setState(JsonUtils.getRequiredString(address, "state"));
                    addrObject.setZipCode(JsonUtils.getRequiredString(address, "postalCode"));

                    AccountDao.insertAddress(db, addrObject);
                } catch (JSONException ex) {
                    // Malformed address entries are skipped
                }
            }
        } catch (JSONException e) {
            // No address list in the response
        }
    }

    /**
     * Only inserts rows, because saveProfiles has already cleared this account's medications. An
     * empty profile id returns before the list is read. Each medication needs its identifier and
     * rxNumber, while a missing last refill date or remaining refill count is stored as null.
     */
    private static void saveMedications(SQLiteDatabase db, Account account, String profileId,
                                        JSONObject profileDetails) {
        if (TextUtils.isEmpty(profileId)) {
            return;
        }

        try {
            JSONArray medications = profileDetails.getJSONArray("medicationList");

            for (int i = 0; i < medications.length(); ++i) {
                try {
                    JSONObject medication = medications.getJSONObject(i);

                    String medicationId = JsonUtils.getRequiredString(medication,
                            "medicationListMedicationIdentifier");
                    String rxName = JsonUtils.getOptionalString(medication, "rxName");
                    String rxNumber = JsonUtils.getRequiredString(medication, "rxNumber");
                    String time1 = JsonUtils.getOptionalStringOrDefault(medication, "lastRefilledDate",
                            null);
                    String refills = JsonUtils.getOptionalStringOrDefault(medication, "remainingRefills",
                            null);

                    Prescription rx = new Prescription(account.getAccountId());
                    rx.setProfileId(profileId);
                    rx.setMedicationId(medicationId);
                    rx.setRxName(rxName);
                    rx.setRxNumber(rxNumber);
                    rx.setLastRefilledMillis(parseDate(time1));
                    rx.setNumberOfRefillsLeft(parseRefillCount(refills));

                    AccountDao.insertMedication(db, rx);
                } catch (JSONException e) {
                    // Malformed medication entries are skipped
                }
            }
        } catch (JSONException e) {
            // No medication list for this profile
        }
    }

    /**
     * Converts the remaining-refills text to an Integer: "3" gives 3, empty or null gives null,
     * and non-numeric text such as "3.5" is logged and gives null.
     */
    private static Integer parseRefillCount(String refills) {
        if (!TextUtils.isEmpty(refills)) {
            try {
                return Integer.parseInt(refills);
            } catch (NumberFormatException e) {
                RemoteLogger.getInstance().logError("UserDataParser",
                        "Unable to parse number of refills left: " + refills);
            }
        }

        return null;
    }

    /**
     * Profiles and medications for the account are both cleared once the profiles array is found,
     * then rebuilt from it. Medications are saved as soon as a profile's id is read, before its
     * patient block is checked, so a profile skipped for a missing patient object still has its
     * medications stored.
     */
    private static void saveProfiles(SQLiteDatabase db, Account account, JSONObject userDetails) {
        try {
            JSONArray profiles = userDetails.getJSONArray("profiles");

            AccountDao.deleteProfilesForAccount(db, account);
            AccountDao.deleteMedicationsForAccount(db, account);
            for (int i = 0; i < profiles.length(); ++i) {
                try {
                    JSONObject profile = profiles.getJSONObject(i);

                    String id = JsonUtils.getRequiredString(profile, "patientProfileIdentifier");
                    saveMedications(db, account, id, profile);

                    Profile profileObject = new Profile(account.getAccountId(), id);

                    JSONObject patient = profile.getJSONObject("patient");
                    profileObject.setFirstName(JsonUtils.getOptionalStringOrDefault(patient, "firstName", null));
                    profileObject.setLastName(JsonUtils.getOptionalStringOrDefault(patient, "lastName", null));
                    profileObject.setDateOfBirth(JsonUtils.getOptionalStringOrDefault(patient, "dateOfBirth", null));
                    profileObject.setPhone(JsonUtils.getOptionalStringOrDefault(patient, "phoneNumber", null));

                    String defaultDelivery = JsonUtils.getOptionalStringOrDefault(patient, "defaultDeliveryType", null);
                    profileObject.setDefaultDeliveryType(defaultDelivery);
                    profileObject.setDefaultLocationId(JsonUtils.getOptionalStringOrDefault(patient,
                            "defaultLocationIdentifier", null));
                    profileObject.setDefaultAddressId(JsonUtils.getOptionalStringOrDefault(patient,
                            "defaultAddressIdentifier", null));

                    // Phone verification is read from the response only when a phone number is
                    // present; without one it is stored as false.
                    boolean phoneVerified = false;
                    if (!TextUtils.isEmpty(profileObject.getPhone())) {
                        phoneVerified = JsonUtils.getOptionalBoolean(patient, "phoneNumberVerified", false);
                    }
                    profileObject.setPhoneVerified(phoneVerified);

                    AccountDao.insertProfile(db, profileObject);
                } catch (JSONException e) {
                    // Malformed profile entries are skipped
                }
            }
        } catch (JSONException ex) {
            // No profile list in the response
        }
    }

    /**
     * Same UTC yyyy-MM-dd'T'HH:mm:ss parsing as for pharmacy promotions: empty input returns null
     * quietly, an unparseable value is logged and returns null, and anything else gives epoch
     * milliseconds.
     */
    private static Long parseDate(String rxDate) {
        Long time = null;

        if (TextUtils.isEmpty(rxDate)) {
            return null;
        }

        try {
            DateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = parser.parse(rxDate);
            time = date.getTime();
        } catch (ParseException e) {
            RemoteLogger.getInstance().logError("UserDataParser", "Unable to parse time: " + rxDate);
        }

        return time;
    }

    /**
     * Throws RequestParseException when success is false, and JSONException when UserToken (unless
     * allowMissingUserToken is set), accountDetails, accountIdentifier or promptHipaaConsent is
     * missing, all before any database write. The response's email and phone take precedence over
     * the arguments. Token, email and phone are set only when non-empty, so blanks never erase
     * stored values, whereas consent and both verification flags are always overwritten.
     */
    public static void saveUserData(Context context, String responseString, Account existingAccount,
                                    String pharmacyId, String email, String phone,
                                    boolean allowMissingUserToken)
            throws RequestParseException, JSONException {
        JSONObject json = new JSONObject(responseString);
        boolean success = JsonUtils.getRequiredBoolean(json, "success");
        if (!success) {
            throw new RequestParseException("User request unsuccessful");
        }

        String userToken = null;
        if (allowMissingUserToken) {
            userToken = JsonUtils.getOptionalStringOrDefault(json, "UserToken", null);
        } else {
            userToken = JsonUtils.getRequiredString(json, "UserToken");
        }

        JSONObject accountDetails = json.getJSONObject("accountDetails");
        String accountId = JsonUtils.getRequiredString(accountDetails, "accountIdentifier");
        boolean promptHipaaConsent = JsonUtils.getRequiredBoolean(json, "promptHipaaConsent");

        boolean isEmailVerified = JsonUtils.getOptionalBoolean(json, "userEmailAddressVerified", false);
        boolean isPhoneVerified = JsonUtils.getOptionalBoolean(json, "userPhoneVerified", false);
        String userEmail = JsonUtils.getOptionalStringOrDefault(json, "userEmailAddress", null);
        String userPhone = JsonUtils.getOptionalStringOrDefault(json, "userPhone", null);

        if (!TextUtils.isEmpty(userPhone)) {
            phone = userPhone;
        }

        if (!TextUtils.isEmpty(userEmail)) {
            email = userEmail;
        }

        // An existing account is updated in place; the response's accountIdentifier is used only
        // when a new account has to be created.
        Account acctObject = existingAccount;
        if (acctObject == null) {
            acctObject = new Account(pharmacyId, accountId);
        }

        if (!TextUtils.isEmpty(userToken)) {
            acctObject.setUserToken(userToken);
        }

        if (!TextUtils.isEmpty(email)) {
            acctObject.setEmail(email);
        }

        if (!TextUtils.isEmpty(phone)) {
            acctObject.setPhone(phone);
        }

        acctObject.setPromptHipaaConsent(promptHipaaConsent);
        acctObject.setEmailVerified(isEmailVerified);
        acctObject.setPhoneVerified(isPhoneVerified);

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        // The account row is saved before the profiles and addresses that are stored against it.
        AccountDao.saveAccount(db, acctObject);

        saveProfiles(db, acctObject, accountDetails);
        saveAddresses(db, acctObject, accountDetails);

        // Loaders refresh only after the account, profiles and addresses are all written.
        RxDataLoader.refreshAll(context);
    }
}
