/*
 * Hosts the order details screen: it gives the themed toolbar base class its layout and sets the
 * order details title.
 */
package com.teltarel.rxpharmacy.orderhistory;

import android.os.Bundle;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;

public class OrderHistoryDetailsActivity extends ThemedToolbarActivity {

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_order_history_details;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.order_details_title));
    }
}
