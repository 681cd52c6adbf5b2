/*
 * Downloads the whole order history list for an account and replaces the locally stored history
 * with it. parseResponse first deletes the account's stored orders. For each array entry it builds
 * a Fulfillment with parseOrder, wraps it with OrderHistoryUtils.createOrder and upserts the
 * result. Both order history loaders are notified at the end.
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

public class OrderHistoryRequest extends UserRequest {

    /**
     * The account whose stored orders are deleted and rebuilt; it is also passed to createOrder.
     */
    private final Account profile;

    public OrderHistoryRequest(@NonNull final Activity context, @NonNull final Account profile, @NonNull final ResponseListener<Void> listener) {
        super(context, Request.Method.GET, profile, listener);
        this.profile = profile;
    }

    @Override
    protected boolean isPerformanceTracked() {
        return true;
    }

    /**
     * Builds the list-level Fulfillment, which reads fewer fields than the detail request (no
     * order_total or delivery_address). Any JSONException is logged and turned into a null return
     * rather than thrown.
     */
    private Fulfillment parseOrder(JSONObject JsonOrderHistory) {
        try {
            final Fulfillment orderHistory = new Fulfillment();
            orderHistory.setFulfillmentId(JsonUtils.getRequiredString(JsonOrderHistory, "order_id"));

            // getJSONArray throws when profiles is absent or is not an array, which lands in the
            // catch below.
            final JSONArray fills = JsonOrderHistory.getJSONArray("profiles");
            orderHistory.setGroups(OrderHistoryUtils.parseProfiles(orderHistory.getFulfillmentId(), fills));

            orderHistory.setSequence(JsonUtils.getOptionalInteger(JsonOrderHistory, "order_status_code"));
            orderHistory.setLegacyText(JsonUtils.getOptionalString(JsonOrderHistory, "order_status_description"));

            orderHistory.setName(JsonUtils.getRequiredString(JsonOrderHistory, "created_date"));
            orderHistory.setLabel(JsonUtils.getRequiredString(JsonOrderHistory, "updated_date"));

            // The local named orderId holds pharmacy_id and is the key passed to parseAddress.
            final String orderId = JsonUtils.getRequiredString(JsonOrderHistory, "pharmacy_id");
            orderHistory.setPharmacyId(orderId);
            orderHistory.setDescription(JsonUtils.getRequiredString(JsonOrderHistory, "pharmacy_name"));

            orderHistory.setDeliveryMethodName(JsonUtils.getOptionalString(JsonOrderHistory, "delivery_method"));

            final JSONObject pickupLocationJsonObject = JsonOrderHistory.optJSONObject("pharmacy_address");
            if (pickupLocationJsonObject != null) {
                orderHistory.setPickupLocation(OrderHistoryUtils.parseAddress(orderId, pickupLocationJsonObject));
            }
            return orderHistory;
        } catch (JSONException ex) {
            RemoteLogger.getInstance().logError("OrderHistoryRequest", "Cannot parse OrderHistory");
            return null;
        }
    }


    @Override
    protected Void parseResponse(String response) throws JSONException {
        // A body that is not a JSON array throws before anything is deleted, so the stored history
        // stays as it was.
        final JSONArray orders = new JSONArray(response);
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        // All stored orders for the account are removed first, so orders the server no longer
        // returns disappear. An empty array leaves the account with no history.
        OrderHistoryDb.deleteByAccount(db, profile);

        for (int i = 0; i < orders.length(); i++) {
            // Each entry is handled on its own. A failure at one index is logged with that index
            // and the loop continues; for example, a bad entry at index 2 of 5 still lets indexes
            // 3 and 4 be saved.
            try {
                JSONObject JsonOrderHistory = orders.getJSONObject(i);
                // When parseOrder fails it returns null, and that null is what createOrder
                // receives.
                final Order order = OrderHistoryUtils.createOrder(JsonOrderHistory, parseOrder(JsonOrderHistory), profile);
                if (order != null) {
                    OrderHistoryDb.upsert(db, order);
                }
            } catch (JSONException ex) {
                RemoteLogger.getInstance().logError("OrderHistoryRequest", "Skipped OrderHistory from Json Object With Index: " + i);
            }
        }
        OrderHistoryLoader.notifyOrderHistoryChanged(context);
        OrderHistoryDetailsLoader.notifyOrderHistoryDetailsChanged(context);
        return null;
    }

    @Override
    public String getUrl() {
        // Builds base/apiVersion/refill/order_history with no order id, the list form of the
        // detail endpoint.
        return Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(context.getString(R.string.rx_api_version))
                .appendPath("refill")
                .appendPath("order_history")
                .build()
                .toString();
    }
}
