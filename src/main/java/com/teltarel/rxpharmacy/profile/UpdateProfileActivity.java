/*
 * Configures the shared profile editor for changing an existing profile. start passes only the
 * profile id as an intent extra. onSetupViews reads that id, and onProfileReady looks the profile
 * up in the session's profiles, finishing the activity if none matches. selectProfileLocation
 * fills the form from that profile. The delete button opens a confirm dialog whose positive button
 * sends a DeactivateProfileRequest, and the activity finishes when the request succeeds.
 */
package com.teltarel.rxpharmacy.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.contexts.LocationContext;
import com.teltarel.rxpharmacy.analytics.contexts.MobileAddProfileContext;
import com.teltarel.rxpharmacy.analytics.contexts.ProfileContext;
import com.teltarel.rxpharmacy.analytics.NetworkEvent;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.network.DateFormats;
import com.teltarel.rxpharmacy.network.DeactivateProfileRequest;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.PatientProfileRequest;
import com.teltarel.rxpharmacy.network.PatientProfileUpdateRequest;
import com.teltarel.rxpharmacy.network.RequestManager;

import java.util.ArrayList;
import java.util.Calendar;

public class UpdateProfileActivity extends BaseProfileEditActivity {

    /**
     * Stays null until onProfileReady finds the profile whose id matches profileId.
     */
    private Profile profile;
    /**
     * Read from the "rxpharmacy.profile.PROFILE_ID" extra, which must match the key that start
     * writes.
     */
    private String profileId;

    /**
     * Holds the dialog while it is shown. Cancelling or pressing the negative button resets it to
     * null.
     */
    private AlertDialog deleteDialog;

    @Override
    protected PatientProfileRequest createRequest(Account account,
                                                  Profile profile,
                                                  String deviceId,
                                                  JsonRequest.ResponseListener<String> listener) {
        // The device id is not passed to the update request.
        return new PatientProfileUpdateRequest(this, account, profile, listener);
    }

    @Override
    protected Profile getProfileToEdit() {
        return profile;
    }

    @Override
    protected int getTitleRes() {
        return R.string.update_profile_title;
    }

    @Override
    protected int getRequestErrorRes() {
        return R.string.update_profile_network_error;
    }

    @Override
    protected int getLocationMissingRes() {
        return R.string.update_profile_error;
    }

    @Override
    protected int getEditButtonTextRes() {
        return R.string.save_changes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rxNumberContainer.setVisibility(View.GONE);
        deleteButton.setVisibility(View.VISIBLE);
        bindDeleteButton();
    }

    @Override
    protected void onSetupViews() {
        super.onSetupViews();

        final Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        profileId = intent.getStringExtra("rxpharmacy.profile.PROFILE_ID");
    }

    @Override
    protected void onProfileReady() {
        // The lookup depends on profileId having been set by onSetupViews beforehand. The loop
        // keeps the first profile whose id matches.
        super.onProfileReady();
        if (sessionData == null) {
            profile = null;
            return;
        }
        final ArrayList<Profile> profiles = sessionData.getProfiles();
        // With no id or no profiles there is nothing to edit, so the screen closes.
        if (TextUtils.isEmpty(profileId) || CommonUtils.isEmptyCollection(profiles)) {
            finish();
            return;
        }
        for (Profile p : profiles) {
            if (profileId.equals(p.getProfileId())) {
                profile = p;
                break;
            }
        }
        if (profile == null) {
            finish();
        }
    }

    @Override
    protected void selectProfileLocation() {
        super.selectProfileLocation();

        if (sessionData == null || profile == null) {
            return;
        }

        // The final local copy lets the rest of the method read a single reference.
        final Profile profile = this.profile;

        firstNameField.setText(profile.getFirstName());
        lastNameField.setText(profile.getLastName());
        phoneField.setText(profile.getFormattedPhone());

        final String dateOfBirthStr = profile.getDateOfBirth();
        // Reformats the API birth date to MM/dd/yyyy for display; one that fails to parse shows
        // nothing.
        final Calendar dobCalendar = CommonUtils.parseDate(DateFormats.createUtcDateFormat(), dateOfBirthStr);
        final String dob = (dobCalendar != null) ? DateFormat.format("MM/dd/yyyy", dobCalendar).toString() : null;
        birthdayField.setText(dob);

        // The location picker is set from the profile's settings after the text fields are filled.
        selectLocation(profile.getProfileSettings());
    }

    private void bindDeleteButton() {
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog();
            }
        });
    }

    private void showDeleteDialog() {
        // Skips showing a dialog on an activity that is already finishing.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DeleteProfileDialog);
        builder.setTitle(R.string.delete_profile_title);
        builder.setMessage(R.string.delete_profile_message);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteProfile();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteDialog = null;
            }
        });
        deleteDialog = builder.create();
        // The window feature has to be requested before the dialog is shown.
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                deleteDialog = null;
            }
        });
        deleteDialog.show();
    }

    /**
     * Returns without a request when the session, account or profile is missing. The analytics
     * contexts are built before sending so both callbacks reuse the same values.
     */
    private void deleteProfile() {
        if (sessionData == null) {
            return;
        }
        final Account account = sessionData.getAccount();
        if (account == null) {
            return;
        }
        final Profile profile = getProfileToEdit();
        if (profile == null) {
            return;
        }
        loadingSpinner.setVisibility(View.VISIBLE);
        final ProfileContext profileContext = new ProfileContext();
        profileContext.setProfileId(profile.getProfileId());
        final LocationContext locationContext = new LocationContext();
        locationContext.setLocationId(profile.getDefaultLocationId());
        DeactivateProfileRequest request = new DeactivateProfileRequest(this, account, profile, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                AnalyticsTracker.getInstance().trackActionAsyncWithContexts(NetworkEvent.REMOVE_PROFILE, profileContext, locationContext);
                hideLoading();
                SnackbarUtils.showToast(UpdateProfileActivity.this, R.string.delete_profile_success_message);
                // On success the activity closes after the toast. On error it stays open and shows
                // a snackbar anchored to the loading spinner.
                finish();
            }

            @Override
            public void onError(VolleyError e) {
                AnalyticsTracker.getInstance().trackActionWithContexts(NetworkEvent.REMOVE_PROFILE, profileContext, locationContext);
                hideLoading();
                SnackbarUtils.showShort(UpdateProfileActivity.this, loadingSpinner, R.string.delete_profile_error_message);
            }
        });
        RequestManager.getInstance().addRequest(context, request);
    }

    @Override
    protected void onLocationChanged(PharmacyLocation pharmacyLocation) {
        super.onLocationChanged(pharmacyLocation);
    }

    /**
     * Does nothing if either argument is null. Only the profile id travels in the intent, and the
     * activity re-resolves the profile from the session.
     */
    public static void start(Activity activity,
                             Profile profile) {
        if (profile == null || activity == null) {
            return;
        }
        Intent intent = new Intent(activity, UpdateProfileActivity.class);
        intent.putExtra("rxpharmacy.profile.PROFILE_ID", profile.getProfileId());
        activity.startActivity(intent);
    }

    @Override
    protected void applyUpdateData(ProfileContext profileCtx, LocationContext locationCtx, MobileAddProfileContext addProfileCtx) {
        // Tracks EDIT_PROFILE with only the profile and location contexts, ignoring addProfileCtx.
        AnalyticsTracker.getInstance().trackActionWithContexts(NetworkEvent.EDIT_PROFILE, profileCtx, locationCtx);
    }

    @Override
    protected void applyCreatedData(ProfileContext profileCtx, LocationContext locationCtx, MobileAddProfileContext addProfileCtx) {
        AnalyticsTracker.getInstance().trackActionAsyncWithContexts(NetworkEvent.EDIT_PROFILE, profileCtx, locationCtx);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_EDIT_PROFILE);
    }
}
