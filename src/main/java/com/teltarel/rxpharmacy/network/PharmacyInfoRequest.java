/*
 * Downloads a pharmacy's configuration with a GET and mirrors it into the local SQLite database.
 * parseResponse first checks the release block for a forced update and, if one applies, returns
 * true without writing anything. Otherwise it builds the Pharmacy from name, colours and logo,
 * then replaces package properties, locations with their hours, and promotions in that order,
 * saves the pharmacy row last and tells the loaders to refresh. Package parsing errors end the
 * whole parse, while location and promotion errors are logged and contained.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.database.PharmacyDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.LocationListLoader;
import com.teltarel.rxpharmacy.database.loader.PromotionListLoader;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.logging.RemoteLogger;
import com.teltarel.rxpharmacy.model.LocationSettings;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacyBanner;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.PharmacySettings;
import com.teltarel.rxpharmacy.model.StoreHours;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PharmacyInfoRequest extends JsonRequest<Boolean> {

    /**
     * The URL is the configured web-service base, then the API version, then "config", then the
     * pharmacy id; appendPath encodes each segment, so an id containing a slash stays a single
     * path segment.
     */
    public PharmacyInfoRequest(Context context, String pharmacyId, ResponseListener<Boolean> listener) {
        super(context, Request.Method.GET,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon().
                appendPath(context.getString(R.string.rx_api_version)).appendPath("config").appendPath(pharmacyId).
                build().toString(), listener);
    }

    /**
     * Reads one named colour as a double alpha in 0..1 and integer red, green and blue. Alpha is
     * scaled by 255 and truncated, so 0.5 gives 127. Any missing part is logged and yields null
     * rather than failing the whole response, leaving that colour unset on the pharmacy.
     */
    private Integer parseColor(String pharmacyName, JSONObject obj, String colorName) {
        Integer color = null;

        try {
            JSONObject colorObj = obj.getJSONObject(colorName);
            double alpha = colorObj.getDouble("alpha");
            int red = colorObj.getInt("red");
            int green = colorObj.getInt("green");
            int blue = colorObj.getInt("blue");

            color = Color.argb((int) (alpha * 255.0), red, green, blue);
        } catch (JSONException e) {
            RemoteLogger.getInstance().logError("PharmacyInfoRequest", "No " + colorName + " color for: " + pharmacyName + " msg: " + e.getMessage());
        }

        return color;
    }

    /**
     * If the package array is missing, the JSONException propagates before anything is deleted.
     * Pharmacy-level and location-level properties for this pharmacy are cleared once up front,
     * then each package is written through saveProperties; a package that throws stops the loop,
     * so packages before it stay saved and later ones are not written.
     */
    private void savePackages(SQLiteDatabase db, String pharmacyId, JSONObject obj) throws JSONException {
        JSONArray packageList = obj.getJSONArray("package");

        PharmacyDao.deletePharmacyPropertiesForPharmacy(db, pharmacyId);
        PharmacyDao.deleteLocationPropertiesForPharmacy(db, pharmacyId);

        for (int i = 0; i < packageList.length(); ++i) {
            JSONObject packageObj = packageList.getJSONObject(i);
            saveProperties(db, pharmacyId, packageObj);
        }
    }

    /**
     * Returns true only when release.forcedAndroidVersionCode is present and greater than the
     * build's version code, e.g. 20240903 forces an update while 20240902 does not. Any failure,
     * including a missing release block, is logged as a warning and treated as no forced update.
     */
    private boolean isForcedUpdate(String pharmacyName, JSONObject obj) {
        boolean force = false;

        try {
            JSONObject releaseObj = obj.getJSONObject("release");
            Integer minVersion = JsonUtils.getOptionalIntegerLogged(releaseObj, "forcedAndroidVersionCode", false);

            // 20240902 is the version code of this build
            force = (minVersion != null && 20240902 < minVersion);
        } catch (Exception e) {
            RemoteLogger.getInstance().logWarning("PharmacyInfoRequest", "Unable to parse release for : " + pharmacyName);
        }

        return force;
    }

    /**
     * The location's stored hours are deleted before the hours array is read, so a missing array
     * still removes the old rows before the exception. Each entry keeps its day as given and
     * converts hour and minute to seconds with CommonUtils.toSeconds; a missing field throws and
     * stops the remaining entries.
     */
    private void saveHours(SQLiteDatabase db, String locationId, JSONObject locationObj) throws JSONException {
        PharmacyDao.deleteHoursForLocation(db, locationId);

        JSONArray hours = locationObj.getJSONArray("hours");
        for (int j = 0; j < hours.length(); ++j) {
            JSONObject hourDetails = hours.getJSONObject(j);

            StoreHours storeHours = new StoreHours(locationId);
            storeHours.setDayOfWeek(JsonUtils.getRequiredInt(hourDetails, "day"));
            storeHours.setOpenSeconds(CommonUtils.toSeconds(JsonUtils.getRequiredInt(hourDetails, "startHH"),
                    JsonUtils.getRequiredInt(hourDetails, "startMM")));
            storeHours.setCloseSeconds(CommonUtils.toSeconds(JsonUtils.getRequiredInt(hourDetails, "endHH"),
                    JsonUtils.getRequiredInt(hourDetails, "endMM")));

            PharmacyDao.insertHours(db, storeHours);
        }
    }

    /**
     * A missing statusId counts as active; only an explicit value other than 1 marks the item
     * inactive.
     */
    private boolean isActive(JSONObject json) {
        final int ACTIVE = 1;

        return (json.optInt("statusId", ACTIVE) == ACTIVE);
    }

    /**
     * Each location has its own catch, so a malformed entry is logged and skipped while the others
     * are kept. A missing location array is logged as fatal and leaves the stored locations
     * untouched.
     */
    private void saveLocations(SQLiteDatabase db, String pharmacyId, JSONObject obj) {
        try {
            JSONArray locations = obj.getJSONArray("location");

            boolean deletedLocations = false;
            for (int i = 0; i < locations.length(); ++i) {
                // Declared outside the try so the skip message can name the location; it stays
                // null when the name itself is missing.
                String locationName = null;

                try {
                    JSONObject locationObj = locations.getJSONObject(i);
                    locationName = JsonUtils.getRequiredString(locationObj, "name");
                    String locationId = JsonUtils.getRequiredString(locationObj, "id");

                    PharmacyLocation pharmacyLoc = new PharmacyLocation(pharmacyId, locationId);
                    pharmacyLoc.setLocationName(locationName);

                    // Hours are replaced before the remaining required fields are checked, so they
                    // are written even if this entry is skipped further down.
                    saveHours(db, locationId, locationObj);

                    String phoneNumber = JsonUtils.getRequiredString(locationObj, "phone");
                    pharmacyLoc.setPhoneNumber(phoneNumber);

                    String email = JsonUtils.getOptionalStringOrDefault(locationObj, "email", null);
                    pharmacyLoc.setEmail(email);

                    String fax = JsonUtils.getOptionalStringOrDefault(locationObj, "fax", null);
                    pharmacyLoc.setFax(fax);

                    // The address must sit under address.Main, while latitude, longitude and
                    // timezone are read from the location object itself.
                    JSONObject addressObj = locationObj.getJSONObject("address").getJSONObject("Main");
                    pharmacyLoc.setAddressLine1(JsonUtils.getRequiredString(addressObj, "street1"));
                    pharmacyLoc.setAddressLine2(JsonUtils.getOptionalStringOrDefault(addressObj, "street2", null));
                    pharmacyLoc.setCity(JsonUtils.getRequiredString(addressObj, "city"));
                    pharmacyLoc.setState(JsonUtils.getRequiredString(addressObj, "state"));
                    pharmacyLoc.setZipCode(JsonUtils.getRequiredString(addressObj, "zip"));
                    pharmacyLoc.setCountry(JsonUtils.getRequiredString(addressObj, "country"));
                    pharmacyLoc.setLatitude(JsonUtils.getRequiredDouble(locationObj, "latitude"));
                    pharmacyLoc.setLongitude(JsonUtils.getRequiredDouble(locationObj, "longitude"));

                    pharmacyLoc.setTimeZoneId(JsonUtils.getRequiredString(locationObj, "timezone"));

                    // Old locations are deleted only once a first entry has parsed completely, so
                    // an empty list, or one where every entry fails, keeps the previously stored
                    // locations.
                    if (!deletedLocations) {
                        PharmacyDao.deleteLocationsForPharmacy(db, pharmacyId);
                        deletedLocations = true;
                    }

                    PharmacyDao.updateLocation(db, pharmacyLoc);
                } catch (JSONException ex) {
                    RemoteLogger.getInstance().logError("PharmacyInfoRequest",
                            "Skipped location: " + locationName + " msg: " + ex.getMessage());
                }
            }
        } catch (JSONException ex) {
            RemoteLogger.getInstance().logFatal("PharmacyInfoRequest",
                    "Unable to parse locations for : " + pharmacyId);
        }
    }

    /**
     * Only a package whose code is MOBL affects the cancellation flag: a statusId of 2 sets it,
     * any other value clears it, and a missing statusId leaves it as constructed.
     */
    private void applyMobileFlag(JSONObject pckg, PharmacySettings pharmacy) {
        String code = JsonUtils.getOptionalString(pckg, "code");
        if (!"MOBL".equals(code)) {
            return;
        }

        Integer status = JsonUtils.getOptionalInteger(pckg, "statusId");
        if (status == null) {
            return;
        }

        pharmacy.setPharmacyCancelled(status == 2);
    }

    /**
     * Every stored promotion is deleted, not only this pharmacy's, before the array is read, so a
     * missing promotion array leaves none stored. A malformed entry, such as one without an id,
     * throws to the outer catch and ends the loop, keeping only the promotions saved before it.
     */
    private void savePromotions(SQLiteDatabase db, String pharmacyId, JSONObject obj) {
        try {
            PharmacyDao.deleteAllPromotions(db);

            JSONArray promotions = obj.getJSONArray("promotion");
            for (int i = 0; i < promotions.length(); ++i) {
                JSONObject promotionObj = promotions.getJSONObject(i);

                String id = promotionObj.getString("id");
                PharmacyBanner pharmacyBanner = new PharmacyBanner(id, pharmacyId);

                String relevantDate = JsonUtils.getOptionalStringOrDefault(promotionObj, "relevantDate", null);
                String expirationDate = JsonUtils.getOptionalStringOrDefault(promotionObj, "expirationDate", null);

                // Absent or unparseable dates become null start or end times instead of failing
                // the promotion.
                Long rxStartTime = parseTime(pharmacyId, relevantDate);
                Long rxEndTime = parseTime(pharmacyId, expirationDate);

                pharmacyBanner.setStartMillis(rxStartTime);
                pharmacyBanner.setExpirationMillis(rxEndTime);

                JSONObject fileObject = promotionObj.optJSONObject("file");
                if (fileObject != null) {
                    // An Icon image is preferred; Logo is used only when there is no Icon object.
                    JSONObject iconObject = fileObject.optJSONObject("Icon");
                    if (iconObject == null) {
                        iconObject = fileObject.optJSONObject("Logo");
                    }

                    if (iconObject != null) {
                        String icon = JsonUtils.getOptionalStringOrDefault(iconObject, "publicURL", null);
                        pharmacyBanner.setIconUrl(icon);
                    }
                }

                String html = JsonUtils.getOptionalStringOrDefault(promotionObj, "displayHTML", null);
                pharmacyBanner.setDisplayHtml(html);

                pharmacyBanner.setActive(isActive(promotionObj));

                PharmacyDao.updatePromotion(db, pharmacyBanner);
            }
        } catch (JSONException ex) {
            RemoteLogger.getInstance().logWarning("PharmacyInfoRequest",
                    "Unable to parse promotions for : " + pharmacyId);
        }
    }

    /**
     * Properties without a locationId set pharmacy-wide values; those with one are merged into a
     * per-location settings object held in the map. In both branches a value is applied only when
     * present, so an absent key leaves the setting as constructed. The pharmacy row is written
     * once after the loop, followed by each collected location.
     */
    private void saveProperties(SQLiteDatabase db, String pharmacyId, JSONObject pckg)
            throws JSONException {
        JSONArray properties = pckg.getJSONArray("properties");
        HashMap<String, LocationSettings> locationSettings = new HashMap<>();

        PharmacySettings pharmacy = new PharmacySettings(pharmacyId);
        // The package's own code and statusId can set the cancellation and inbox flags before its
        // property entries are applied.
        applyMobileFlag(pckg, pharmacy);
        applyInboxFlag(pckg, pharmacy);

        for (int i = 0; i < properties.length(); ++i) {
            JSONObject property = properties.getJSONObject(i);

            String locationId = JsonUtils.getOptionalStringOrDefault(property, "locationId", null);
            if (TextUtils.isEmpty(locationId)) {
                String couponUrl = JsonUtils.getOptionalStringOrDefault(property, "couponUrl", null);
                if (!TextUtils.isEmpty(couponUrl)) {
                    pharmacy.setCouponUrl(couponUrl);
                }

                Boolean value = JsonUtils.getOptionalBooleanFromInt(property, "phoneOnboarding", null);
                if (value != null) {
                    pharmacy.setPhoneOnboarding(value);
                }
            } else {
                // Reuses the settings built by an earlier entry for the same location id, so
                // several entries for one location add to one object instead of replacing each
                // other.
                LocationSettings location = locationSettings.get(locationId);
                if (location == null) {
                    location = new LocationSettings(pharmacyId, locationId);
                }

                Boolean value = JsonUtils.getOptionalBooleanFromInt(property, "enableScanning", null);
                if (value != null) {
                    location.setEnableScanning(value);
                }

                String barcodeScanMap= JsonUtils.getOptionalStringOrDefault(property, "scanMap", null);
                if (!TextUtils.isEmpty(barcodeScanMap)) {
                    location.setBarcodeScanMap(barcodeScanMap);
                }

                value = JsonUtils.getOptionalBooleanFromInt(property, "firstnameRequired", null);
                if (value != null) {
                    location.setFirstNameRequired(value);
                }

                value = JsonUtils.getOptionalBooleanFromInt(property, "allowsDeliveryOption", null);
                if (value != null) {
                    location.setAllowsDelivery(value);
                }

                value = JsonUtils.getOptionalBooleanFromInt(property, "allowsDeliveryDetails", null);
                if (value != null) {
                    location.setAllowsDeliveryDetails(value);
                }

                value = JsonUtils.getOptionalBooleanFromInt(property, "allowsMailOption", null);
                if (value != null) {
                    location.setAllowsMail(value);
                }

                value = JsonUtils.getOptionalBooleanFromInt(property, "allowsPickupOption", null);
                if (value != null) {
                    location.setAllowsPickup(value);
                }

                value = JsonUtils.getOptionalBooleanFromInt(property, "allowsKioskOption", null);
                if (value != null) {
                    location.setAllowsKiosk(value);
                }

                value = JsonUtils.getOptionalBooleanFromInt(property, "allowsCurbsideOption", null);
                if (value != null) {
                    location.setAllowsCurbside(value);
                }

                value = JsonUtils.getOptionalBooleanFromInt(property, "allowsComments", null);
                if (value != null) {
                    location.setAllowsComments(value);
                }

                // A null result leaves the comment limit as constructed rather than setting a
                // value.
                Integer commentLimit = JsonUtils.getOptionalIntegerLogged(property, "commentCharLimit", false);
                if (commentLimit != null) {
                    location.setCommentCharLimit(commentLimit);
                }

                value = JsonUtils.getOptionalBooleanFromInt(property, "InboxEnabled", null);
                if (value != null) {
                    location.setShowInbox(value);
                }

                value = JsonUtils.getOptionalBooleanFromInt(property, "PatientInitiatedConversationsEnabled", null);
                if (value != null) {
                    location.setInboxCreateConversationEnabled(value);
                }

                locationSettings.put(locationId, location);
            }
        }

        PharmacyDao.updatePharmacyProperties(db, pharmacy);

        for (LocationSettings locationSetting : locationSettings.values()) {
            PharmacyDao.updateLocationProperties(db, locationSetting);
        }
    }

    /**
     * Only a package whose code is INBX sets the pharmacy-wide inbox flag, taken from its statusId
     * through getOptionalBooleanFromInt; a null result leaves the flag unchanged.
     */
    private void applyInboxFlag(JSONObject pckg, PharmacySettings settings) {
        String code = JsonUtils.getOptionalString(pckg, "code");
        if (!"INBX".equals(code)) {
            return;
        }

        Boolean isEnabled = JsonUtils.getOptionalBooleanFromInt(pckg, "statusId", null);
        if (isEnabled != null) {
            settings.setShowInbox(isEnabled);
        }
    }

    /**
     * Parses a UTC timestamp in yyyy-MM-dd'T'HH:mm:ss form to epoch milliseconds, so a string one
     * minute past the epoch gives 60000. DateFormat.parse reads from the start of the string, so
     * trailing text such as fractional seconds is ignored. Empty input returns null silently;
     * unparseable input is logged and also returns null.
     */
    private Long parseTime(String pharmacyName, String rxDate) {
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
            RemoteLogger.getInstance().logError("PharmacyInfoRequest", "Unable to parse time for : " + pharmacyName +
                    " time: " + rxDate);
        }

        return time;
    }

    /**
     * Returns true only for a forced update, in which case nothing is saved, and false once
     * everything is stored. The id, name, color object and file.Logo are required; a JSONException
     * from them or from savePackages leaves parseResponse before the pharmacy row is written,
     * while location and promotion failures are handled inside their own methods.
     */
    @Override
    protected Boolean parseResponse(String response) throws JSONException {
        JSONObject obj = new JSONObject(response);
        String id = JsonUtils.getRequiredString(obj, "id");

        boolean forced = isForcedUpdate(id, obj);
        if (forced) {
            return forced;
        }

        // The writable database is opened only after the forced-update check, so a forced response
        // never touches storage.
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();

        String name = JsonUtils.getRequiredString(obj, "name");
        Pharmacy pharmacy = new Pharmacy(id);
        pharmacy.setPharmacyName(name);

        JSONObject colorObj = obj.getJSONObject("color");
        pharmacy.setPrimaryColor(parseColor(name, colorObj, "Primary"));
        pharmacy.setSecondaryColor(parseColor(name, colorObj, "Secondary"));
        pharmacy.setFocusColor(parseColor(name, colorObj, "Focus"));
        pharmacy.setTitleColor(parseColor(name, colorObj, "Title"));

        // Both file and file.Logo must exist, but publicURL inside them may be absent, leaving the
        // logo URL null.
        JSONObject logo = obj.getJSONObject("file").getJSONObject("Logo");
        String url = JsonUtils.getOptionalStringOrDefault(logo, "publicURL", null);
        pharmacy.setLogoUrl(url);

        savePackages(db, id, obj);
        saveLocations(db, id, obj);
        savePromotions(db, id, obj);

        PharmacyDao.savePharmacyAndResetForceUpdate(context, db, pharmacy);

        // Loaders are notified only after every write, so observers reload the finished data.
        RxDataLoader.refreshAll(context);
        LocationListLoader.notifyLocationListChanged(context);
        PromotionListLoader.notifyPromotionListChanged(context);

        return forced;
    }

    @Override
    protected boolean isPerformanceTracked(){
        return true;
    }
}
