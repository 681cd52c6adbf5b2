/*
 * Drives the registered-user refill screen. It loads session data through a loader, fills the
 * location, profile, delivery and address spinners, and builds the medication list for the
 * selected profile on RxHelper. It then turns the user's choices into a RefillDraft that is sent
 * as a RefillRequest. Spinner listeners chain the steps: a profile change picks that profile's
 * default location and address, and the location change that follows loads the store settings and
 * delivery options. Several flags carry intent across these asynchronous steps: a pending delivery
 * choice, a pending profile from a notification, and whether the default profile should be
 * reselected. Selected medications live in a map keyed by medication id, which is cleared on each
 * profile change.
 */
package com.teltarel.rxpharmacy.refill;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.address.AddAddressActivity;
import com.teltarel.rxpharmacy.address.AddressActivity;
import com.teltarel.rxpharmacy.address.AddressSpinnerAdapter;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.contexts.LocationContext;
import com.teltarel.rxpharmacy.analytics.contexts.ProfileContext;
import com.teltarel.rxpharmacy.analytics.contexts.RefillContext;
import com.teltarel.rxpharmacy.analytics.NetworkEvent;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.common.AddProfileItem;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.common.PhoneNumberFormatter;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.viewmodel.ProfileGroup;
import com.teltarel.rxpharmacy.medication.MedicationActivity;
import com.teltarel.rxpharmacy.medication.MedicationListAdapter;
import com.teltarel.rxpharmacy.medication.MedicationListBuilder;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.DeliveryMethod;
import com.teltarel.rxpharmacy.model.LocationSettings;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.model.RefillDraft;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.ParseFailureError;
import com.teltarel.rxpharmacy.network.RefillRequest;
import com.teltarel.rxpharmacy.network.RequestManager;
import com.teltarel.rxpharmacy.notification.RefillNotification;
import com.teltarel.rxpharmacy.profile.AddProfileActivity;
import com.teltarel.rxpharmacy.profile.IntegerSpinnerAdapter;
import com.teltarel.rxpharmacy.profile.LocationSpinnerAdapter;
import com.teltarel.rxpharmacy.profile.ProfileActivity;
import com.teltarel.rxpharmacy.profile.ProfileSelectorAdapter;
import com.teltarel.rxpharmacy.refill.guest.GuestRefillActivity;
import com.teltarel.rxpharmacy.refill.guest.GuestRefillManager;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.teltarel.rxpharmacy.rx.RxHelper;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.functions.Consumer;

public class RefillFragment extends Fragment {
    /**
     * Id under which the session-data loader is registered with this fragment's LoaderManager; it
     * is the only loader the fragment starts.
     */
    private static final int LOADER_ID = 0;

    protected LocationSpinnerAdapter locationAdapter;
    protected ProfileSelectorAdapter profileAdapter;
    protected IntegerSpinnerAdapter deliveryAdapter;
    protected AddressSpinnerAdapter addressAdapter;

    /**
     * Last session data delivered by the loader, or null before the first load or after a null
     * result; the spinners, the medication list and submitRefill all read from it.
     */
    private SessionData refillData;

    /**
     * Medications chosen for the refill, keyed by medication id so adding the same medication
     * twice keeps a single entry; created in onCreateView and cleared on every profile change.
     */
    private HashMap<String, Prescription> selectedMedications;
    /**
     * Set in onCreateView and onResume, and also when a notification names a profile; cleared only
     * once a default profile is found and selected in onLoadFinished.
     */
    private boolean shouldSelectDefaultProfile;
    /**
     * Set by handleProfileChanged and consumed by the next handleLocationChanged that finds store
     * settings, so the profile's default delivery type is applied only after that store's delivery
     * options are loaded.
     */
    private boolean pendingDeliverySelection;

    /**
     * Application context taken in onAttach; used for the adapters, the loader, the medication
     * builder and the request queue instead of the activity.
     */
    private Context appContext;
    /**
     * Profile id carried by a refill notification in the launching intent; once set it overrides
     * the stored selected profile when the default profile is chosen, and it is cleared after a
     * match is selected.
     */
    private String pendingNotificationProfile;
    /**
     * Delivery type code of the last selected profile, parsed by restoreDeliverySelection into a
     * delivery method id.
     */
    private String pendingDeliveryCode;

    private RecyclerView selectedMedicationList;
    private RecyclerView medicationListView;

    private MaterialButton refillButton;
    private MaterialButton signInButton;
    private MaterialButton guestButton;
    private TextView profileMissingView;
    private TextView emptyMedicationListView;
    private TextView manageProfilesButton;
    private TextView manageMedicationsButton;
    private TextView manageAddressesButton;

    private View registeredRefillContainer;
    private View loadingSpinnerView;
    private View emptyStateView;
    private View commentContainer;
    private View addressContainer;

    private EditText phoneNumberInput;
    private EditText commentsInput;

    private Spinner locationSpinner;
    private Spinner profileSpinner;
    private Spinner deliverySpinner;
    private Spinner addressSpinner;

    private ImageView emptyStateIcon;

    private SelectedMedicationAdapter selectedMedicationAdapter;
    private MedicationListAdapter medicationAdapter;

    /**
     * Store settings for the currently selected location, looked up in handleLocationChanged; null
     * when no location is selected or the store is unknown, which disables the comment filter and
     * the store check on address visibility.
     */
    private LocationSettings selectedSettings;

    private void clearSelectedMedications() {
        selectedMedications.clear();
    }

    /**
     * Resets the comment field and shows or hides it according to the selected store's settings,
     * applying that store's character limit as a length filter.
     */
    private void applyCommentFilter() {
        if (selectedSettings == null) {
            return;
        }

        // The text is cleared before the new filter is applied, so a comment typed for the
        // previous store never carries over to the new one.
        commentsInput.setText("");

        int commentLimit = selectedSettings.getCommentCharLimit();
        boolean allowsComments = selectedSettings.isAllowsComments();

        // A missing or non-positive limit falls back to 255: a store reporting 0 gets a
        // 255-character field, while one reporting 140 keeps 140.
        if (commentLimit <= 0) {
            commentLimit = 255;
        }

        commentContainer.setVisibility(allowsComments ? View.VISIBLE : View.GONE);

        if (allowsComments) {
            InputFilter filter = new InputFilter.LengthFilter(commentLimit);

            commentsInput.setFilters(new InputFilter[] {
                filter
            });
        }
    }

    protected void hideRefillProgress() {
        loadingSpinnerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the background work that turns the session data for one profile into grouped
     * medication items. It passes the shared selectedMedications map so the builder receives the
     * current selections.
     */
    private Callable<List<ProfileGroup>> createRefillCallable(final SessionData sessionData, final Profile profile) {
        return new Callable<List<ProfileGroup>>() {
            @Override
            public List<ProfileGroup> call() {
                return MedicationListBuilder.buildMedicationItems(appContext,
                        profile, sessionData, true, selectedMedications);
            }
        };
    }

    /**
     * Builds the result handler: it replaces the adapter's items and then recomputes whether the
     * list or the empty-list message is shown.
     */
    private Consumer<List<ProfileGroup>> createRefillCallback() {
        return new Consumer<List<ProfileGroup>>() {
            @Override
            public void accept(List<ProfileGroup> values) {
                medicationAdapter.setItems(values);
                updateMedicationVisibility();
            }
        };
    }

    /**
     * Runs the medication list build for the given profile through RxHelper.runSingle; the
     * callback updates the list view with the result.
     */
    private void loadRefillData(SessionData sessionData, Profile profile) {
        Callable<List<ProfileGroup>> work = createRefillCallable(sessionData, profile);
        Consumer<List<ProfileGroup>> callback = createRefillCallback();

        RxHelper.runSingle(work, callback);
    }

    /**
     * Validates the form and sends the refill. It returns quietly if the activity is gone or
     * finishing, or if there is no session data or account. Missing profile, medication or
     * location each show their own snackbar, and the draft's own isValid check shows a general
     * one. Only after all of these pass does it show the progress view and queue a RefillRequest
     * on the shared RequestManager.
     */
    private void submitRefill() {
        final Activity activity = getActivity();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        final SessionData sessionData = refillData;

        if (sessionData == null) {
            return;
        }

        final Account account = sessionData.getAccount();

        if (account == null) {
            return;
        }

        final String phoneNumber = phoneNumberInput.getText().toString();
        final String comments = commentsInput.getText().toString();
        final Object selectedProfileItem = profileSpinner.getSelectedItem();
        final Profile selectedProfile = (selectedProfileItem instanceof Profile) ? (Profile) selectedProfileItem : null;

        if (selectedProfile == null) {
            SnackbarUtils.showShort(activity, profileSpinner, R.string.profile_missing);
            return;
        }

        if (selectedMedications.isEmpty()) {
            SnackbarUtils.showShort(activity, profileSpinner, R.string.medications_missing);
            return;
        }

        final Object selectedLocationItem = locationSpinner.getSelectedItem();
        final PharmacyLocation selectedLocation = (selectedLocationItem instanceof PharmacyLocation) ?
                (PharmacyLocation) selectedLocationItem : null;

        // A location without an id is treated the same as no location, since the store settings
        // and analytics both rely on that id.
        if (selectedLocation == null || TextUtils.isEmpty(selectedLocation.getLocationId())) {
            SnackbarUtils.showShort(activity, profileSpinner, R.string.profile_location_missing);
            return;
        }

        final Object selectedDeliveryItem = deliverySpinner.getSelectedItem();
        // The delivery spinner holds Integer method ids; anything else, or no selection, leaves
        // the id null, and the draft then gets a null quantity.
        final Integer deliveryMethodId = (selectedDeliveryItem instanceof Integer) ? (Integer) selectedDeliveryItem : null;
        final boolean allowsAddress = deliveryMethodId != null && DeliveryMethod.isDeliveryOrMail(deliveryMethodId);
        final Object selectedAddressItem = addressSpinner.getSelectedItem();
        // An address is attached only when the delivery method is delivery or mail and the
        // selected address item is a real Address; otherwise null is passed, so an address left
        // selected for pickup is not sent.
        final Address selectedAddress = allowsAddress &&
                (selectedAddressItem instanceof Address) ? (Address) selectedAddressItem : null;

        // The draft is filled from the current selections, typed phone number and comment, and the
        // store settings, using the setters as named below.
        final RefillDraft refill = new RefillDraft(account);

        refill.setPharmacy(selectedProfile);
        refill.setMedication(selectedLocation);
        refill.setOptions(new ArrayList<>(selectedMedications.values()));
        refill.setQuantity(deliveryMethodId);
        refill.setPrescriber(selectedAddress);
        refill.setTitle(phoneNumber);
        refill.setSubtitle(comments);
        refill.setPolicy(selectedSettings);

        if (!refill.isValid()) {
            SnackbarUtils.showLong(getActivity(), profileSpinner, R.string.refill_data_missing);
            return;
        }

        // The visible progress view doubles as the in-flight marker, so a second tap while a
        // request is pending sends nothing. The check comes after validation, so validation
        // snackbars still appear.
        if (loadingSpinnerView.getVisibility() == View.VISIBLE) {
            return;
        }

        loadingSpinnerView.setVisibility(View.VISIBLE);

        // Analytics contexts are built before sending and captured by the listener, so both
        // outcomes report the same profile, location, delivery method, comment flag and medication
        // count.
        final ArrayList<Prescription> medications = refill.getOptions();
        final int medicationCount = (medications != null) ? medications.size() : 0;
        final ProfileContext profileContext = new ProfileContext();

        profileContext.setProfileId(selectedProfile.getProfileId());

        final LocationContext locationContext = new LocationContext();

        locationContext.setLocationId(selectedLocation.getLocationId());

        final RefillContext refillContext = new RefillContext();

        refillContext.setDeliveryMethod(DeliveryMethod.toDeliveryMethodName(deliveryMethodId));
        refillContext.setHasComments(!TextUtils.isEmpty(comments));
        refillContext.setMedicationCount(medicationCount);

        // Both callbacks hide the progress view, which lets the button submit again after an
        // error.
        final JsonRequest.ResponseListener<String> responseListener = new JsonRequest.ResponseListener<String>() {
            @Override
            public void onError(VolleyError error) {
                AnalyticsTracker.getInstance().trackActionWithContexts(
                        NetworkEvent.REFILL,
                        profileContext,
                        locationContext,
                        refillContext);

                hideRefillProgress();

                // Parse failures are tracked but produce no snackbar; only other Volley errors
                // show the network error message.
                if (!(error instanceof ParseFailureError)) {
                    SnackbarUtils.showLong(getActivity(), profileSpinner,
                            R.string.refill_network_error);
                }
            }

            @Override
            public void onSuccess(String result) {
                // The success count is read from RefillManager at response time and added to the
                // refill context before it is tracked.
                int medicationSuccessCount = RefillManager.getInstance().getSuccessCount();

                refillContext.setMedicationSuccessCount(medicationSuccessCount);

                AnalyticsTracker.getInstance().trackActionAsyncWithContexts(
                        NetworkEvent.REFILL,
                        profileContext,
                        locationContext,
                        refillContext);

                hideRefillProgress();

                Activity activity = getActivity();

                if (activity == null) {
                    return;
                }

                Intent intent = new Intent(activity, RefillConfirmationActivity.class);

                activity.startActivity(intent);

                // The host is finished only when it is RefillActivity, so the refill screen is not
                // left underneath the confirmation; other hosts stay in place.
                if (activity instanceof RefillActivity) {
                    activity.finish();
                }
            }
        };

        RefillRequest request = new RefillRequest(activity, account, refill, responseListener);

        RequestManager.getInstance().addRequest(appContext, request);
    }

    /**
     * Binds the medication list views and attaches a fresh MedicationListAdapter; it runs last in
     * onCreateView, so medicationAdapter exists before any loader result reaches
     * createRefillCallback.
     */
    private void bindViews(View view) {
        emptyMedicationListView = view.findViewById(R.id.emptyMedicationListTextView);
        profileMissingView = view.findViewById(R.id.profileMissingTextView);
        medicationListView = view.findViewById(R.id.medicationListRecyclerView);

        medicationAdapter = new MedicationListAdapter();

        medicationListView.setAdapter(medicationAdapter);
    }

    /**
     * Tints the empty-state icon and the buttons with the theme's primary color, and does nothing
     * when no primary color is set. It runs from onCreateView and again after each load.
     */
    private void applyThemeColors() {
        Integer themeColor = ThemeManager.getInstance().getPrimaryColor();

        if (themeColor == null) {
            return;
        }

        emptyStateIcon.setImageTintList(ColorStateList.valueOf(themeColor));

        signInButton.setBackgroundTintList(ColorStateList.valueOf(themeColor));
        guestButton.setBackgroundTintList(ColorStateList.valueOf(themeColor));
        refillButton.setBackgroundTintList(ColorStateList.valueOf(themeColor));

        manageProfilesButton.setTextColor(themeColor);
        manageMedicationsButton.setTextColor(themeColor);
        manageAddressesButton.setTextColor(themeColor);

        // Without an accent color the manage links keep the plain primary text color set just
        // above.
        Integer accentColor = ThemeManager.getInstance().getAccentColor();

        if (accentColor == null) {
            return;
        }

        // State lists match the first fitting spec, so the pressed state must come before the
        // empty spec that matches every state: a pressed link shows the accent color, otherwise
        // the primary color.
        ColorStateList colorStates = new ColorStateList(new int[][] {
                new int[]{ android.R.attr.state_pressed },
                new int[] { }
        }, new int[] {
                accentColor,
                themeColor
        });

        manageProfilesButton.setTextColor(colorStates);
        manageMedicationsButton.setTextColor(colorStates);
        manageAddressesButton.setTextColor(colorStates);
    }

    /**
     * Looks up the store settings for the new location, then refreshes the comment field, the
     * delivery options and the address visibility. It clears the delivery options when the
     * location, the session data or the store settings are missing.
     */
    protected void handleLocationChanged(PharmacyLocation location) {
        if (location == null || refillData == null) {
            deliveryAdapter.setItems(null);
            return;
        }

        String storeId = location.getLocationId();

        selectedSettings = refillData.getStoreById(storeId);

        if (selectedSettings == null) {
            deliveryAdapter.setItems(null);
            return;
        }

        applyCommentFilter();

        List<Integer> deliveryOptions = selectedSettings.getDeliveryOptions();

        deliveryAdapter.setItems(deliveryOptions);

        // Applied right after the delivery items are replaced, so the profile's default delivery
        // type is searched for among this store's options; the flag is cleared even if that type
        // is not offered.
        if (pendingDeliverySelection) {
            restoreDeliverySelection();
            pendingDeliverySelection = false;
        }

        // Address visibility is recomputed from whatever the delivery spinner now holds, because
        // replacing its items may change the selection without a delivery callback having run yet.
        Object selectedDeliveryItem = deliverySpinner.getSelectedItem();

        if (selectedDeliveryItem instanceof Integer) {
            updateAddressVisibility((Integer) selectedDeliveryItem);
        } else if (addressContainer != null) {
            addressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Applies a newly chosen profile: it arms the pending delivery choice, fills the phone number,
     * selects the profile's default location and address, and records the profile id in
     * RefillManager. Clearing the selections before reloading means the list built for this
     * profile starts with nothing selected. A null profile shows the missing-profile message
     * instead.
     */
    protected void handleProfileChanged(Profile profile) {
        if (profile == null) {
            showProfileMissing();
            return;
        }

        pendingDeliverySelection = true;
        pendingDeliveryCode = profile.getDefaultDeliveryType();

        String phoneNumber = profile.getFormattedPhone();

        phoneNumberInput.setText(phoneNumber);

        selectLocationById(profile.getDefaultLocationId());
        selectAddressById(profile.getDefaultAddressId());

        RefillManager.getInstance().setSelectedProfileId(profile.getProfileId());

        clearSelectedMedications();
        loadRefillData(refillData, profile);
    }

    /**
     * Selects the delivery option matching the pending delivery code; an unparseable code, or one
     * this store's adapter does not contain, leaves the current selection alone.
     */
    private void restoreDeliverySelection() {
        Integer deliveryMethodId = DeliveryMethod.parseDeliveryMethodId(pendingDeliveryCode);

        if (deliveryMethodId == null) {
            return;
        }

        int selectedPosition = deliveryAdapter.getPosition(deliveryMethodId);

        if (selectedPosition < 0) {
            return;
        }

        deliverySpinner.setSelection(selectedPosition);
    }

    /**
     * Shows the missing-profile message in place of both the medication list and its empty
     * message.
     */
    private void showProfileMissing() {
        profileMissingView.setVisibility(View.VISIBLE);
        emptyMedicationListView.setVisibility(View.GONE);
        medicationListView.setVisibility(View.GONE);
    }

    /**
     * Switches between the registered refill form and the empty state (sign in or guest),
     * depending on whether CommonUtils.isEnabled accepts the account.
     */
    private void updateRegisteredState(Account account) {
        boolean hasAccount = CommonUtils.isEnabled(account);
        int registeredVisibility = hasAccount ? View.VISIBLE : View.GONE;
        int emptyStateVisibility = hasAccount ? View.GONE : View.VISIBLE;

        emptyStateView.setVisibility(emptyStateVisibility);
        registeredRefillContainer.setVisibility(registeredVisibility);
    }

    /**
     * Shows the medication list only when the selected profile has items in the session data under
     * its profile id. A non-profile selection counts as empty. The missing-profile message is
     * always hidden here.
     */
    private void updateMedicationVisibility() {
        Object selectedProfile = profileSpinner.getSelectedItem();
        boolean itemsEmpty = true;

        if (selectedProfile instanceof Profile) {
            Profile profile = (Profile) selectedProfile;
            String profileId = profile.getProfileId();

            itemsEmpty = CommonUtils.isEmptyCollection(refillData.getItemsByKey(profileId));
        }

        int emptyListVisibility = itemsEmpty ? View.VISIBLE : View.GONE;
        int listVisibility = itemsEmpty ? View.GONE : View.VISIBLE;

        profileMissingView.setVisibility(View.GONE);
        emptyMedicationListView.setVisibility(emptyListVisibility);
        medicationListView.setVisibility(listVisibility);
    }

    /**
     * Shows the address picker for delivery or mail methods only. When store settings are known,
     * the store must also allow delivery details, so with no settings a delivery method alone is
     * enough.
     */
    private void updateAddressVisibility(int deliveryMethodId) {
        if (addressContainer == null) {
            return;
        }

        boolean allowsAddress = DeliveryMethod.isDeliveryOrMail(deliveryMethodId);

        if (selectedSettings != null) {
            allowsAddress = allowsAddress && selectedSettings.isAllowsDeliveryDetails();
        }

        int addressVisibility = allowsAddress ? View.VISIBLE : View.GONE;

        addressContainer.setVisibility(addressVisibility);
    }

    /**
     * Selects the address whose id matches; an empty id, or no match among the adapter's Address
     * items, leaves the spinner unchanged. Non-Address entries such as the add item are skipped.
     */
    private void selectAddressById(String addressId) {
        if (TextUtils.isEmpty(addressId)) {
            return;
        }

        int selectedPosition = -1;

        for (int i = 0; i < addressAdapter.getCount(); i++) {
            Object item = addressAdapter.getItem(i);

            if (item instanceof Address) {
                String itemAddressId = ((Address) item).getAddressId();

                if (addressId.equals(itemAddressId)) {
                    selectedPosition = i;
                    break;
                }
            }
        }

        if (selectedPosition < 0) {
            return;
        }

        addressSpinner.setSelection(selectedPosition);
    }

    /**
     * Selects the location whose id matches, or position 0 when the id is empty or no location
     * matches.
     */
    private void selectLocationById(String locationId) {
        // Falls back to the first item when no location matches
        int selectedPosition = 0;

        if (!TextUtils.isEmpty(locationId)) {
            // The search starts at position 1, so position 0 is reached only through the fallback.
            for (int i = 1; i < locationAdapter.getCount(); i++) {
                Object item = locationAdapter.getItem(i);

                if (item instanceof PharmacyLocation) {
                    String itemLocationId = ((PharmacyLocation) item).getLocationId();

                    if (locationId.equals(itemLocationId)) {
                        selectedPosition = i;
                        break;
                    }
                }
            }

            if (selectedPosition < 0) {
                return;
            }
        }

        locationSpinner.setSelection(selectedPosition);
    }

    /**
     * Selects the given profile in the spinner if the adapter knows it and its position is within
     * the spinner's count; a null profile shows the missing-profile message instead.
     */
    private void selectProfile(Profile defaultProfile) {
        if (defaultProfile == null) {
            showProfileMissing();
            return;
        }

        int selectedPosition = profileAdapter.getPosition(defaultProfile);

        if (selectedPosition < 0 || selectedPosition >= profileSpinner.getCount()) {
            return;
        }

        profileSpinner.setSelection(selectedPosition);
    }

    /**
     * Adds a medication to the selection, replacing any entry with the same medication id. It
     * needs onCreateView to have run, since the map is created there.
     */
    public void addMedication(Prescription medication) {
        selectedMedications.put(medication.getMedicationId(), medication);
    }

    /**
     * Removes the selection entry with this medication's id; removing one that was never added
     * changes nothing.
     */
    public void removeMedication(Prescription medication) {
        selectedMedications.remove(medication.getMedicationId());
    }

    /**
     * Reads any refill notification from the launching intent before starting the loader, so the
     * notification's profile is known when the first data arrives.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();

        if (activity != null) {
            RefillNotification notification = RefillNotification.fromIntent2(activity.getIntent());

            if (notification != null) {
                pendingNotificationProfile = notification.getPatientProfileId();
            }
        }

        getLoaderManager().initLoader(LOADER_ID, null, new LoaderManager.LoaderCallbacks<SessionData>() {
            // Creates the loader for the session data
            @Override
            public Loader<SessionData> onCreateLoader(int id, Bundle args) {
                // The loader is built on the application context, not on the activity.
                return new RxDataLoader(appContext);
            }

            // Called when the session data has been loaded
            @Override
            public void onLoadFinished(Loader<SessionData> loader, SessionData data) {
                // Stored even when null, which makes submitRefill and handleLocationChanged treat
                // the screen as having no data.
                refillData = data;

                if (data == null) {
                    return;
                }

                applyThemeColors();

                Account account = data.getAccount();

                updateRegisteredState(account);

                // Adapters are refilled on every load, so profiles, locations and addresses
                // changed on other screens appear when the data reloads.
                locationAdapter.setItems(data.getLocations());

                ArrayList<Profile> accountProfiles = data.getProfiles();

                profileAdapter.setProfiles(accountProfiles);

                ArrayList<Address> addresses = data.getAddresses();

                addressAdapter.setAddresses(addresses);

                boolean hasNotification = !TextUtils.isEmpty(pendingNotificationProfile);

                // A pending notification forces default-profile selection even if an earlier load
                // already cleared the flag.
                if (hasNotification) {
                    shouldSelectDefaultProfile = true;
                }

                // Picks the profile to preselect. The notification's profile wins over the id
                // stored in RefillManager; with no id at all, the first profile is used. If an id
                // is present but matches no profile, nothing is selected and both flags stay set
                // for the next load.
                if (shouldSelectDefaultProfile && !CommonUtils.isEmptyCollection(accountProfiles)) {
                    String defaultProfileId = RefillManager.getInstance().getSelectedProfileId();

                    if (hasNotification) {
                        defaultProfileId = pendingNotificationProfile;
                    }

                    Profile defaultProfile = null;

                    if (!TextUtils.isEmpty(defaultProfileId)) {
                        for (Profile profile : accountProfiles) {
                            String profileId = profile.getProfileId();

                            if (defaultProfileId.equals(profileId)) {
                                defaultProfile = profile;
                                break;
                            }
                        }
                    } else {
                        defaultProfile = accountProfiles.get(0);
                    }

                    if (defaultProfile != null) {
                        selectProfile(defaultProfile);
                        // The location is selected here as well, so the store settings follow the
                        // default profile even if the profile spinner's callback does not run
                        // again.
                        selectLocationById(defaultProfile.getDefaultLocationId());

                        shouldSelectDefaultProfile = false;
                        pendingNotificationProfile = null;
                    }
                }

                // Whichever profile the spinner now shows, default or user-chosen, gets its
                // medication list rebuilt from the new data.
                Object selectedProfileItem = profileSpinner.getSelectedItem();
                Profile selectedProfile = (selectedProfileItem instanceof Profile) ?
                        (Profile) selectedProfileItem : null;

                if (selectedProfile != null) {
                    loadRefillData(refillData, selectedProfile);
                }
            }

            // Called when the loader is reset
            @Override
            public void onLoaderReset(Loader<SessionData> loader) {
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only the application context is kept, so adapters, the loader and requests never hold
        // this activity.
        appContext = context.getApplicationContext();
    }

    /**
     * Inflates the layout, binds views, creates the four spinner adapters and the
     * selected-medication list, and wires every listener. No data is shown until onLoadFinished
     * fills the adapters.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_refill, container, false);

        registeredRefillContainer = rootView.findViewById(R.id.registered_refill_container);
        emptyStateView = rootView.findViewById(R.id.empty_state);
        emptyStateIcon = rootView.findViewById(R.id.emptyStateIcon);
        loadingSpinnerView = rootView.findViewById(R.id.loading_spinner);
        signInButton = rootView.findViewById(R.id.sign_in_button);
        guestButton = rootView.findViewById(R.id.guest_button);
        locationSpinner = rootView.findViewById(R.id.location_spinner);
        profileSpinner = rootView.findViewById(R.id.profile_spinner);
        deliverySpinner = rootView.findViewById(R.id.delivery_spinner);
        addressSpinner = rootView.findViewById(R.id.address_spinner);
        manageProfilesButton = rootView.findViewById(R.id.manage_profiles_button);
        manageMedicationsButton = rootView.findViewById(R.id.manage_medications_button);
        manageAddressesButton = rootView.findViewById(R.id.manage_addresses_button);

        phoneNumberInput = rootView.findViewById(R.id.phone_number);
        commentsInput = rootView.findViewById(R.id.comments);
        commentContainer = rootView.findViewById(R.id.comment_container);
        addressContainer = rootView.findViewById(R.id.address_container);
        refillButton = rootView.findViewById(R.id.refill_button);
        selectedMedicationList = rootView.findViewById(R.id.selected_medication_list);

        // Called before data loads so the buttons are tinted from the first frame whenever a theme
        // color is already known.
        applyThemeColors();

        locationAdapter = new LocationSpinnerAdapter(appContext);

        locationSpinner.setAdapter(locationAdapter);

        profileAdapter = new ProfileSelectorAdapter(appContext);

        profileSpinner.setAdapter(profileAdapter);

        deliveryAdapter = new IntegerSpinnerAdapter(appContext);

        deliverySpinner.setAdapter(deliveryAdapter);

        addressAdapter = new AddressSpinnerAdapter(appContext);

        addressSpinner.setAdapter(addressAdapter);

        selectedMedications = new HashMap<>();
        selectedMedicationAdapter = new SelectedMedicationAdapter();

        LinearLayoutManager layoutManager = new LinearLayoutManager(appContext, LinearLayoutManager.VERTICAL, false);

        selectedMedicationList.setLayoutManager(layoutManager);
        selectedMedicationList.setAdapter(selectedMedicationAdapter);
        selectedMedicationList.setNestedScrollingEnabled(false);

        // Arms default-profile selection for the first load after the view is created.
        shouldSelectDefaultProfile = true;

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegistrationActivity.start(getActivity());
            }
        });

        // The formatter watches the phone field as the user types; handleProfileChanged later
        // fills it with the profile's already formatted phone.
        phoneNumberInput.addTextChangedListener(new PhoneNumberFormatter(phoneNumberInput));

        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Only PharmacyLocation items trigger a change; other items in the location
                // adapter leave the current store settings in place.
                Object item = adapterView.getItemAtPosition(position);

                if (item instanceof PharmacyLocation) {
                    handleLocationChanged((PharmacyLocation) item);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                handleLocationChanged(null);
            }
        });

        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Object item = adapterView.getItemAtPosition(position);

                if (item instanceof Profile) {
                    Profile profile = (Profile) item;

                    handleProfileChanged(profile);
                } else if (item instanceof AddProfileItem) {
                    FragmentActivity activity = getActivity();

                    if (activity == null) {
                        return;
                    }

                    Intent intent = new Intent(activity, AddProfileActivity.class);

                    startActivity(intent);

                    profileSpinner.setSelection(0);
                } else {
                    // Any other item, such as a placeholder, is treated as having no profile.
                    showProfileMissing();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        deliverySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Object item = adapterView.getItemAtPosition(position);

                // Delivery items are Integer method ids; selecting anything else hides the address
                // picker.
                if (item instanceof Integer) {
                    Integer deliveryOptionCode = (Integer) item;

                    updateAddressVisibility(deliveryOptionCode);
                    return;
                }

                if (addressContainer != null) {
                    addressContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                if (addressContainer != null) {
                    addressContainer.setVisibility(View.GONE);
                }
            }
        });

        addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                FragmentActivity activity = getActivity();

                if (activity == null) {
                    return;
                }

                Object item = adapterView.getItemAtPosition(position);

                // The address spinner also reuses AddProfileItem for its add entry, which opens
                // the add-address screen and resets the selection to position 0; real addresses
                // need no handling here because submitRefill reads the selection directly.
                if (item instanceof AddProfileItem) {
                    Intent intent = new Intent(activity, AddAddressActivity.class);

                    startActivity(intent);

                    addressSpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        manageProfilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();

                if (activity == null) {
                    return;
                }

                Intent intent = new Intent(activity, ProfileActivity.class);

                startActivity(intent);
            }
        });

        manageMedicationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();

                if (activity == null) {
                    return;
                }

                Intent intent = new Intent(activity, MedicationActivity.class);

                startActivity(intent);
            }
        });

        manageAddressesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();

                if (activity == null) {
                    return;
                }

                Intent intent = new Intent(activity, AddressActivity.class);

                startActivity(intent);
            }
        });

        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guest refill state is reset before leaving, so the guest flow starts empty; the
                // host activity is then finished so this screen is not left behind it.
                GuestRefillManager.getInstance().reset(appContext);

                Activity activity = getActivity();

                if (activity == null) {
                    return;
                }

                Intent intent = new Intent(activity, GuestRefillActivity.class);

                activity.startActivity(intent);
                activity.finish();
            }
        });

        refillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRefill();
            }
        });

        bindViews(rootView);

        return rootView;
    }

    /**
     * Tracks the registered refill page when AnalyticsTracker reports settings, otherwise the
     * refill landing page. It then re-arms default-profile selection so the next load reselects
     * the stored or first profile.
     */
    @Override
    public void onResume() {
        super.onResume();

        boolean isRegistered = AnalyticsTracker.getInstance().getHasSettings();
        PageName trackPage = isRegistered ? PageName.PAGE_REGISTERED_REFILL : PageName.PAGE_REFILL_LANDING;

        AnalyticsTracker.getInstance().trackPageView(trackPage);

        shouldSelectDefaultProfile = true;
    }
}
