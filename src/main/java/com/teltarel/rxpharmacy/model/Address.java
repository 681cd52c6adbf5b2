/*
 * Holds one saved address for an account and moves it between a database Cursor row and
 * ContentValues, using the same column names in both directions so a stored row reads back into
 * the same fields. Setters fill it from user input before toContentValues is called, and
 * getDisplayAddress turns the fields into multi-line text for display.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.database.ColumnUtils;

public class Address {
    private String accountId;
    private String addressId;
    private String addressName;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String state;
    private String zipCode;

    public Address() {}

    /**
     * Only the account is set; the address id and all text fields stay null until the setters run.
     */
    public Address(String accountId) {
        this.accountId = accountId;
    }

    public Address(Cursor cursor) {
        this.accountId = ColumnUtils.getString(cursor, "AccountId");
        this.addressId = ColumnUtils.getString(cursor, "AddressId");
        this.addressName = ColumnUtils.getString(cursor, "AddressName");
        this.addressLine1 = ColumnUtils.getString(cursor, "AddressLine1");
        this.addressLine2 = ColumnUtils.getString(cursor, "AddressLine2");
        this.city = ColumnUtils.getString(cursor, "City");
        this.state = ColumnUtils.getString(cursor, "State");
        this.zipCode = ColumnUtils.getString(cursor, "ZipCode");
    }

    public String getAddressId() {
        return addressId;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getAddressName() {
        return addressName;
    }

    public String getCity() {
        return city;
    }

    public String getDisplayAddress() {
        String address = "";
        String newLine = "\n";
        String indent = "\t";
        boolean hasName = !TextUtils.isEmpty(addressName);

        if (hasName) {
            address += addressName + newLine;
        }

        if (!TextUtils.isEmpty(addressLine1)) {
            if (hasName) {
                address += indent;
            }

            address += addressLine1 + newLine;
        }

        if (!TextUtils.isEmpty(addressLine2)) {
            if (hasName) {
                address += indent;
            }

            address += addressLine2 + newLine;
        }

        // City, state and zip form one line that is dropped entirely if any of the three is empty,
        // and the earlier lines keep their trailing newline even then.
        if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(state) && !TextUtils.isEmpty(zipCode)) {
            if (hasName) {
                address += indent;
            }

            address += city + ", " + state + " " + zipCode;
        }

        return address;
    }

    public String getState() {
        return state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public void setAddressName(String addressName) {
        this.addressName = addressName;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    /**
     * Trims city, state and zip in place before copying, so after this call the getters also
     * return the trimmed values; name and address lines are stored as they are. Null or empty
     * values skip the trim, so trim is never called on null.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("AccountId", accountId);
        cv.put("AddressId", addressId);

        if (!TextUtils.isEmpty(city)) {
            city = city.trim();
        }

        if (!TextUtils.isEmpty(state)) {
            state = state.trim();
        }

        if (!TextUtils.isEmpty(zipCode)) {
            zipCode = zipCode.trim();
        }

        ColumnUtils.putString(cv, "AddressName", addressName);
        ColumnUtils.putString(cv, "AddressLine1", addressLine1);
        ColumnUtils.putString(cv, "AddressLine2", addressLine2);
        ColumnUtils.putString(cv, "City", city);
        ColumnUtils.putString(cv, "State", state);
        ColumnUtils.putString(cv, "ZipCode", zipCode);

        return cv;
    }
}
