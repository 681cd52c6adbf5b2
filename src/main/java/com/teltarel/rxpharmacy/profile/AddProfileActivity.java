/*
 * Configures the shared profile editor for creating a new profile. It builds a blank Profile for
 * the signed-in account, sends it with a PatientProfileCreateRequest, shows the rx number field,
 * hides the delete button and tracks ADD_PROFILE events and the add-profile page view.
 */
package com.teltarel.rxpharmacy.profile;

import android.os.Bundle;
import android.view.View;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.contexts.LocationContext;
import com.teltarel.rxpharmacy.analytics.contexts.MobileAddProfileContext;
import com.teltarel.rxpharmacy.analytics.contexts.ProfileContext;
import com.teltarel.rxpharmacy.analytics.NetworkEvent;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.PatientProfileCreateRequest;
import com.teltarel.rxpharmacy.network.PatientProfileRequest;

public class AddProfileActivity extends BaseProfileEditActivity {

    @Override
    protected PatientProfileRequest createRequest(Account account,
                                                  Profile profile,
                                                  String deviceId,
                                                  JsonRequest.ResponseListener<String> listener) {
        // Unlike the update variant, the create request also receives the device id.
        return new PatientProfileCreateRequest(this, account, profile, deviceId, listener);
    }

    @Override
    protected Profile getProfileToEdit() {
        // Returns null when there is no session or account. Otherwise each call builds a fresh
        // Profile holding only the account id.
        if (sessionData == null) {
            return null;
        }
        Account account = sessionData.getAccount();
        if (account == null) {
            return null;
        }
        return new Profile(account.getAccountId());
    }

    @Override
    protected int getTitleRes() {
        return R.string.add_profile_title;
    }

    @Override
    protected int getRequestErrorRes() {
        return R.string.add_profile_network_error;
    }

    @Override
    protected int getLocationMissingRes() {
        return R.string.add_profile_error;
    }

    @Override
    protected int getEditButtonTextRes() {
        return R.string.add_person;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The visibility changes run after super.onCreate so the base setup completes first.
        super.onCreate(savedInstanceState);
        rxNumberContainer.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);
    }

    @Override
    protected void applyUpdateData(ProfileContext profileCtx, LocationContext locationCtx, MobileAddProfileContext addProfileCtx) {
        // Updates are tracked with the synchronous call and creations with the async one. Both
        // include the add-profile context.
        AnalyticsTracker.getInstance().trackActionWithContexts(NetworkEvent.ADD_PROFILE, profileCtx, locationCtx, addProfileCtx);
    }

    @Override
    protected void applyCreatedData(ProfileContext profileCtx, LocationContext locationCtx, MobileAddProfileContext addProfileCtx) {
        AnalyticsTracker.getInstance().trackActionAsyncWithContexts(NetworkEvent.ADD_PROFILE, profileCtx, locationCtx, addProfileCtx);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_ADD_PROFILE);
    }
}
