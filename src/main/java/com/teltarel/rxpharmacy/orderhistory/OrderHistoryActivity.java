/*
 * Hosts the order history list screen: it supplies its layout to the themed toolbar base class and
 * sets the screen title once created.
 */
package com.teltarel.rxpharmacy.orderhistory;

import android.os.Bundle;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;

public class OrderHistoryActivity extends ThemedToolbarActivity {

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_order_history;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.order_history_title);
    }
}
