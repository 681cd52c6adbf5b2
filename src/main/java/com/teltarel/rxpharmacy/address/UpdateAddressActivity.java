/*
 * Edit screen for one existing address, built on BaseAddressActivity's form. start passes the
 * address id as an intent extra, and readIntentExtras reads it back. Each time session data loads,
 * onAddressDataChanged looks for the address with that id and closes the screen if it cannot be
 * found. Once the account is confirmed, onAddressLoaded copies the found address into the inputs.
 * The save sends an UpdateAddressRequest for that same Address object.
 */
package com.teltarel.rxpharmacy.address;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.NetworkEvent;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.network.AddressRequest;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.UpdateAddressRequest;

import java.util.ArrayList;
import java.util.Iterator;

public class UpdateAddressActivity extends BaseAddressActivity {
    private String addressId;
    private Address selectedAddress;

    public static void start(Activity activity, Address address) {
        // A null address or activity starts nothing.
        if (address != null && activity != null) {
            Intent intent = new Intent(activity, UpdateAddressActivity.class);
            // The address's id is what onAddressDataChanged matches against.
            intent.putExtra("rxpharmacy.address.EXTRA_ADDRESS_ID", address.getAddressId());
            activity.startActivity(intent);
        }
    }

    @Override
    protected AddressRequest createRequest(Context context, Account account, Address address, JsonRequest.ResponseListener<Void> responseListener) {
        return new UpdateAddressRequest(this, account, address, responseListener);
    }

    @Override
    protected void onAddressLoaded() {
        super.onAddressLoaded();
        // Inputs are filled only when a matching address was found; otherwise onAddressDataChanged
        // has already called finish.
        if (this.addressData != null && this.selectedAddress != null) {
            this.nameInput.setText(this.selectedAddress.getAddressName());
            this.line1Input.setText(this.selectedAddress.getAddressLine1());
            this.line2Input.setText(this.selectedAddress.getAddressLine2());
            this.cityInput.setText(this.selectedAddress.getCity());
            this.stateInput.setText(this.selectedAddress.getState());
            this.zipInput.setText(this.selectedAddress.getZipCode());
        }
    }

    @Override
    protected int getSubmitLabelRes() {
        return R.string.save_changes;
    }

    @Override
    protected int getErrorMessageRes() {
        return R.string.update_address_network_error;
    }

    @Override
    protected int getTitleRes() {
        return R.string.update_address_title;
    }

    @Override
    protected void onAddressDataChanged() {
        super.onAddressDataChanged();
        // Null data clears the selection, so getEditableAddress returns null and a submit sends
        // nothing.
        if (this.addressData == null) {
            this.selectedAddress = null;
            return;
        }
        ArrayList<Address> addresses = this.addressData.getAddresses();
        // With no id from the intent or no saved addresses, there is nothing to edit, so the
        // screen closes.
        if (TextUtils.isEmpty(this.addressId) || CommonUtils.isEmptyCollection(addresses)) {
            finish();
            return;
        }
        Iterator<Address> it = addresses.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Address next = it.next();
            // The first address whose id matches is taken.
            if (this.addressId.equals(next.getAddressId())) {
                this.selectedAddress = next;
                break;
            }
        }
        // If no id matched in the loop, the screen closes instead of showing an empty form.
        if (this.selectedAddress == null) {
            finish();
        }
    }

    @Override
    protected void readIntentExtras() {
        super.readIntentExtras();
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is null if the intent lacks it, which later makes onAddressDataChanged
            // finish the screen.
            this.addressId = intent.getStringExtra("rxpharmacy.address.EXTRA_ADDRESS_ID");
        }
    }

    @Override
    protected Address getEditableAddress() {
        // submitForm writes the form values into this object directly before building the request.
        return this.selectedAddress;
    }

    @Override
    protected void trackSaveAction(boolean saved) {
        if (saved) {
            // Success is tracked asynchronously and failure synchronously, through the same
            // EDIT_ADDRESS event.
            AnalyticsTracker.getInstance().trackActionAsync(NetworkEvent.EDIT_ADDRESS);
        } else {
            AnalyticsTracker.getInstance().trackAction(NetworkEvent.EDIT_ADDRESS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_EDIT_ADDRESS);
    }
}
