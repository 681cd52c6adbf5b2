/*
 * Imports pharmacy, account and reminder data from JSON files on disk and from SharedPreferences
 * into the SQLite database. doInBackground walks the cache directory tree for files named
 * pharmacy.json and the files directory tree for files named reminders.json, and reads each match
 * whole into a string. A pharmacy file saves a Pharmacy with settings from the "preferences"
 * SharedPreferences, then an Account built from the stored registered-user JSON. A reminders file
 * inserts its reminders and then schedules alarms for the stored reminders. Loaders are refreshed
 * at the end either way.
 */
package com.teltarel.rxpharmacy.db.asynctask;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.NewsDao;
import com.teltarel.rxpharmacy.database.PharmacyDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.Reminder;
import com.teltarel.rxpharmacy.network.JsonUtils;
import com.teltarel.rxpharmacy.reminder.RxAlarmReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportLegacyDataTask extends AsyncTask<Void, Void, Void> {

    /**
     * Holds the application context taken in the constructor, so the task keeps no reference to
     * the caller's own context while it runs.
     */
    private Context context;

    public ImportLegacyDataTask(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * This is a recursive depth-first walk. A directory recurses into each child in the order
     * File.list returns them, and a plain file is imported only if its name is exactly
     * "pharmacy.json". An IOException from any file propagates and ends the whole walk.
     */
    private void importPharmacyFiles(SQLiteDatabase database, File directory) throws IOException {
        if (directory.isDirectory()) {
            String[] files = directory.list();
            for (String name : files) {
                importPharmacyFiles(database, new File(directory, name));
            }
        } else {
            String name = directory.getName();
            if (!"pharmacy.json".equals(name)) {
                return;
            }

            FileInputStream inputStream = new FileInputStream(directory);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            StringBuilder builder = new StringBuilder();
            String lineText;

            // A "\n" is appended after every line, including the last, to restore the breaks
            // readLine strips. The JSON parser accepts this trailing whitespace.
            while ((lineText = bufferedReader.readLine()) != null) {
                builder.append(lineText);
                builder.append("\n");
            }

            String json = builder.toString();
            importPharmacyJson(database, json);

            inputStreamReader.close();
            bufferedReader.close();
            inputStream.close();
        }
    }

    /**
     * This walk works the same way but matches "reminders.json". Each matching file is imported
     * separately, and each import runs its own alarm scheduling pass.
     */
    private void importReminderFiles(SQLiteDatabase database, File directory) throws IOException {
        if (directory.isDirectory()) {
            String[] files = directory.list();
            for (String name : files) {
                importReminderFiles(database, new File(directory, name));
            }
        } else {
            String name = directory.getName();
            if (!"reminders.json".equals(name)) {
                return;
            }

            FileInputStream inputStream = new FileInputStream(directory);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            StringBuilder builder = new StringBuilder();
            String lineText;

            while ((lineText = bufferedReader.readLine()) != null) {
                builder.append(lineText);
                builder.append("\n");
            }

            String json = builder.toString();
            importReminderJson(database, json);

            inputStreamReader.close();
            bufferedReader.close();
            inputStream.close();
        }
    }

    /**
     * Builds an Account for the given pharmacy ID from the stored registered-user JSON. Nothing is
     * saved when either input is empty, when UserToken or accountIdentifier is empty, or on any
     * JSONException. The pharmacy saved just before this call stays in place in every one of those
     * cases.
     */
    private void importUserAccount(SQLiteDatabase database, String pharmacyId, String json) {
        if (TextUtils.isEmpty(json) || TextUtils.isEmpty(pharmacyId)) {
            return;
        }

        try {
            JSONObject rootItem = new JSONObject(json);
            String userToken = JsonUtils.getOptionalStringOrDefault(rootItem, "UserToken", null);

            // UserToken comes from the root object, but the account ID comes from the nested
            // accountDetails object. If accountDetails is missing, getJSONObject throws and
            // nothing is saved.
            JSONObject accountDetails = rootItem.getJSONObject("accountDetails");
            String accountId = JsonUtils.getRequiredString(accountDetails, "accountIdentifier");

            if (TextUtils.isEmpty(userToken) || TextUtils.isEmpty(accountId)) {
                return;
            }

            String email = JsonUtils.getOptionalStringOrDefault(rootItem, "email", null);
            // When the keys are absent, the consent prompt defaults to on (true) and the email
            // defaults to unverified (false).
            boolean promptHipaaConsent = JsonUtils.getOptionalBoolean(rootItem, "promptHipaaConsent", true);
            boolean isVerified = JsonUtils.getOptionalBoolean(rootItem, "userEmailAddressVerified", false);

            Account account = new Account(pharmacyId, accountId);
            account.setUserToken(userToken);
            account.setEmail(email);
            account.setPromptHipaaConsent(promptHipaaConsent);
            account.setEmailVerified(isVerified);

            AccountDao.saveAccount(database, account);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Saves one Pharmacy keyed by the file's "identifier", then imports the account under that
     * same identifier. A file with no identifier, or with invalid JSON, imports nothing at all.
     */
    private void importPharmacyJson(SQLiteDatabase database, String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }

        try {
            JSONObject rootItem = new JSONObject(json);
            String identifier = JsonUtils.getOptionalStringOrDefault(rootItem, "identifier", null);
            if (TextUtils.isEmpty(identifier)) {
                return;
            }

            Pharmacy pharmacy = new Pharmacy(identifier);

            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
            String defaultLocation = sharedPreferences.getString("preferred_locations", null);
            boolean tosAccepted = sharedPreferences.getBoolean("terms_accepted", false);
            String userJson = sharedPreferences.getString("registered_user", null);

            // Only a single non-empty stored location becomes the default. For example, "12" is
            // used, but "12,34" is ignored.
            if (!TextUtils.isEmpty(defaultLocation) && !defaultLocation.contains(",")) {
                pharmacy.setDefaultLocationId(defaultLocation);
            }
            pharmacy.setAcceptedTermsOfService(tosAccepted);

            // The pharmacy is written before the account import. Anything that fails inside
            // importUserAccount leaves this saved row as it is.
            PharmacyDao.savePharmacy(context, database, pharmacy);
            importUserAccount(database, identifier, userJson);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Inserts one Reminder per entry of the "reminders" array. Title becomes both the dose and the
     * refill message, and each Schedule entry adds one dose time. A JSONException outside the
     * refill block ends the loop but keeps the reminders already inserted. Alarm scheduling below
     * still runs.
     */
    private void importReminderJson(SQLiteDatabase database, String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }

        try {
            JSONObject rootItem = new JSONObject(json);
            JSONArray reminderArray = rootItem.getJSONArray("reminders");
            for (int i = 0; i < reminderArray.length(); ++i) {
                JSONObject itemJson = reminderArray.getJSONObject(i);
                String title = JsonUtils.getRequiredString(itemJson, "Title");
                Reminder item = new Reminder();
                item.setDoseMessage(title);
                item.setRefillMessage(title);

                JSONArray scheduleArray = itemJson.getJSONArray("Schedule");
                for (int j = 0; j < scheduleArray.length(); ++j) {
                    JSONObject scheduleJson = scheduleArray.getJSONObject(j);
                    int hour = JsonUtils.getRequiredInt(scheduleJson, "Hour");
                    int minute = JsonUtils.getRequiredInt(scheduleJson, "Minute");
                    item.addDoseTime(hour, minute);
                }

                // The refill fields are parsed in their own try, so a bad or missing Refill object
                // affects only this reminder and the loop goes on. Setters called before the
                // failure keep the values they set.
                boolean isRefillActive;
                try {
                    JSONObject refillJson = itemJson.getJSONObject("Refill");
                    isRefillActive = JsonUtils.getRequiredBoolean(refillJson, "IsEnabled");

                    int refillHour = JsonUtils.getRequiredInt(refillJson, "Hour");
                    int refillMinute = JsonUtils.getRequiredInt(refillJson, "Minute");

                    int refillYear = JsonUtils.getRequiredInt(refillJson, "Year");
                    int refillMonth = JsonUtils.getRequiredInt(refillJson, "Month");
                    int refillDay = JsonUtils.getRequiredInt(refillJson, "Day");

                    int refillDaysBefore = JsonUtils.getRequiredInt(refillJson, "DaysBefore");
                    int dosesPerRefill = JsonUtils.getRequiredInt(refillJson, "DosesPerRefill");

                    // The start time is the current moment with its day, month and year replaced,
                    // so the time of day comes from the clock. Month in the file is 1-based: for
                    // example, Month 3 becomes Calendar.MONTH 2, which is March.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.set(Calendar.DAY_OF_MONTH, refillDay);
                    calendar.set(Calendar.MONTH, refillMonth - 1);
                    calendar.set(Calendar.YEAR, refillYear);

                    long time = calendar.getTimeInMillis();
                    item.setRefillStartTimeMillis(time);

                    item.setRefillTrigger(refillHour, refillMinute);
                    item.setRemindDaysBeforeRefill(refillDaysBefore);
                    item.setDosePerRefill(dosesPerRefill);
                } catch (JSONException ignored) {
                    // Incomplete refill data leaves the refill reminder disabled
                    isRefillActive = false;
                }

                item.setRefillActive(isRefillActive);
                NewsDao.insertReminder(context, database, item);

                item.getDoses();
            }
        } catch (JSONException ignored) {
        }

        // Alarms are scheduled for every reminder read back from the database, not only the ones
        // just inserted. This also runs when parsing failed part-way.
        ArrayList<Reminder> reminders = NewsDao.getReminders(database);
        if (!CommonUtils.isEmptyCollection(reminders)) {
            for (Reminder item : reminders) {
                RxAlarmReceiver.scheduleDoseAlarm(context, item);
                RxAlarmReceiver.scheduleRefillAlarm(context, item);
            }
        }
    }

    /**
     * Both walks share one try block. An IOException during the pharmacy walk therefore skips the
     * reminder walk entirely. RxDataLoader.refreshAll runs afterwards in every case, so loaders
     * reload whatever was imported.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        // Look at Cache folder for importing each pharmacy JSON
        // Look at files folder for importing reminders.json
        File cacheDir = context.getCacheDir();
        File fileDir = context.getFilesDir();
        SQLiteDatabase database = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            importPharmacyFiles(database, cacheDir);
            importReminderFiles(database, fileDir);
        } catch (IOException ignored) {
        }

        RxDataLoader.refreshAll(context);
        return null;
    }
}
