/*
 * Holds one order from the history in public fields read and written directly, and converts it
 * between a database row and ContentValues. The profiles and the two addresses are stored as JSON
 * strings; the Cursor constructor parses them through OrderHistoryUtils into fulfillment groups
 * and PharmacyLocation objects, while toContentValues writes back only the strings. Equality and
 * hash code rest on orderId alone.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.database.ColumnUtils;
import com.teltarel.rxpharmacy.logging.RemoteLogger;
import com.teltarel.rxpharmacy.model.Fulfillment.FulfillmentGroup;
import com.teltarel.rxpharmacy.orderhistory.OrderHistoryUtils;

public class Order {

    public String accountId;
    public PharmacyLocation deliveryAddress;
    public String deliveryAddressJson;
    public Integer deliveryMethodId;
    public List<FulfillmentGroup> fulfillments;
    public Long createdDateMillis;
    public String orderId;
    public Integer orderStatusCode;
    public Double orderTotal;
    public String pharmacyAddressJson;
    public String pharmacyId;
    public String pharmacyName;
    public PharmacyLocation pharmacyAddress;
    public String profilesJson;
    public Long updatedDateMillis;

    /**
     * Fills strings with empty text, status and total with 0 and both timestamps with -1;
     * deliveryMethodId, fulfillments and both address objects stay null.
     */
    public Order() {
        orderId = "";
        accountId = "";
        orderStatusCode = 0;
        orderTotal = 0.0D;
        createdDateMillis = -1L;
        updatedDateMillis = -1L;
        pharmacyId = "";
        pharmacyName = "";
        profilesJson = "";
        pharmacyAddressJson = "";
        deliveryAddressJson = "";
    }

    public Order(Cursor cursor) {
        ColumnUtils.getInteger(cursor, "_id");
        this.orderId = ColumnUtils.getString(cursor, "OrderId");
        this.accountId = ColumnUtils.getString(cursor, "AccountId");
        this.orderStatusCode = ColumnUtils.getInteger(cursor, "OrderStatusCode");
        this.orderTotal = ColumnUtils.getDouble(cursor, "OrderTotal");
        this.createdDateMillis = ColumnUtils.getLong(cursor, "CreatedDateMillis");
        this.updatedDateMillis = ColumnUtils.getLong(cursor, "UpdatedDateMillis");
        this.deliveryMethodId = ColumnUtils.getInteger(cursor, "DeliveryMethodId");
        this.pharmacyId = ColumnUtils.getString(cursor, "PharmacyId");
        this.pharmacyName = ColumnUtils.getString(cursor, "PharmacyName");

        // The three JSON columns are parsed in order inside one try, so a JSONException in one
        // stops the rest: with malformed ProfilesJSON, pharmacyAddressJson and deliveryAddressJson
        // stay null and neither address is parsed. The error is logged remotely rather than
        // thrown, so construction still completes.
        try {
            this.profilesJson = ColumnUtils.getString(cursor, "ProfilesJSON");
            JSONArray profiles;

            if (this.profilesJson != null) {
                profiles = new JSONArray(this.profilesJson);
                this.fulfillments = OrderHistoryUtils.parseProfiles(orderId, profiles);
            }

            this.pharmacyAddressJson = ColumnUtils.getString(cursor, "PharmacyAddressJSON");
            JSONObject address;

            if (this.pharmacyAddressJson != null) {
                address = new JSONObject(this.pharmacyAddressJson);
                this.pharmacyAddress = OrderHistoryUtils.parseAddress(this.pharmacyId, address);
            }

            this.deliveryAddressJson = ColumnUtils.getString(cursor, "DeliveryAddressJSON");
            // The delivery address is parsed with the pharmacy id, the same id passed for the
            // pharmacy address.
            if (this.deliveryAddressJson != null) {
                address = new JSONObject(this.deliveryAddressJson);
                this.deliveryAddress = OrderHistoryUtils.parseAddress(this.pharmacyId, address);
            }
        } catch (JSONException jsonException) {
            RemoteLogger.getInstance().logError("OrderHistory", "Can't convert order history from json string");
        }
    }

    public int getFulfillmentCount() {
        if (fulfillments != null) {
            return fulfillments.size();
        }

        return 0;
    }

    /**
     * Sums the items of every fulfillment group, e.g. groups of 2 and 3 items give 5; each group's
     * item list must be non-null. getFulfillmentCount counts groups, not items.
     */
    public int getItemCount() {
        int itemCount = 0;

        if (!CommonUtils.isEmptyCollection(fulfillments)) {
            for (FulfillmentGroup fulfillment : fulfillments) {
                itemCount += fulfillment.getItems().size();
            }
        }

        return itemCount;
    }

    /**
     * Two orders with the same orderId are equal even when status, totals or contents differ, so a
     * set or map keeps one per id; a subclass instance never equals an Order because the classes
     * must match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || Order.class != o.getClass()) {
            return false;
        }

        Order order = (Order) o;
        return Objects.equals(orderId, order.orderId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orderId);
    }

    /**
     * Only the JSON strings are saved, so changing fulfillments, pharmacyAddress or
     * deliveryAddress has no effect here unless the matching JSON field is updated too. The
     * nullable total, method and address columns go through ColumnUtils helpers.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("OrderId", orderId);
        cv.put("AccountId", accountId);
        cv.put("OrderStatusCode", orderStatusCode);
        cv.put("CreatedDateMillis", createdDateMillis);
        cv.put("UpdatedDateMillis", updatedDateMillis);
        cv.put("PharmacyId", pharmacyId);
        cv.put("PharmacyName", pharmacyName);
        cv.put("ProfilesJSON", profilesJson);

        ColumnUtils.putDouble(cv, "OrderTotal", orderTotal);
        ColumnUtils.putInteger(cv, "DeliveryMethodId", deliveryMethodId);

        ColumnUtils.putString(cv, "PharmacyAddressJSON", pharmacyAddressJson);
        ColumnUtils.putString(cv, "DeliveryAddressJSON", deliveryAddressJson);

        return cv;
    }
}
