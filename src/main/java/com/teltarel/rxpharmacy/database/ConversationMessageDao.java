/*
 * Keeps the inbox in four tables: conversations, their messages, one consent row per profile and
 * branch links. createTables builds the schema and resetTables drops and rebuilds it, which is
 * also the whole upgrade path. The readers return a model built from the first matching row, a
 * per-profile count map, or a cursor that the caller must close. The writers use a plain insert, a
 * plain update, or DatabaseWriter.insertOrUpdate keyed on the table's id column. deleteAll and
 * getConsent are package-private; the account helpers call them when clearing the account and when
 * loading profiles.
 */
package com.teltarel.rxpharmacy.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.ConsentRecord;
import com.teltarel.rxpharmacy.model.Conversation;
import com.teltarel.rxpharmacy.model.ConversationMessage;
import com.teltarel.rxpharmacy.model.LocationProfile;

import java.util.HashMap;

/**
 * Static helpers for the inbox tables: conversations, their messages, each profile's message
 * consent and the inbox branch link. Every method takes the database from the caller and never
 * opens or closes it.
 */
public class ConversationMessageDao {

    public static void createTables(SQLiteDatabase db) {
        // ConversationId is UNIQUE, so a second plain insert with the same id is rejected by the
        // constraint; saveConversation goes through insertOrUpdate keyed on that column instead.
        db.execSQL("CREATE TABLE Conversation (" +
                       "_id INTEGER PRIMARY KEY," +
                       "AccountId TEXT," +
                       "ConversationId TEXT UNIQUE," +
                       "ProfileId TEXT," +
                       "PatientInboxUserId TEXT," +
                       "PharmacistInboxUserId TEXT," +
                       "Subject TEXT," +
                       "Snippet TEXT," +
                       "LatestMessageContentType TEXT," +
                       "HasUnreadMessages INTEGER DEFAULT 0," +
                       "ActivityDateMillis INTEGER DEFAULT 0)");

        // MessageId is UNIQUE for the same reason, and saveMessage is keyed on it.
        db.execSQL("CREATE TABLE ConversationMessage (" +
                       "_id INTEGER PRIMARY KEY," +
                       "AccountId TEXT," +
                       "ConversationId TEXT," +
                       "ProfileId TEXT," +
                       "MessageId TEXT UNIQUE," +
                       "InboxUserId TEXT," +
                       "UserType TEXT," +
                       "ContentType TEXT," +
                       "Message TEXT," +
                       "Viewed INTEGER DEFAULT 0," +
                       "CreatedDateMillis INTEGER DEFAULT 0," +
                       "BackupText TEXT," +
                       "BackupUrl TEXT)");

        // The UNIQUE ProfileId is what backs the one-consent-row-per-profile rule that saveConsent
        // relies on.
        db.execSQL("CREATE TABLE MessageConsent (" +
                       "_id INTEGER PRIMARY KEY," +
                       "AccountId TEXT," +
                       "ProfileId TEXT UNIQUE," +
                       "MessageConsent INTEGER)");

        // No column is unique here, so a profile can have several links; getInboxBranchLink keeps
        // only the newest by UpdatedDateMillis.
        db.execSQL("CREATE TABLE InboxBranchLink (" +
                       "_id INTEGER PRIMARY KEY," +
                       "PayloadProfileId TEXT," +
                       "LocationId TEXT," +
                       "WebUrl TEXT," +
                       "UpdatedDateMillis INTEGER DEFAULT 0)");
    }

    private static void dropTables(SQLiteDatabase db) {
        // IF EXISTS lets resetTables run even when some of the tables were never created.
        db.execSQL("DROP TABLE IF EXISTS Conversation");
        db.execSQL("DROP TABLE IF EXISTS ConversationMessage");
        db.execSQL("DROP TABLE IF EXISTS MessageConsent");
        db.execSQL("DROP TABLE IF EXISTS InboxBranchLink");
    }

    /**
     * The inbox tables only cache what the server holds, so an upgrade from any older version
     * rebuilds them empty and the next sync fills them again.
     */
    public static void upgradeTables(SQLiteDatabase db, int oldVersion) {
        // oldVersion is not read, so every upgrade takes the same drop-and-create path.
        resetTables(db);
    }

    public static void resetTables(SQLiteDatabase db) {
        // The drop has to come first, because the CREATE TABLE statements have no IF NOT EXISTS
        // and would fail on a table that is still there.
        dropTables(db);
        createTables(db);
    }

    /**
     * Removes every stored conversation, message, consent and branch link.
     */
    static void deleteAll(SQLiteDatabase db) {
        // Only the rows go; the tables stay in place, unlike resetTables.
        db.delete("Conversation", null, null);
        db.delete("ConversationMessage", null, null);
        db.delete("MessageConsent", null, null);
        db.delete("InboxBranchLink", null, null);
    }

    public static Conversation getConversation(SQLiteDatabase db, String conversationId) {
        if (TextUtils.isEmpty(conversationId)) {
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = db.query("Conversation", null, "ConversationId = ?", new String[] { conversationId }, null, null, null);
            // ConversationId is unique, so at most one row can match.
            if (cursor.moveToNext()) {
                return new Conversation(cursor);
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
     * Newest activity first. An empty profile id lists every conversation of the account. Returns
     * null when there is no account id; the caller closes the cursor.
     */
    public static Cursor queryConversationList(SQLiteDatabase db, Account account, String profileId) {
        if (account == null || TextUtils.isEmpty(account.getAccountId())) {
            return null;
        }

        if (TextUtils.isEmpty(profileId)) {
            // All profiles of the account, still newest first.
            return db.query("Conversation", null, "AccountId = ?", new String[] { account.getAccountId() }, null, null, "ActivityDateMillis DESC");
        }

        // Only one profile's conversations; a profile id from another account matches nothing
        // because AccountId is checked too.
        return db.query("Conversation", null, "AccountId = ? AND ProfileId = ?", new String[] { account.getAccountId(), profileId }, null, null, "ActivityDateMillis DESC");
    }

    /**
     * Oldest first, so the latest message is the last row. The caller closes the cursor.
     */
    public static Cursor queryMessages(SQLiteDatabase db, String conversationId) {
        if (TextUtils.isEmpty(conversationId)) {
            return null;
        }

        // Messages with equal CreatedDateMillis come back in no set order among themselves.
        return db.query("ConversationMessage", null, "ConversationId = ?", new String[] { conversationId }, null, null, "CreatedDateMillis ASC");
    }

    public static void insertConversation(SQLiteDatabase db, Conversation conversation) {
        // A conversation whose ConversationId is already stored is not added, because of the
        // UNIQUE constraint.
        db.insert("Conversation", null, conversation.toContentValues());
    }

    public static void saveConversation(SQLiteDatabase db, Conversation conversation) {
        DatabaseWriter.insertOrUpdate(db, "Conversation", conversation.toContentValues(), "ConversationId = ?", new String[] { conversation.getConversationId() });
    }

    public static void updateConversation(SQLiteDatabase db, Conversation conversation) {
        // Changes the stored row only; a conversation that is not stored is not added.
        db.update("Conversation", conversation.toContentValues(), "ConversationId = ?", new String[] { conversation.getConversationId() });
    }

    public static void insertMessage(SQLiteDatabase db, ConversationMessage message) {
        // As with conversations, a MessageId that is already stored is not added again.
        db.insert("ConversationMessage", null, message.toContentValues());
    }

    public static void saveMessage(SQLiteDatabase db, ConversationMessage message) {
        DatabaseWriter.insertOrUpdate(db, "ConversationMessage", message.toContentValues(), "MessageId = ?", new String[] { message.getMessageId() });
    }

    /**
     * One consent row per profile.
     */
    public static void saveConsent(SQLiteDatabase db, ConsentRecord consent) {
        if (consent == null || TextUtils.isEmpty(consent.getProfileId())) {
            return;
        }

        // A second save for the same profile replaces that profile's row rather than adding one.
        DatabaseWriter.insertOrUpdate(db, "MessageConsent", consent.toContentValues(), "ProfileId = ?", new String[] { consent.getProfileId() });
    }

    /**
     * Returns null when no consent is stored for the profile.
     */
    static ConsentRecord getConsent(SQLiteDatabase db, String profileId) {
        if (TextUtils.isEmpty(profileId)) {
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = db.query("MessageConsent", null, "ProfileId = ?", new String[] { profileId }, null, null, null);
            // ProfileId is unique, so there is at most one consent row to read.
            if (cursor.moveToNext()) {
                return new ConsentRecord(cursor);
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
     * Unread conversations per profile id of the account. Returns null when there is no account
     * id; profiles without unread conversations have no entry.
     */
    public static HashMap<String, Integer> getCounts(SQLiteDatabase db, Account account) {
        if (account == null || TextUtils.isEmpty(account.getAccountId())) {
            return null;
        }

        HashMap<String, Integer> counts = new HashMap<>();
        Cursor cursor = null;
        try {
            // The unread flag is bound as the string "1"; SQLite gives the INTEGER column's
            // numeric affinity to that operand, so it matches rows holding 1. Three unread
            // conversations for profile A and one for B give {A=3, B=1}.
            cursor = db.rawQuery("SELECT ProfileId, COUNT(*) FROM Conversation WHERE AccountId = ? AND HasUnreadMessages = ? GROUP BY ProfileId",
                    new String[] { account.getAccountId(), "1" });
            while (cursor.moveToNext()) {
                // Conversations with a NULL ProfileId group into one row with a NULL key; skipping
                // it keeps null out of the map.
                if (!cursor.isNull(0)) {
                    counts.put(cursor.getString(0), cursor.getInt(1));
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return counts;
    }

    /**
     * The most recently updated branch link, for the given profile when one is given.
     */
    public static LocationProfile getInboxBranchLink(SQLiteDatabase db, String profileId) {
        // Without a profile id the selection stays null, so the query spans the links of every
        // profile.
        String selection = null;
        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(profileId)) {
            selection = "PayloadProfileId = ?";
            selectionArgs = new String[] { profileId };
        }

        Cursor cursor = null;
        try {
            // Sorting by UpdatedDateMillis descending with a limit of "1" returns only the newest
            // link.
            cursor = db.query("InboxBranchLink", null, selection, selectionArgs, null, null, "UpdatedDateMillis DESC", "1");
            if (cursor.moveToNext()) {
                return new LocationProfile(cursor);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }
}
