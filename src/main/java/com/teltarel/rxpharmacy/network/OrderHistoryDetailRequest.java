/*
 * Fetches one order's history by id with an authenticated GET and upserts it into the local
 * database as an Order. parseResponse drives the flow. populateOrder copies the JSON fields into a
 * Fulfillment, and OrderHistoryUtils.createOrder combines it with the account. Both order history
 * loaders are notified afterwards, even when parsing inside the try failed.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.volley.Request;

import androidx.annotation.NonNull;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.database.OrderHistoryDb;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.OrderHistoryDetailsLoader;
import com.teltarel.rxpharmacy.database.loader.OrderHistoryLoader;
import com.teltarel.rxpharmacy.logging.RemoteLogger;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Fulfillment;
import com.teltarel.rxpharmacy.model.Order;
import com.teltarel.rxpharmacy.orderhistory.OrderHistoryUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderHistoryDetailRequest extends UserRequest {

    /**
     * Handed to createOrder together with the parsed fields.
     */
    private final Account account;
    @NonNull
    private final String orderId;

    public OrderHistoryDetailRequest(@NonNull final Activity context, @NonNull final Account account, @NonNull final String orderId, @NonNull final ResponseListener<Void> listener) {
        super(context, Request.Method.GET, account, listener);
        this.account = account;
        this.orderId = orderId;
    }

    @Override
    public String getUrl() {
        // Builds base/apiVersion/refill/order_history/<orderId>. appendPath encodes the id, so an
        // id such as "A 1" becomes the segment A%201.
        return Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(context.getString(R.string.rx_api_version))
                .appendPath("refill")
                .appendPath("order_history")
                .appendPath(orderId)
                .build()
                .toString();
    }

    @Override
    protected boolean isPerformanceTracked() {
        return true;
    }

    @Override
    protected Void parseResponse(String response) throws JSONException {
        // A body that is not a JSON object throws here, outside the try below, so it reaches the
        // caller instead of being logged.
        final JSONObject JsonOrder = new JSONObject(response);
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            final Fulfillment orderHistory = new Fulfillment();
            populateOrder(JsonOrder, orderHistory);

            final Order order = OrderHistoryUtils.createOrder(JsonOrder, orderHistory, account);
            // createOrder may return null; then nothing is written, but the loaders below are
            // still notified.
            if (order != null) {
                OrderHistoryDb.upsert(db, order);
            }
        } catch (JSONException ex) {
            RemoteLogger.getInstance().logError("OrderHistoryRequest", "Cannot process OrderHistory details from Json Object");
        }
        OrderHistoryLoader.notifyOrderHistoryChanged(context);
        OrderHistoryDetailsLoader.notifyOrderHistoryDetailsChanged(context);
        return null;
    }

    /**
     * Copies the detail fields into the Fulfillment. Unlike the list request, it also reads
     * order_total and delivery_address. getJSONArray throws when profiles is absent or is not an
     * array, and that exception goes up to parseResponse.
     */
    private void populateOrder(JSONObject JsonOrderHistory, Fulfillment order) throws JSONException {
        order.setFulfillmentId(JsonUtils.getRequiredString(JsonOrderHistory, "order_id"));

        final JSONArray fills = JsonOrderHistory.getJSONArray("profiles");
        // The fulfillment id is set first because parseProfiles receives it.
        order.setGroups(OrderHistoryUtils.parseProfiles(order.getFulfillmentId(), fills));

        order.setDeliveryMethodName(JsonUtils.getOptionalString(JsonOrderHistory, "delivery_method"));

        order.setDescription(JsonUtils.getRequiredString(JsonOrderHistory, "pharmacy_name"));
        // The local named orderId holds pharmacy_id. It is the key passed to parseAddress for both
        // addresses.
        final String orderId = JsonUtils.getRequiredString(JsonOrderHistory, "pharmacy_id");
        order.setPharmacyId(orderId);

        // optJSONObject returns null for an absent or non-object address, which leaves that
        // location unset rather than failing the parse.
        final JSONObject pickupLocationJsonObject = JsonOrderHistory.optJSONObject("pharmacy_address");
        if (pickupLocationJsonObject != null) {
            order.setPickupLocation(OrderHistoryUtils.parseAddress(orderId, pickupLocationJsonObject));
        }

        final JSONObject deliveryLocationJsonObject = JsonOrderHistory.optJSONObject("delivery_address");
        if (deliveryLocationJsonObject != null) {
            order.setDeliveryLocation(OrderHistoryUtils.parseAddress(orderId, deliveryLocationJsonObject));
        }

        order.setSequence(JsonUtils.getOptionalInteger(JsonOrderHistory, "order_status_code"));
        order.setLegacyAmount(JsonUtils.getOptionalDouble(JsonOrderHistory, "order_total"));
        order.setLegacyText(JsonUtils.getOptionalString(JsonOrderHistory, "order_status_description"));

        // The created_date and updated_date strings are kept in the name and label fields.
        order.setName(JsonUtils.getRequiredString(JsonOrderHistory, "created_date"));
        order.setLabel(JsonUtils.getRequiredString(JsonOrderHistory, "updated_date"));
    }
}
