package com.teltarel.rxpharmacy.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.model.Article;
import com.teltarel.rxpharmacy.model.Category;
import com.teltarel.rxpharmacy.model.DoseReminderTrigger;
import com.teltarel.rxpharmacy.model.Reminder;

import java.util.ArrayList;

/**
 * Static helpers for the news tables (categories and articles) and the reminder tables
 * (Reminder and its DoseReminderTrigger rows). Every method takes the database from the caller
 * and never opens or closes it.
 */
public class NewsDao {

    /**
     * Newest first. An empty filter id returns the articles of every category.
     */
    public static ArrayList<Article> getNewsItems(SQLiteDatabase db, String filterId) {
        // Null selection and args make the query match every row.
        String selection = null;
        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(filterId)) {
            selection = "CategoryId = ?";
            selectionArgs = new String[] { filterId };
        }

        ArrayList<Article> articles = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Null columns read every column of each row.
            cursor = db.query("NewsArticle", null, selection, selectionArgs, null, null, "CreatedMillis DESC");
            while (cursor.moveToNext()) {
                articles.add(new Article(cursor));
            }
        }
        finally {
            // The query can throw before the cursor is assigned, hence the null check before
            // closing.
            if (cursor != null) {
                cursor.close();
            }
        }

        return articles;
    }

    /**
     * In the order the categories were stored.
     */
    public static ArrayList<Category> getCategories(SQLiteDatabase db) {
        ArrayList<Category> categories = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("NewsCategory", null, null, null, null, null, "_id ASC");
            while (cursor.moveToNext()) {
                categories.add(new Category(cursor));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return categories;
    }

    public static void deleteAllCategories(SQLiteDatabase db) {
        db.delete("NewsCategory", null, null);
    }

    public static void insertCategory(SQLiteDatabase db, Category category) {
        // CONFLICT_REPLACE drops any row that clashes on a unique or primary key before inserting,
        // so storing the same category twice leaves one row.
        db.insertWithOnConflict("NewsCategory", null, category.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void deleteAllArticles(SQLiteDatabase db) {
        db.delete("NewsArticle", null, null);
    }

    public static void insertArticle(SQLiteDatabase db, Article article) {
        // Same replace rule as insertCategory: a clashing article row is replaced, not duplicated.
        db.insertWithOnConflict("NewsArticle", null, article.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Every stored reminder with its dose times, sorted by trigger time.
     */
    public static ArrayList<Reminder> getReminders(SQLiteDatabase db) {
        ArrayList<Reminder> reminders = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("Reminder", null, null, null, null, null, "_id ASC");
            while (cursor.moveToNext()) {
                Reminder reminder = new Reminder(cursor);
                // One extra query per reminder, run while the reminder cursor is still open on the
                // same database.
                reminder.setDoses(getDoses(db, reminder.getReminderId()));
                reminders.add(reminder);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return reminders;
    }

    private static ArrayList<DoseReminderTrigger> getDoses(SQLiteDatabase db, String reminderId) {
        ArrayList<DoseReminderTrigger> doses = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Doses are linked by the ReminderId string, not by _id, and come back earliest in the
            // day first.
            cursor = db.query("DoseReminderTrigger", null, "ReminderId = ?", new String[] { reminderId }, null, null, "TriggerSecondsFromMidnight ASC");
            while (cursor.moveToNext()) {
                doses.add(new DoseReminderTrigger(cursor));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return doses;
    }

    /**
     * Saves a new or an edited reminder: the Reminder row is keyed on ReminderId and its dose
     * times replace the stored ones.
     */
    public static void insertReminder(Context context, SQLiteDatabase db, Reminder reminder) {
        String[] reminderIdParams = new String[] { reminder.getReminderId() };

        // The upsert, the delete and the dose inserts commit together; a throw before
        // setTransactionSuccessful rolls all of them back.
        db.beginTransaction();
        try {
            DatabaseWriter.insertOrUpdate(db, "Reminder", reminder.toContentValues(), "ReminderId = ?", reminderIdParams);

            // Old dose rows go before the new ones are written, so a dose removed in the editor is
            // gone and saving twice does not double the rows.
            db.delete("DoseReminderTrigger", "ReminderId = ?", reminderIdParams);
            ArrayList<DoseReminderTrigger> doses = reminder.getDoses();
            // A null dose list leaves the reminder with no dose rows.
            if (doses != null) {
                for (DoseReminderTrigger dose : doses) {
                    // insert reports a failed row by returning -1 rather than throwing, so one
                    // dose that fails to insert does not roll back the rest.
                    db.insert("DoseReminderTrigger", null, dose.toContentValues());
                }
            }
            db.setTransactionSuccessful();
        }
        finally {
            // endTransaction commits only when setTransactionSuccessful ran; otherwise everything
            // since beginTransaction is undone.
            db.endTransaction();
        }
    }

    /**
     * The update the reminder screens run when the user deletes a reminder: the reminder and its
     * dose times are removed.
     */
    public static void updateReminder(Context context, SQLiteDatabase db, Reminder reminder) {
        String[] reminderIdParams = new String[] { reminder.getReminderId() };

        db.beginTransaction();
        try {
            // Both deletes commit together, so no dose rows outlive their reminder.
            db.delete("Reminder", "ReminderId = ?", reminderIdParams);
            db.delete("DoseReminderTrigger", "ReminderId = ?", reminderIdParams);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }
}
