/*
 * Add-address screen built on BaseAddressActivity's shared form. It supplies an AddressIdRequest
 * for the save, add-specific title, button and error texts, and a new blank Address tied to the
 * current account's id. It also logs the page view and whether the save succeeded.
 */
package com.teltarel.rxpharmacy.address;

import android.content.Context;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.NetworkEvent;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.network.AddressIdRequest;
import com.teltarel.rxpharmacy.network.AddressRequest;
import com.teltarel.rxpharmacy.network.JsonRequest;

public class AddAddressActivity extends BaseAddressActivity {

    @Override
    protected AddressRequest createRequest(Context context, Account account, Address address, JsonRequest.ResponseListener<Void> responseListener) {
        return new AddressIdRequest(this, account, address, responseListener);
    }

    @Override
    protected int getSubmitLabelRes() {
        return R.string.add_address;
    }

    @Override
    protected int getErrorMessageRes() {
        return R.string.add_address_network_error;
    }

    @Override
    protected int getTitleRes() {
        return R.string.add_address_title;
    }

    @Override
    protected Address getEditableAddress() {
        Account account;
        // No Address is created until the session data and its account are loaded, so a submit
        // before then saves nothing.
        if (this.addressData == null || (account = this.addressData.getAccount()) == null) {
            return null;
        }
        return new Address(account.getAccountId());
    }

    @Override
    protected void trackSaveAction(boolean saved) {
        // Success is tracked asynchronously and failure synchronously, through the same
        // ADD_ADDRESS event.
        if (saved) {
            AnalyticsTracker.getInstance().trackActionAsync(NetworkEvent.ADD_ADDRESS);
        } else {
            AnalyticsTracker.getInstance().trackAction(NetworkEvent.ADD_ADDRESS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_ADD_ADDRESS);
    }
}
