/*
 * Describes one pharmacy location's contact details, address, coordinates and time zone, mapped to
 * and from a database row by the cursor constructor and toContentValues. Two fields live only in
 * memory: distance, which callers set from some reference point, and schedules, a list of
 * StoreHours; neither is read from the cursor or written out. setPhoneNumber runs its input
 * through US formatting before storing it, so a value saved after that setter is read back already
 * formatted. Equality and hashing rest only on pharmacy ID, location ID and location name.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.database.ColumnUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Represents a location of the pharmacy.
 */
public class PharmacyLocation {
    private String pharmacyId;
    private String locationId;
    private String locationName;
    private String phoneNumber;
    private String email;
    private String fax;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String state;
    private String zipCode;
    private String country;
    private Double latitude;
    private Double longitude;
    private String timeZoneId;

    /**
     * Not persisted; it stays null until setDistance is called.
     */
    private Double distance; // distance from a reference point
    /**
     * Not persisted; null until setSchedules, and getSchedules returns that same list instance.
     */
    private ArrayList<StoreHours> schedules;

    /**
     * Reads all persisted columns; phoneNumber is taken as stored, without passing through
     * formatPhoneNumber, and distance and schedules stay null.
     */
    public PharmacyLocation(Cursor cursor) {
        pharmacyId = ColumnUtils.getString(cursor, "PharmacyId");
        locationId = ColumnUtils.getString(cursor, "LocationId");
        locationName = ColumnUtils.getString(cursor, "LocationName");
        phoneNumber = ColumnUtils.getString(cursor, "PhoneNumber");
        email = ColumnUtils.getString(cursor, "Email");
        fax = ColumnUtils.getString(cursor, "Fax");
        addressLine1 = ColumnUtils.getString(cursor, "AddressLine1");
        addressLine2 = ColumnUtils.getString(cursor, "AddressLine2");
        city = ColumnUtils.getString(cursor, "City");
        state = ColumnUtils.getString(cursor, "State");
        zipCode = ColumnUtils.getString(cursor, "ZipCode");
        country = ColumnUtils.getString(cursor, "Country");
        latitude = ColumnUtils.getDouble(cursor, "Latitude");
        longitude = ColumnUtils.getDouble(cursor, "Longitude");
        timeZoneId = ColumnUtils.getString(cursor, "TimeZoneId");
    }

    /*
     * Minimum location information.  Use the setters to fill in the remainder of the data as
     * it becomes available.
     */
    public PharmacyLocation(String pharmacyId, String locationId) {
        // Only the keys are set; other fields remain null until their setters run.
        this.pharmacyId = pharmacyId;
        this.locationId = locationId;
    }

    /**
     * Returns null for null or empty input; otherwise formats with PhoneNumberUtils, using the
     * country code "US" from Locale.US as the default country whatever the device locale is.
     */
    private String formatPhoneNumber(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String countryCode = Locale.US.getCountry();

        return PhoneNumberUtils.formatNumber(value, countryCode);
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getCity() {
        return city;
    }

    public Double getDistance() {
        return distance;
    }

    /**
     * True if the other object has the same pharmacy ID, location ID and location name.
     */
    @Override
    public boolean equals(Object other) {
        // The identity check skips the field comparisons, and the exact-class test makes a
        // subclass unequal to a plain PharmacyLocation.
        if (this == other) {
            return true;
        } else if (other == null || PharmacyLocation.class != other.getClass()) {
            return false;
        }
        PharmacyLocation that = (PharmacyLocation) other;

        // Objects.equals treats two nulls as equal, so two locations with the same IDs and no name
        // are equal; address, phone and coordinates are ignored.
        return Objects.equals(this.pharmacyId, that.pharmacyId)
                && Objects.equals(this.locationId, that.locationId)
                && Objects.equals(this.locationName, that.locationName);
    }

    public ArrayList<StoreHours> getSchedules() {
        return schedules;
    }

    public Double getLatitude() {
        return latitude;
    }

    public String getLocationId() {
        return locationId;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal locations share a hash in
        // sets and maps.
        return Objects.hash(pharmacyId, locationId, locationName);
    }

    public String getLocationName() {
        return locationName;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getState() {
        return state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Distance from a reference point to this location.
     *
     * @param distance -- distance to this location from reference point
     */
    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setSchedules(ArrayList<StoreHours> schedules) {
        this.schedules = schedules;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * Stores the formatted form, so getPhoneNumber returns the formatted value, and an empty
     * string is stored as null.
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = formatPhoneNumber(phoneNumber);
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    /**
     * Create ContentValues to insert/update a location.
     *
     * @return ContentValues for database operation.
     */
    public ContentValues toContentValues() {
        // The key columns use plain put and the rest go through ColumnUtils helpers; distance and
        // schedules are left out.
        ContentValues values = new ContentValues();
        values.put("PharmacyId", this.pharmacyId);
        values.put("LocationId", this.locationId);
        ColumnUtils.putString(values, "LocationName", this.locationName);
        ColumnUtils.putString(values, "PhoneNumber", this.phoneNumber);
        ColumnUtils.putString(values, "Email", this.email);
        ColumnUtils.putString(values, "Fax", this.fax);
        ColumnUtils.putString(values, "AddressLine1", this.addressLine1);
        ColumnUtils.putString(values, "AddressLine2", this.addressLine2);
        ColumnUtils.putString(values, "City", this.city);
        ColumnUtils.putString(values, "State", this.state);
        ColumnUtils.putString(values, "ZipCode", this.zipCode);
        ColumnUtils.putString(values, "Country", this.country);
        ColumnUtils.putDouble(values, "Latitude", this.latitude);
        ColumnUtils.putDouble(values, "Longitude", this.longitude);
        ColumnUtils.putString(values, "TimeZoneId", this.timeZoneId);
        return values;
    }
}
