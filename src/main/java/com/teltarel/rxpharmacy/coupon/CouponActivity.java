/*
 * Screen that shows the coupon layout under a themed toolbar; the title is set after the base
 * class has built the view.
 */
package com.teltarel.rxpharmacy.coupon;

import android.os.Bundle;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;

public class CouponActivity extends ThemedToolbarActivity {

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_coupon;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.coupons_title);
    }
}
