/*
 * Binds one Order to a list row with description, recipients, date and status text. Tapping the
 * row opens OrderHistoryDetailsActivity and passes the bound order's id under the same extra key
 * that OrderHistoryDetailsFragment reads. Each bind clears all four text views first, because a
 * recycled holder still shows the previous order.
 */
package com.teltarel.rxpharmacy.orderhistory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.model.Order;

/**
 * Provides the binding to views associated with a single {@link Order} coming from
 * {@link OrderHistoryAdapter}.
 */
public class OrderHistoryViewHolder extends RecyclerView.ViewHolder {

    private TextView descriptionView;
    private TextView dateView;
    private TextView recipientView;
    private TextView statusView;

    /**
     * Most recently bound order; openDetails reads its id when the row is tapped.
     */
    private Order order;

    public OrderHistoryViewHolder(final View view) {
        super(view);
        findViews();
    }

    /**
     * Blanks every field so text from a previously bound order cannot remain when the holder is
     * reused.
     */
    private void clearViews() {
        descriptionView.setText("");
        recipientView.setText("");
        dateView.setText("");
        statusView.setText("");
    }

    private void findViews() {
        descriptionView = itemView.findViewById(R.id.orderDescription);
        recipientView = itemView.findViewById(R.id.orderRecipient);
        dateView = itemView.findViewById(R.id.orderDate);
        statusView = itemView.findViewById(R.id.orderStatus);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openDetails();
            }
        });
    }

    private void openDetails() {
        // The cast assumes the row was inflated with an Activity context.
        Activity activity = (Activity)itemView.getContext();

        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, OrderHistoryDetailsActivity.class);
        // This key must match the one OrderHistoryDetailsFragment reads from its launching intent.
        intent.putExtra("OrderHistoryIdIntent", order.orderId);
        activity.startActivity(intent);
    }

    /**
     * Binds the @param order to this view holder.
     */
    public void bind(final Order order) {
        this.order = order;

        // Clearing runs before the helpers, so any field they leave unset shows empty rather than
        // stale text.
        clearViews();

        final Context context = itemView.getContext();
        final Context appContext = context.getApplicationContext();

        OrderHistoryUtils.setOrderDescription(order, descriptionView, context);
        OrderHistoryUtils.setRecipientsText(order, recipientView, context);

        // The date is set only when an application context is available; otherwise it stays empty
        // from clearViews.
        if (appContext != null) {
            dateView.setText(CommonUtils.formatOrderDate(appContext, order.createdDateMillis));
        }

        OrderHistoryUtils.bindStatusCode(order.orderStatusCode, statusView, appContext);
    }


}
