/*
 * List fragment for the user's saved addresses, built on RecyclerListFragment. It supplies the
 * empty-state texts and icon, and AddAddressActivity as the screen to open for adding. Each loaded
 * SessionData is pushed into an AddressAdapter that the fragment creates and keeps. It also logs a
 * page view on every resume.
 */
package com.teltarel.rxpharmacy.address;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.RecyclerListFragment;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.model.SessionData;

public class AddressFragment extends RecyclerListFragment {
    private AddressAdapter addressAdapter;

    @Override
    protected int getHeaderTextRes() {
        return R.string.empty_address_header;
    }

    @Override
    protected int getRegisteredMessageRes() {
        return R.string.guest_state_address_message;
    }

    @Override
    protected int getUnregisteredMessageRes() {
        return R.string.empty_address_message;
    }

    @Override
    protected String getSubtitle() {
        return getString(R.string.your_addresses_screen_title);
    }

    @Override
    protected int getIconRes() {
        return R.drawable.vector_icon_store_black;
    }

    @Override
    protected Class<?> getTargetActivityClass() {
        return AddAddressActivity.class;
    }

    @Override
    protected void onDataLoaded(SessionData sessionData) {
        // Data that arrives before createAdapter has run, or a null result, is ignored rather than
        // shown.
        if (!(sessionData == null || this.addressAdapter == null)) {
            // Addresses are read from the session's address list.
            this.addressAdapter.setAddresses(sessionData.getAddresses());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_ADDRESSES);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The adapter is kept in a field so onDataLoaded can later hand it new addresses.
        this.addressAdapter = new AddressAdapter();
        return this.addressAdapter;
    }

    @Override
    protected int getUnregisteredActionRes() {
        return R.string.empty_address_button_label;
    }
}
