/*
 * Screen that hosts the address list in its layout and sets the toolbar title to the addresses
 * title.
 */
package com.teltarel.rxpharmacy.address;

import android.os.Bundle;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;

public class AddressActivity extends ThemedToolbarActivity {

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_address;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setActionBarTitle(R.string.addresses_title);
    }
}
