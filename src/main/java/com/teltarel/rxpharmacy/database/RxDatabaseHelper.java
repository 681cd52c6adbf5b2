/*
 * Opens the app's SQLite database file at schema version 14 through one process-wide helper and
 * defines the pharmacy, location, account, profile, news and reminder tables. onCreate builds the
 * full schema on a fresh install, partly by delegating to ConversationMessageDao and
 * OrderHistoryDb. onUpgrade and onDowngrade mostly drop and recreate table groups, which discards
 * their rows. They differ in what they keep: an upgrade keeps Account and adds phone columns only
 * for databases older than version 3, while a downgrade recreates Account too. Neither touches the
 * Pharmacy, Reminder or DoseReminderTrigger tables.
 */
package com.teltarel.rxpharmacy.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RxDatabaseHelper extends SQLiteOpenHelper {

    private static RxDatabaseHelper instance;

    private RxDatabaseHelper(Context context) {
        super(context, "RxDatabase.db", null, 14);
    }

    /**
     * Synchronized so that concurrent first calls build only one helper; the helper keeps the
     * application context rather than the caller's, e.g. an Activity, for the life of the process.
     */
    public static synchronized RxDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RxDatabaseHelper(context.getApplicationContext());
        }

        return instance;
    }

    private void createAccountTable(SQLiteDatabase db) {
        // Phone and PhoneVerified are part of the fresh schema here; addAccountPhoneColumns adds
        // the same two columns to databases created before version 3.
        db.execSQL("CREATE TABLE Account (" +
                       "_id INTEGER PRIMARY KEY," +
                       "PharmacyId TEXT," +
                       "AccountId TEXT UNIQUE," +
                       "UserToken TEXT," +
                       "Email TEXT," +
                       "EmailVerified INTEGER DEFAULT 0," +
                       "Phone TEXT," +
                       "PhoneVerified INTEGER DEFAULT 0," +
                       "PromptHipaaConsent INTEGER DEFAULT 1)");
    }

    private void createNewsTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE NewsCategory (" +
                       "_id INTEGER PRIMARY KEY," +
                       "CategoryId TEXT UNIQUE," +
                       "Name TEXT)");

        // Articles refer to categories by the CategoryId text, not by _id, and each ArticleId is
        // UNIQUE.
        db.execSQL("CREATE TABLE NewsArticle (" +
                       "_id INTEGER PRIMARY KEY," +
                       "ArticleId TEXT UNIQUE," +
                       "CategoryId TEXT," +
                       "Title TEXT," +
                       "Subtitle TEXT," +
                       "ArticleUrlPath TEXT," +
                       "ThumbIconUrl TEXT," +
                       "Type TEXT," +
                       "CreatedMillis INTEGER DEFAULT 0)");
    }

    private void createReminderTables(SQLiteDatabase db) {
        // The schema for this step is defined by OrderHistoryDb.createTable.
        OrderHistoryDb.createTable(db);
    }

    private void createPharmacyTable(SQLiteDatabase db) {
        // PharmacyId is UNIQUE, so each pharmacy has at most one row; DefaultLocationId holds a
        // Location row's LocationId and is what PharmacyDao.getPrimaryLocation looks up first.
        db.execSQL("CREATE TABLE Pharmacy (" +
                       "_id INTEGER PRIMARY KEY," +
                       "PharmacyId TEXT UNIQUE," +
                       "PharmacyName TEXT," +
                       "DefaultLocationId TEXT," +
                       "PrimaryColor INTEGER," +
                       "SecondaryColor INTEGER," +
                       "FocusColor INTEGER," +
                       "TitleColor INTEGER," +
                       "LogoUrl TEXT," +
                       "AcceptedTermsOfService INTEGER DEFAULT 0," +
                       "ForceUpdate INTEGER DEFAULT 0," +
                       "LastUpdatedMillis INTEGER DEFAULT 0)");
    }

    private void createLocationTables(SQLiteDatabase db) {
        // PharmacyId is not unique, so one pharmacy can own many locations, while LocationId is
        // UNIQUE and identifies one row.
        db.execSQL("CREATE TABLE Location (" +
                       "_id INTEGER PRIMARY KEY," +

                       "PharmacyId TEXT," +
                       "LocationId TEXT UNIQUE," +

                       "LocationName TEXT," +
                       "PhoneNumber TEXT," +
                       "Email TEXT," +
                       "Fax TEXT," +

                       "AddressLine1 TEXT," +
                       "AddressLine2 TEXT," +
                       "City TEXT," +
                       "State TEXT," +
                       "ZipCode TEXT," +
                       "Country TEXT," +

                       "Latitude DOUBLE," +
                       "Longitude DOUBLE," +
                       "TimeZoneId TEXT)");

        // Opening and closing times are seconds after midnight, e.g. 09:00 is 32400 and 17:30 is
        // 63000; rows join to Location only through the LocationId text.
        db.execSQL("CREATE TABLE Hours (" +
                       "_id INTEGER PRIMARY KEY," +
                       "LocationId TEXT," +
                       "DayOfWeek INTEGER," +
                       "OpenSecondsFromMidnight INTEGER," +
                       "CloseSecondsFromMidnight INTEGER)");

        // ExpirationMillis defaults to NULL, and a NULL value never matches PharmacyDao's expiry
        // delete, so such a promotion stays until it is removed some other way. The defaults
        // StartMillis 0 and IsActive 1 make a new row active at once.
        db.execSQL("CREATE TABLE Promotion (" +
                       "_id INTEGER PRIMARY KEY," +
                       "RecordId TEXT UNIQUE," +
                       "PharmacyId TEXT," +
                       "IconUrl TEXT," +
                       "DisplayHtml TEXT," +
                       "StartMillis INTEGER DEFAULT 0," +
                       "ExpirationMillis INTEGER DEFAULT NULL," +
                       "IsActive INTEGER DEFAULT 1)");

        // PharmacyId UNIQUE gives one settings row per pharmacy.
        db.execSQL("CREATE TABLE PharmacyProperties (" +
                       "_id INTEGER PRIMARY KEY," +
                       "PharmacyId TEXT UNIQUE," +
                       "CouponUrl TEXT," +
                       "IsPhoneOnboarding INTEGER DEFAULT 0," +
                       "IsPharmacyCancelled INTEGER DEFAULT 0," +
                       "ShowInbox INTEGER DEFAULT 0)");

        // LocationId UNIQUE gives one settings row per location; CommentCharLimit has no default,
        // so it stays NULL unless written.
        db.execSQL("CREATE TABLE LocationProperties (" +
                       "_id INTEGER PRIMARY KEY," +
                       "PharmacyId TEXT," +
                       "LocationId TEXT UNIQUE," +
                       "EnableScanning INTEGER DEFAULT 1," +
                       "BarcodeScanMap TEXT," +
                       "FirstNameRequired INTEGER DEFAULT 1," +
                       "AllowsDelivery INTEGER DEFAULT 0," +
                       "AllowsMail INTEGER DEFAULT 0," +
                       "AllowsPickup INTEGER DEFAULT 1," +
                       "AllowsKiosk INTEGER DEFAULT 0," +
                       "AllowsCurbside INTEGER DEFAULT 0," +
                       "AllowsComments INTEGER DEFAULT 0," +
                       "AllowsDeliveryDetails INTEGER DEFAULT 0," +
                       "ShowInbox INTEGER DEFAULT 0," +
                       "InboxCreateConversationEnabled INTEGER DEFAULT 0," +
                       "CommentCharLimit INTEGER" +
                       ")");
    }

    private void createProfileTables(SQLiteDatabase db) {
        // Profiles, medications and addresses are tied to an account by AccountId text;
        // medications also carry the ProfileId they belong to.
        db.execSQL("CREATE TABLE Profile (" +
                       "_id INTEGER PRIMARY KEY," +
                       "AccountId TEXT," +
                       "ProfileId TEXT UNIQUE," +
                       "FirstName TEXT," +
                       "LastName TEXT," +
                       "DateOfBirth TEXT," +
                       "Phone TEXT," +
                       "PhoneVerified INTEGER DEFAULT 0," +
                       "DefaultDeliveryType TEXT," +
                       "DefaultLocationId TEXT," +
                       "DefaultAddressId TEXT)");

        db.execSQL("CREATE TABLE Medication (" +
                       "_id INTEGER PRIMARY KEY," +
                       "AccountId TEXT," +
                       "ProfileId TEXT," +
                       "MedicationId TEXT UNIQUE," +
                       "RxNumber TEXT," +
                       "RxName TEXT," +
                       "LastRefilledMillis INTEGER DEFAULT 0," +
                       "NumberOfRefillsLeft INTEGER DEFAULT NULL)");

        db.execSQL("CREATE TABLE Address (" +
                       "_id INTEGER PRIMARY KEY," +
                       "AccountId TEXT," +
                       "AddressId TEXT UNIQUE," +
                       "AddressName TEXT," +
                       "AddressLine1 TEXT," +
                       "AddressLine2 TEXT," +
                       "City TEXT," +
                       "State TEXT," +
                       "ZipCode TEXT)");
    }

    private void recreateAccountTable(SQLiteDatabase db) {
        // DROP TABLE IF EXISTS lets each recreate method run whether or not the table is present,
        // and the drop discards all of its rows.
        db.execSQL("DROP TABLE IF EXISTS Account");
        createAccountTable(db);
    }

    private void recreateNewsTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS NewsCategory");
        db.execSQL("DROP TABLE IF EXISTS NewsArticle");
        createNewsTables(db);
    }

    private void recreateReminderTables(SQLiteDatabase db) {
        OrderHistoryDb.dropTable(db);
        OrderHistoryDb.createTable(db);
    }

    private void recreateLocationTables(SQLiteDatabase db) {
        // Drops the same five tables that createLocationTables builds, so the recreate starts from
        // an empty set; the Pharmacy table is not among them.
        db.execSQL("DROP TABLE IF EXISTS Location");
        db.execSQL("DROP TABLE IF EXISTS Hours");
        db.execSQL("DROP TABLE IF EXISTS Promotion");
        db.execSQL("DROP TABLE IF EXISTS PharmacyProperties");
        db.execSQL("DROP TABLE IF EXISTS LocationProperties");

        createLocationTables(db);
    }

    private void recreateProfileTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS Profile");
        db.execSQL("DROP TABLE IF EXISTS Medication");
        db.execSQL("DROP TABLE IF EXISTS Address");

        createProfileTables(db);
    }

    private void addAccountPhoneColumns(SQLiteDatabase db, int oldVersion) {
        // Only databases created before version 3 lack these columns, e.g. upgrading from 2 adds
        // them while upgrading from 5 skips this. SQLite rejects adding a column that already
        // exists, so the guard is needed.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE Account ADD Phone TEXT");
            db.execSQL("ALTER TABLE Account ADD PhoneVerified INTEGER DEFAULT 0");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Pharmacy and location tables come first; Reminder and DoseReminderTrigger are created
        // inline below and are not recreated by onUpgrade or onDowngrade.
        createPharmacyTable(db);
        createLocationTables(db);
        createAccountTable(db);
        createProfileTables(db);
        createNewsTables(db);
        ConversationMessageDao.createTables(db);

        db.execSQL("CREATE TABLE Reminder (" +
                       "_id INTEGER PRIMARY KEY," +
                       "ReminderId TEXT UNIQUE," +
                       "DoseMessage TEXT," +
                       "DayOfWeekFlags INTEGER DEFAULT 1," +
                       "RefillMessage TEXT," +
                       "DosePerRefill INTEGER," +
                       "RefillStartTimeMillis INTEGER DEFAULT 0," +
                       "RemindDaysBeforeRefill INTEGER," +
                       "RefillTriggerSecondsFromMidnight INTEGER," +
                       "IsRefillActive INTEGER DEFAULT 0)");

        db.execSQL("CREATE TABLE DoseReminderTrigger (" +
                       "_id INTEGER PRIMARY KEY," +
                       "ReminderId TEXT," +
                       "TriggerSecondsFromMidnight INTEGER" +
                       ")");

        createReminderTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each recreate step drops its tables and their data, so locations, hours, promotions,
        // properties, profiles, news and OrderHistoryDb rows start empty after any upgrade, while
        // Account and Pharmacy rows survive.
        recreateLocationTables(db);
        addAccountPhoneColumns(db, oldVersion);
        recreateProfileTables(db);
        recreateNewsTables(db);
        ConversationMessageDao.upgradeTables(db, oldVersion);
        recreateReminderTables(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Unlike onUpgrade, this drops and recreates the Account table as well and resets the
        // conversation tables instead of upgrading them; the Pharmacy table is still kept.
        recreateLocationTables(db);
        recreateAccountTable(db);
        recreateProfileTables(db);
        recreateNewsTables(db);
        ConversationMessageDao.resetTables(db);
        recreateReminderTables(db);
    }
}
