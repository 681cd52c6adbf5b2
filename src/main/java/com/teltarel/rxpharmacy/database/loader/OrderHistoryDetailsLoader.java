/*
 * Loads a single Order by id from the order history table on a background thread.
 * notifyOrderHistoryDetailsChanged posts to the observed URI and causes a reload.
 */
package com.teltarel.rxpharmacy.database.loader;

import android.content.Context;
import android.net.Uri;

import com.teltarel.rxpharmacy.database.OrderHistoryDb;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.Order;

public class OrderHistoryDetailsLoader extends ContentUriLoader<Order> {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1587993880.loader/orderHistoryDetails");

    public static void notifyOrderHistoryDetailsChanged(Context context) {
        context.getContentResolver().notifyChange(contentUri, null);
    }

    /**
     * Fixed at construction; a different order needs a new loader.
     */
    private final String orderId;

    public OrderHistoryDetailsLoader(Context context, String orderId) {
        super(context);
        this.orderId = orderId;
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    @Override
    public Order loadInBackground() {
        // The result is delivered and cached exactly as queryByOrderId returns it for this id.
        return OrderHistoryDb.queryByOrderId(RxDatabaseHelper.getInstance(getContext().getApplicationContext()).getReadableDatabase(), orderId);
    }
}
