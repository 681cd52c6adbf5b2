/*
 * Adapts a cursor of orders to list rows. The base adapter calls readItem to build an Order from
 * each cursor row, and bindRow passes that Order to an OrderHistoryViewHolder built on the
 * order_history_item layout. Rows use alternating colors.
 */
package com.teltarel.rxpharmacy.orderhistory;

import android.database.Cursor;
import android.view.View;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.database.CursorRecyclerAdapter;
import com.teltarel.rxpharmacy.model.Order;

public class OrderHistoryAdapter extends CursorRecyclerAdapter<OrderHistoryViewHolder, Order> {

    @Override
    protected String getKeyColumn() {
        // Name of the cursor column that the base adapter uses as each row's key.
        return "OrderId";
    }

    @Override
    protected boolean hasAlternatingRowColors() {
        return true;
    }

    @Override
    protected void bindRow(final Order order, final OrderHistoryViewHolder viewHolder) {
        viewHolder.bind(order);
    }

    @Override
    protected Order readItem(final Cursor cursor) {
        return new Order(cursor);
    }

    @Override
    protected OrderHistoryViewHolder createViewHolder(final View itemView) {
        return new OrderHistoryViewHolder(itemView);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.order_history_item;
    }
}
