/*
 * Static helpers that read and write the pharmacy, its locations, opening hours, per-pharmacy and
 * per-location settings and promotions in a SQLiteDatabase supplied by the caller. Reads query by
 * PharmacyId or LocationId, turn each row into a model object through its Cursor constructor and
 * close the cursor in a finally block. Full locations are assembled with a second query for their
 * Hours rows. Writes go through DatabaseWriter.insertOrUpdate keyed on the row's id column, or
 * through plain deletes. Reading the primary location or active promotions can also write: the
 * first may store a new default location and the second deletes expired promotions.
 */
package com.teltarel.rxpharmacy.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.model.LocationSettings;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacyBanner;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.PharmacySettings;
import com.teltarel.rxpharmacy.model.StoreHours;
import com.teltarel.rxpharmacy.network.FileDownloadRequest;
import com.teltarel.rxpharmacy.settings2.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class PharmacyDao {
    /**
     * Builds a location from the current cursor row and then runs a separate Hours query, so the
     * caller's location cursor must stay open and positioned until this returns.
     */
    private static PharmacyLocation locationFromCursor(SQLiteDatabase db, Cursor cursor) {
        PharmacyLocation location = new PharmacyLocation(cursor);
        location.setSchedules(getHoursForLocation(db, location.getLocationId()));
        return location;
    }

    public static void deleteHoursForLocation(SQLiteDatabase db, String locationId) {
        // A null or empty id deletes nothing instead of running the delete with a blank id; the
        // other delete helpers follow the same rule.
        if (TextUtils.isEmpty(locationId)) {
            return;
        }

        db.delete("Hours", "LocationId = ?", new String[] { locationId });
    }

    public static void deleteLocationPropertiesForPharmacy(SQLiteDatabase db, String pharmacyId) {
        if (TextUtils.isEmpty(pharmacyId)) {
            return;
        }

        db.delete("LocationProperties", "PharmacyId = ?", new String[] { pharmacyId });
    }

    public static void deleteLocationsForPharmacy(SQLiteDatabase db, String pharmacyId) {
        if (TextUtils.isEmpty(pharmacyId)) {
            return;
        }

        db.delete("Location", "PharmacyId = ?", new String[] { pharmacyId });
    }

    public static void deletePharmacyPropertiesForPharmacy(SQLiteDatabase db, String pharmacyId) {
        if (TextUtils.isEmpty(pharmacyId)) {
            return;
        }

        db.delete("PharmacyProperties", "PharmacyId = ?", new String[] { pharmacyId });
    }

    public static void deleteAllPromotions(SQLiteDatabase db) {
        db.delete("Promotion", null, null);
    }

    public static void insertHours(SQLiteDatabase db, StoreHours hours) {
        // Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE: a row that clashes on a unique
        // column such as _id replaces the stored one instead of failing.
        db.insertWithOnConflict("Hours", null, hours.toContentValues(), 5);
    }

    public static Pharmacy getPharmacy(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM Pharmacy", null);
            // Only the first row is read; savePharmacyInternal deletes rows whose PharmacyId
            // differs from the one being saved before writing it. Returns null when the table is
            // empty.
            if (cursor.moveToNext()) {
                return new Pharmacy(cursor);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    public static ArrayList<PharmacyLocation> getLocations(SQLiteDatabase db, Pharmacy pharmacy) {
        if (pharmacy == null) {
            // A null pharmacy or empty id gives null, while a pharmacy with no Location rows gives
            // an empty list; each returned location also carries its hours.
            return null;
        }

        String pharmacyId = pharmacy.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId)) {
            return null;
        }

        ArrayList<PharmacyLocation> locations = new ArrayList<PharmacyLocation>();

        String[] params = new String[] { pharmacyId };
        Cursor cursor = null;
        try {
            cursor = db.query("Location", null, "PharmacyId = ?", params, null, null, null);
            while (cursor.moveToNext()) {
                locations.add(locationFromCursor(db, cursor));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return locations;
    }

    public static PharmacyLocation getPrimaryLocation(SQLiteDatabase db, Pharmacy pharmacy) {
        if (pharmacy == null) {
            return null;
        }

        String defaultLocationId = pharmacy.getDefaultLocationId();
        if (TextUtils.isEmpty(defaultLocationId)) {
            return null;
        }

        PharmacyLocation primary = null;

        String[] params = new String[] { defaultLocationId };
        Cursor cursor = null;
        try {
            cursor = db.query("Location", null, "LocationId = ?", params, null, null, null);
            if (cursor.moveToNext()) {
                primary = locationFromCursor(db, cursor);
                return primary;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Reached only when no row matches DefaultLocationId. The pharmacy's first location then
        // becomes the default, both in the passed Pharmacy object and in the Pharmacy table, so
        // later calls find it directly. With no locations at all the result stays null and nothing
        // is written.
        if (primary == null) {
            PharmacyLocation location = getFirstLocationForPharmacy(db, pharmacy);
            if (location != null) {
                updateDefaultLocation(db, pharmacy, location.getLocationId());
                primary = location;
            }
        }

        return primary;
    }

    public static PharmacyLocation getFirstLocationForPharmacy(SQLiteDatabase db, Pharmacy pharmacy) {
        if (pharmacy == null) {
            return null;
        }

        String pharmacyId = pharmacy.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId)) {
            return null;
        }

        PharmacyLocation primary = null;

        String[] params = new String[] { pharmacyId };
        Cursor cursor = null;
        try {
            // There is no ORDER BY, so the chosen row follows SQLite's return order for this
            // query.
            cursor = db.query("Location", null, "PharmacyId = ?", params, null, null, null);
            if (cursor.moveToNext()) {
                primary = locationFromCursor(db, cursor);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return primary;
    }

    public static ArrayList<StoreHours> getHoursForLocation(SQLiteDatabase db, String locationId) {
        // Returns null for an empty id but an empty list for a location without hours.
        if (TextUtils.isEmpty(locationId)) {
            return null;
        }

        ArrayList<StoreHours> hours = new ArrayList<StoreHours>();

        String[] params = new String[] { locationId };
        Cursor cursor = null;
        try {
            // Sorted by day and then opening time, e.g. day 1 at 32400 s (09:00) comes before day
            // 1 at 50400 s (14:00), which comes before any day 2 row.
            cursor = db.query("Hours", null, "LocationId = ?", params, null, null, "DayOfWeek ASC, OpenSecondsFromMidnight ASC");
            while (cursor.moveToNext()) {
                hours.add(new StoreHours(cursor));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hours;
    }

    public static PharmacyLocation getLocationById(SQLiteDatabase db, String locationId, boolean loadFullLocation) {
        if (TextUtils.isEmpty(locationId)) {
            return null;
        }

        PharmacyLocation loadedLocation = null;

        String[] locationIdParams = new String[] { locationId };
        Cursor cursor = null;
        try {
            cursor = db.query("Location", null, "LocationId = ?", locationIdParams, null, null, null);
            if (cursor.moveToNext()) {
                // With loadFullLocation false the Hours query is skipped and the location has no
                // schedules set.
                if (loadFullLocation) {
                    loadedLocation = locationFromCursor(db, cursor);
                } else {
                    loadedLocation = new PharmacyLocation(cursor);
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return loadedLocation;
    }

    public static HashMap<String, LocationSettings> getLocationPropertiesMap(SQLiteDatabase db, Pharmacy pharmacy) {
        if (pharmacy == null) {
            return null;
        }

        String pharmacyId = pharmacy.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId)) {
            return null;
        }

        HashMap<String, LocationSettings> locationPropertiesMap = new HashMap<String, LocationSettings>();

        String[] params = new String[] { pharmacyId };
        Cursor cursor = null;
        try {
            cursor = db.query("LocationProperties", null, "PharmacyId = ?", params, null, null, null);
            while (cursor.moveToNext()) {
                LocationSettings settings = new LocationSettings(cursor);
                String locationId = settings.getLocationId();
                // Rows without a LocationId are skipped; since LocationId is UNIQUE in the schema,
                // each map key comes from at most one row.
                if (TextUtils.isEmpty(locationId)) {
                    continue;
                }

                locationPropertiesMap.put(locationId, settings);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return locationPropertiesMap;
    }

    public static PharmacySettings getPharmacyProperties(SQLiteDatabase db, Pharmacy pharmacy) {
        if (pharmacy == null) {
            return null;
        }

        String pharmacyId = pharmacy.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId)) {
            return null;
        }

        PharmacySettings settings = null;
        String[] params = new String[] { pharmacyId };
        Cursor cursor = null;
        try {
            cursor = db.query("PharmacyProperties", null, "PharmacyId = ?", params, null, null, null);
            // Only the first matching row is used; PharmacyId is UNIQUE in PharmacyProperties, and
            // no row gives null.
            if (cursor.moveToNext()) {
                settings = new PharmacySettings(cursor);
                return settings;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return settings;
    }

    /**
     * Returns an open cursor that the caller must close, or null when the pharmacy or its id is
     * missing.
     */
    private static Cursor queryActivePromotions(SQLiteDatabase db, Pharmacy pharmacy) {
        if (pharmacy == null) {
            return null;
        }

        String pharmacyId = pharmacy.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId)) {
            return null;
        }

        // Delete expired promotions
        String currentMillis = "" + System.currentTimeMillis();
        // Runs before the query on every call, so reading promotions also removes those whose
        // ExpirationMillis is older than now. Rows with a NULL ExpirationMillis never match '<'
        // and are kept. The millis are bound as text, and SQLite's numeric affinity on these
        // INTEGER columns makes them compare as numbers.
        db.delete("Promotion", "ExpirationMillis < ?", new String[] { currentMillis });

        // Keeps rows of this pharmacy that started before now and have IsActive = 1; a promotion
        // starting in the future is left out until its start passes.
        return db.query("Promotion", null, "PharmacyId = ? AND StartMillis < ? AND IsActive = ?", new String[] { pharmacyId, currentMillis, "1" }, null, null, null);
    }

    public static PharmacyBanner getActivePromotion(SQLiteDatabase db, Pharmacy pharmacy) {
        PharmacyBanner promotion = null;
        Cursor cursor = null;

        try {
            cursor = queryActivePromotions(db, pharmacy);
            // A missing pharmacy or id gives null; otherwise the result is the first active row,
            // or null when none is active.
            if (cursor == null) {
                return null;
            }

            if (cursor.moveToNext()) {
                promotion = new PharmacyBanner(cursor);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return promotion;
    }

    public static ArrayList<PharmacyBanner> getActivePromotions(SQLiteDatabase db, Pharmacy pharmacy) {
        ArrayList<PharmacyBanner> promotions = new ArrayList<PharmacyBanner>();
        Cursor cursor = null;

        try {
            cursor = queryActivePromotions(db, pharmacy);
            // Unlike the empty list returned when nothing is active, a missing pharmacy or id
            // gives null.
            if (cursor == null) {
                return null;
            }

            while (cursor.moveToNext()) {
                PharmacyBanner promotion = new PharmacyBanner(cursor);
                AppSettings settings = AppSettings.getInstance();
                // Skip promotions that link into the inbox when the inbox is not enabled
                if (!settings.isConfigLoaded()) {
                    String displayHtml = promotion.getDisplayHtml();
                    boolean shouldHide = !TextUtils.isEmpty(displayHtml) && displayHtml.contains("inbox://");
                    if (shouldHide) {
                        continue;
                    }
                }

                promotions.add(promotion);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return promotions;
    }

    public static void updateLocation(SQLiteDatabase db, PharmacyLocation location) {
        ContentValues locationValues = location.toContentValues();
        String locationId = location.getLocationId();

        // Keyed on LocationId, so the row matching this location's id is the one written.
        DatabaseWriter.insertOrUpdate(db, "Location", locationValues, "LocationId = ?", new String[] { locationId });
    }

    public static void updateDefaultLocation(SQLiteDatabase db, Pharmacy pharmacy, String locationId) {
        if (pharmacy == null || TextUtils.isEmpty(locationId)) {
            return;
        }

        // Mutates the passed Pharmacy before writing its whole row, so the caller's object and the
        // table agree on the new default.
        pharmacy.setDefaultLocationId(locationId);
        ContentValues pharmVals = pharmacy.toContentValues();
        DatabaseWriter.insertOrUpdate(db, "Pharmacy", pharmVals, "PharmacyId = ?", new String[] { pharmacy.getPharmacyId() });
    }

    public static void savePharmacy(Context context, SQLiteDatabase db, Pharmacy pharmacy) {
        savePharmacyInternal(context, db, pharmacy, false);
    }

    public static void savePharmacyAndResetForceUpdate(Context context, SQLiteDatabase db, Pharmacy pharmacy) {
        savePharmacyInternal(context, db, pharmacy, true);
    }

    private static void savePharmacyInternal(Context context, SQLiteDatabase db, Pharmacy pharmacy, boolean resetForceUpdate) {
        if (pharmacy == null) {
            return;
        }

        // Only the application context is used below, to resolve the cached logo file.
        context = context.getApplicationContext();

        // Removes stored pharmacies whose PharmacyId differs from this one before the write.
        db.delete("Pharmacy", "NOT PharmacyId = ?", new String[] { pharmacy.getPharmacyId() });

        String[] pharmacyIdParams = new String[] { pharmacy.getPharmacyId() };
        String previousLogoUrl = null;
        Cursor cursor = null;

        try {
            // Reads the stored LogoUrl before the row is overwritten at the end; reading it after
            // the write would always match the new URL.
            cursor = db.query("Pharmacy", null, "PharmacyId = ?", pharmacyIdParams, null, null, null);
            if (cursor.moveToNext()) {
                Pharmacy existingPharmacy = new Pharmacy(cursor);
                previousLogoUrl = existingPharmacy.getLogoUrl();
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Drop the cached logo when the logo URL has changed
        String logoUrl = pharmacy.getLogoUrl();
        // A non-null new URL that differs from the stored one, including when no row existed yet,
        // deletes the cached logo file; a null new URL leaves the file in place.
        if (logoUrl != null && !logoUrl.equals(previousLogoUrl)) {
            File logoFile = FileDownloadRequest.resolveFile(context, "logo");
            logoFile.delete();
        }

        ContentValues pharmacyValues = pharmacy.toContentValues();
        // Clears ForceUpdate and stamps LastUpdatedMillis with the current time, overriding any
        // values toContentValues put in those columns.
        if (resetForceUpdate) {
            pharmacyValues.put("ForceUpdate", 0);
            pharmacyValues.put("LastUpdatedMillis", System.currentTimeMillis());
        }

        DatabaseWriter.insertOrUpdate(db, "Pharmacy", pharmacyValues, "PharmacyId = ?", pharmacyIdParams);
    }

    public static void setForceUpdate(SQLiteDatabase db, String pharmacyId, boolean forceUpdate) {
        if (TextUtils.isEmpty(pharmacyId)) {
            return;
        }

        ContentValues values = new ContentValues();
        // The values carry only PharmacyId and ForceUpdate, stored as 1 or 0.
        values.put("PharmacyId", pharmacyId);
        values.put("ForceUpdate", forceUpdate ? 1 : 0);
        DatabaseWriter.insertOrUpdate(db, "Pharmacy", values, "PharmacyId = ?", new String[] { pharmacyId });
    }

    public static void updateLocationProperties(SQLiteDatabase db, LocationSettings settings) {
        if (settings == null) {
            return;
        }

        ContentValues values = settings.toContentValues();
        // A null settings object, or one that produces no values, is a no-op; the property and
        // promotion writers below follow the same rule.
        if (values == null) {
            return;
        }

        DatabaseWriter.insertOrUpdate(db, "LocationProperties", values, "LocationId = ?", new String[] { settings.getLocationId() });
    }

    public static void updatePharmacyProperties(SQLiteDatabase db, PharmacySettings settings) {
        if (settings == null) {
            return;
        }

        ContentValues values = settings.toContentValues();
        if (values == null) {
            return;
        }

        DatabaseWriter.insertOrUpdate(db, "PharmacyProperties", values, "PharmacyId = ?", new String[] { settings.getPharmacyId() });
    }

    public static void updatePromotion(SQLiteDatabase db, PharmacyBanner promotion) {
        if (promotion == null) {
            return;
        }

        ContentValues values = promotion.toContentValues();
        if (values == null) {
            return;
        }

        // Promotions are keyed by RecordId, which is UNIQUE in the Promotion table.
        DatabaseWriter.insertOrUpdate(db, "Promotion", values, "RecordId = ?", new String[] { promotion.getRecordId() });
    }
}
