package com.teltarel.rxpharmacy.medication;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.analytics.contexts.LocationContext;
import com.teltarel.rxpharmacy.analytics.contexts.ProfileContext;
import com.teltarel.rxpharmacy.barcode.BarcodeCaptureActivity;
import com.teltarel.rxpharmacy.common.AddProfileItem;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.LocationSettings;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.MedicationRequestBase;
import com.teltarel.rxpharmacy.network.ParseFailureError;
import com.teltarel.rxpharmacy.network.RequestManager;
import com.teltarel.rxpharmacy.profile.AddProfileActivity;
import com.teltarel.rxpharmacy.profile.ProfileSelectorAdapter;

/**
 * Common form for the add and edit medication screens: the profile, the Rx number (typed or
 * scanned), the name with suggestions, and the save request.
 */
public abstract class BaseMedicationActivity extends ThemedToolbarActivity {
  /**
   * Request code of the barcode scanner started from this screen.
   */
  private static final int REQUEST_SCAN_BARCODE = 44;

  /**
   * The session data, once loaded; <b>null</b> until then.
   */
  protected SessionData medicationData;

  protected AppCompatSpinner profileSpinner;
  protected ProfileSelectorAdapter profileAdapter;
  protected TextView profileNameText;
  protected EditText rxNumberInput;
  protected AutoCompleteTextView medicationNameInput;
  protected View refillsRemainingContainer;
  protected TextView refillsRemainingInput;
  protected View lastRefillDateContainer;
  protected TextView lastRefillDateInput;
  protected View addMedicationActionLayout;
  protected View addMedicationButton;
  protected View editMedicationActionLayout;
  protected View saveChangesMedicationButton;
  protected View deleteMedicationButton;
  protected View loadingSpinner;

  /**
   * The Rx number read by the barcode scanner, if the user scanned one.
   */
  protected String scannedBarcode;

  private View barcodeButton;
  /**
   * Scan map and location of the profile selected now; both are null whenever the scan button is
   * hidden.
   */
  private String scanMap;
  private String scanLocationId;

  /**
   * Creates the request that sends the medication to the server.
   */
  protected abstract MedicationRequestBase createMedicationRequest(Context context, Account account,
                                                                   Prescription medication,
                                                                   JsonRequest.ResponseListener<Void> responseListener);

  /**
   * @return The resource ID of the message shown when the request fails.
   */
  protected abstract int getFailureMessageId();

  /**
   * @return The resource ID of the message shown when the request succeeds.
   */
  protected abstract int getSuccessMessageId();

  /**
   * @return The resource ID of the page title.
   */
  protected abstract int getTitleResId();

  /**
   * @return <b>true</b> if the form holds changes that were not saved.
   */
  protected abstract boolean hasUnsavedChanges();

  /**
   * @return The prescription the form is saved into, or <b>null</b> when there is nothing to save.
   */
  protected abstract Prescription createPrescription();

  protected abstract void onRequestFailed(ProfileContext profileContext,
                                          LocationContext locationContext);

  protected abstract void onRequestSucceeded(ProfileContext profileContext,
                                             LocationContext locationContext);

  /**
   * Called after the loaded data is stored and the profiles are in the spinner.
   */
  protected void onDataLoaded() {
  }

  /**
   * Called after the views are found, before the loader starts.
   */
  protected void initViews() {
  }

  /**
   * Called as soon as a loader result is stored in {@link #medicationData}, which may be null.
   */
  protected void onLoaderResultSet() {
  }

  /**
   * Called right before the loader starts.
   */
  protected void onPreLoad() {
  }

  @Override
  protected int getLayoutRes() {
    return R.layout.activity_edit_medication;
  }

  /**
   * Reads the form into the prescription and sends it. A missing profile or Rx number shows a
   * message and sends nothing; a visible spinner means a request is already running.
   */
  protected void saveMedication() {
    // Nothing can be saved before the loader has delivered.
    if (medicationData == null) {
      return;
    }

    final Account account = medicationData.getAccount();
    if (account == null) {
      return;
    }

    final Object selectedItem = profileSpinner.getSelectedItem();
    // The spinner also holds an add-profile entry, which is not a Profile and counts as no profile
    // selected.
    final Profile profile = (selectedItem instanceof Profile) ? (Profile) selectedItem : null;
    if (profile == null) {
      SnackbarUtils.showLong(this, rxNumberInput, R.string.profile_missing);
      return;
    }

    final String rxNumber = rxNumberInput.getText().toString();
    if (TextUtils.isEmpty(rxNumber)) {
      SnackbarUtils.showLong(this, rxNumberInput, R.string.rx_number_missing);
      return;
    }

    // A subclass can return null here to skip saving without showing a message.
    final Prescription medication = createPrescription();
    if (medication == null) {
      return;
    }

    // Checked only after the form checks, so an incomplete form still shows its message while a
    // request is running.
    if (loadingSpinner.getVisibility() == View.VISIBLE) {
      return;
    }
    loadingSpinner.setVisibility(View.VISIBLE);

    // The typed Rx number and name override what createPrescription set; the name is taken as
    // typed and may be empty.
    medication.setRxNumber(rxNumber);
    medication.setRxName(medicationNameInput.getText().toString());
    medication.setProfileId(profile.getProfileId());
    medication.setPharmacy(profile);

    // Fixed at send time so the callbacks report the profile and location this request used.
    final ProfileContext profileContext = new ProfileContext();
    profileContext.setProfileId(profile.getProfileId());
    final LocationContext locationContext = new LocationContext();
    locationContext.setLocationId(profile.getDefaultLocationId());

    final MedicationRequestBase request = createMedicationRequest(context, account, medication,
        new JsonRequest.ResponseListener<Void>() {
          @Override
          public void onError(VolleyError error) {
            // The subclass hook runs before the spinner hides and the failure message shows.
            onRequestFailed(profileContext, locationContext);
            hideLoading();
            // Parse failures show no message, as on the other edit screens.
            if (!(error instanceof ParseFailureError)) {
              SnackbarUtils.showLong(BaseMedicationActivity.this, rxNumberInput,
                                     getFailureMessageId());
            }
          }

          @Override
          public void onResponse(Void response) {
            onRequestSucceeded(profileContext, locationContext);
            hideLoading();
            // A toast, since finish closes the screen a snackbar would sit on.
            SnackbarUtils.showToast(BaseMedicationActivity.this, getSuccessMessageId());
            finish();
          }
        });
    RequestManager.getInstance().addRequest(context, request);
  }

  private void hideLoading() {
    // INVISIBLE keeps the spinner's space in the layout; the check in saveMedication only needs it
    // to be not VISIBLE.
    loadingSpinner.setVisibility(View.INVISIBLE);
  }

  /**
   * Closes the screen, first asking whether to drop unsaved changes.
   */
  private void closeScreen() {
    if (!hasUnsavedChanges()) {
      finish();
      return;
    }

    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.discard_changes_title);
    builder.setMessage(R.string.discard_changes_message);
    builder.setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        finish();
      }
    });
    // Cancel has no listener, so the dialog just closes and the form stays as it was.
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.create().show();
  }

  /**
   * The scan button shows when the location of the chosen profile (or the pharmacy's primary
   * location) allows scanning and has a scan map.
   */
  private void updateBarcodeVisibility() {
    // Cleared first so that every early return leaves the button hidden and no scan map from an
    // earlier profile behind.
    scanMap = null;
    scanLocationId = null;
    barcodeButton.setVisibility(View.GONE);

    if (medicationData == null) {
      return;
    }

    final Object selectedItem = profileSpinner.getSelectedItem();
    String locationId = (selectedItem instanceof Profile) ?
                        ((Profile) selectedItem).getDefaultLocationId() : null;
    // No profile selected, or a profile without a default location, falls back to the pharmacy's
    // primary location.
    if (TextUtils.isEmpty(locationId)) {
      final PharmacyLocation primaryLocation = medicationData.getPrimaryLocation();
      locationId = primaryLocation == null ? null : primaryLocation.getLocationId();
    }
    if (TextUtils.isEmpty(locationId)) {
      return;
    }

    final LocationSettings settings = medicationData.getStoreById(locationId);
    if (settings == null || !settings.isScanningEnabled(context) ||
        TextUtils.isEmpty(settings.getBarcodeScanMap())) {
      return;
    }

    scanMap = settings.getBarcodeScanMap();
    scanLocationId = locationId;
    barcodeButton.setVisibility(View.VISIBLE);
  }

  private void startBarcodeScan() {
    final Intent intent = new Intent(this, BarcodeCaptureActivity.class);
    // The scanner gets the map and location found by updateBarcodeVisibility; the button is only
    // visible once both are set.
    intent.putExtra("rxpharmacy.barcode.extra.EXTRA_SCAN_MAP", scanMap);
    intent.putExtra("rxpharmacy.barcode.extra.EXTRA_LOCATION_ID", scanLocationId);
    startActivityForResult(intent, REQUEST_SCAN_BARCODE);
  }

  private void applyThemeColor() {
    final Integer primaryColor = ThemeManager.getInstance().getPrimaryColor();
    // Without a primary color the buttons keep the tint from the layout.
    if (primaryColor == null) {
      return;
    }

    final ColorStateList tint = ColorStateList.valueOf(primaryColor);
    addMedicationButton.setBackgroundTintList(tint);
    saveChangesMedicationButton.setBackgroundTintList(tint);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only a successful scan started by this screen is used; cancelling leaves the Rx number as it
    // was.
    if (requestCode != REQUEST_SCAN_BARCODE || resultCode != Activity.RESULT_OK || data == null) {
      return;
    }

    final String barcode = data.getStringExtra("rxpharmacy.barcode.extra.EXTRA_BARCODE");
    if (TextUtils.isEmpty(barcode)) {
      return;
    }

    // The scanned code also goes into the field, where the user can still edit it before saving.
    scannedBarcode = barcode;
    rxNumberInput.setText(barcode);
  }

  @Override
  public void onBackPressed() {
    // Back goes through the same unsaved-changes check as the toolbar arrow.
    closeScreen();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setActionBarTitle(getTitleResId());

    profileSpinner = findViewById(R.id.profile_spinner);
    profileNameText = findViewById(R.id.profile_name);
    rxNumberInput = findViewById(R.id.rx_number);
    barcodeButton = findViewById(R.id.barcode);
    medicationNameInput = findViewById(R.id.rx_name);
    refillsRemainingContainer = findViewById(R.id.refills_remaining_container);
    refillsRemainingInput = findViewById(R.id.refills_remaining);
    lastRefillDateContainer = findViewById(R.id.last_refill_date_container);
    lastRefillDateInput = findViewById(R.id.last_refill_date);
    addMedicationActionLayout = findViewById(R.id.add_medication_action_layout);
    addMedicationButton = findViewById(R.id.add_medication_button);
    editMedicationActionLayout = findViewById(R.id.edit_medication_action_layout);
    saveChangesMedicationButton = findViewById(R.id.save_changes_medication_button);
    deleteMedicationButton = findViewById(R.id.delete_medication_button);
    loadingSpinner = findViewById(R.id.loading_spinner);

    // Applied again in onLoadFinished once the session data is in.
    applyThemeColor();

    profileAdapter = new ProfileSelectorAdapter(context);
    profileSpinner.setAdapter(profileAdapter);
    profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        final Object item = parent.getItemAtPosition(position);
        // The add entry opens the add-profile screen; the new profile arrives with the next load.
        if (item instanceof AddProfileItem) {
          startActivity(new Intent(BaseMedicationActivity.this, AddProfileActivity.class));
          profileSpinner.setSelection(0);
        }
        // Runs for every selection, so the scan button always follows the chosen profile's
        // location.
        updateBarcodeVisibility();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        updateBarcodeVisibility();
      }
    });

    medicationNameInput.setAdapter(new MedicationNameAdapter(context));

    // Stays hidden until updateBarcodeVisibility finds a location with scanning enabled and a scan
    // map.
    barcodeButton.setVisibility(View.GONE);
    barcodeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startBarcodeScan();
      }
    });

    toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        closeScreen();
      }
    });

    // Subclass hooks; moved above the findViewById calls they would see null views.
    initViews();
    onPreLoad();

    // Loader id 0 delivers the session data; a session without an account closes the screen.
    getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<SessionData>() {
      @Override
      public Loader<SessionData> onCreateLoader(int id, Bundle args) {
        return new RxDataLoader(context);
      }

      @Override
      public void onLoadFinished(Loader<SessionData> loader, SessionData sessionData) {
        medicationData = sessionData;
        // The hook runs for null data too, before the early return.
        onLoaderResultSet();
        if (sessionData == null) {
          return;
        }

        applyThemeColor();
        // Without an account nothing can be saved, so the screen closes.
        if (sessionData.getAccount() == null) {
          finish();
          return;
        }

        // Profiles go into the spinner before onDataLoaded, as that hook's doc promises, and the
        // scan button is then set for the new selection.
        profileAdapter.setProfiles(sessionData.getProfiles());
        onDataLoaded();
        updateBarcodeVisibility();
      }

      @Override
      public void onLoaderReset(Loader<SessionData> loader) {
      }
    });
  }
}
