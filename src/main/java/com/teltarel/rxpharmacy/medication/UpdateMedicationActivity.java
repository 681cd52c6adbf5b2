package com.teltarel.rxpharmacy.medication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.contexts.LocationContext;
import com.teltarel.rxpharmacy.analytics.contexts.ProfileContext;
import com.teltarel.rxpharmacy.analytics.NetworkEvent;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.MedicationRequestBase;
import com.teltarel.rxpharmacy.network.UpdateMedicationRequest;

import java.util.ArrayList;

/**
 * Activity for editing medications of the active account.
 */
public class UpdateMedicationActivity extends BaseMedicationActivity {
  /**
   * Cached Rx number before user saves any changes.
   */
  private String originalName;

  /**
   * Cached medication name before user saves any changes.
   */
  private String originalDosage;

  /**
   * The medication information being edited.
   */
  private Prescription medication;

  /**
   * Unique identifier to use for addressing the specific medication.
   */
  private String medicationId;

  /**
   * Deletes the medication being edited.
   */
  private void saveChanges() {
    // Verify our input assumptions.
    if (medicationData == null) {
      // Without loaded data or an account the delete cannot be addressed, so the click does
      // nothing.
      return;
    }

    final Account account = medicationData.getAccount();
    if (account == null) {
      return;
    }

    // Get the profile for the given medication (if applicable).
    Profile profile = null;
    if (medication != null) {
      // A medication with no matching profile leaves profile null, and it is still passed to the
      // deleter.
      profile = CommonUtils.findItemByKey(this.medicationData, medication.getProfileId());
    }

    final MedicationDeleter deleter = new MedicationDeleter(this, account, medication, profile,
                                                            loadingSpinner);
    // 4 is View.INVISIBLE: the spinner keeps its space once the delete has finished.
    deleter.setVisibility(View.INVISIBLE);
    // A deleted medication leaves nothing to edit, so the screen closes on success.
    deleter.setFinishOnSuccess(true);
    // The delete asks for confirmation first, so a tap on the button alone does not remove the
    // entry.
    deleter.showConfirmDialog();
  }

  /**
   * Starts the update activity using the specified medication data.
   *
   * @param context     The activity from which to start the activity.
   * @param medication  The medication information to edit.
   * @param displayFull Specify <b>true</b> to allow switching the profile; otherwise, specify
   *                    <b>false</b> to show the profile name in read-only mode.
   */
  public static void start(final Activity context, final Prescription medication,
                           final boolean displayFull) {
    if (medication == null || context == null) {
      return;
    }

    final Intent targetIntent = new Intent(context, UpdateMedicationActivity.class);
    // Only the ID is passed, and the activity looks the medication up again in the loaded data;
    // these extra keys must match the ones read in onPreLoad.
    targetIntent.putExtra("rxpharmacy.medication.EXTRA_MEDICATION_ID", medication.getMedicationId());
    targetIntent.putExtra("rxpharmacy.medication.EXTRA_ALLOW_PROFILE_SWITCH", displayFull);
    context.startActivity(targetIntent);
  }

  /**
   * Captures the original Rx number and name of the medication so that unsaved changes can be
   * detected later.
   */
  private void captureOriginalValues() {
    // Despite the field names, originalName holds the Rx number text and originalDosage holds the
    // medication name text.
    originalName = rxNumberInput.getText().toString();
    originalDosage = medicationNameInput.getText().toString();
  }

  /**
   * Updates the UI with the medication refill information.
   */
  private void updateRefillDate() {
    final Context context = getApplicationContext();

    // Check whether there's a valid date to show. If there isn't, then hide the UI elements.
    final Long lastRefilledMillis = medication.getLastRefilledMillis();
    // A null or non-positive timestamp counts as no refill date, and the container is hidden.
    final boolean hasValidDate = (lastRefilledMillis != null && lastRefilledMillis > 0);
    lastRefillDateContainer.setVisibility(hasValidDate ? View.VISIBLE : View.GONE);

    // Update the date.
    lastRefillDateInput.setText(CommonUtils.formatLastRefillDate(context, lastRefilledMillis,
                                                                 false));
  }

  /**
   * Updates the UI with the number of refills the user has remaining.
   */
  private void updateQuantity() {
    final Integer numberOfRefillsLeft = medication.getNumberOfRefillsLeft();
    // Zero refills left is still shown; only a null count hides the row.
    refillsRemainingContainer.setVisibility((numberOfRefillsLeft != null) ? View.VISIBLE : View.GONE);

    // Update the textbox declaring the number of refills left.
    if (numberOfRefillsLeft != null) {
      refillsRemainingInput.setText(numberOfRefillsLeft.toString());
    }
  }

  /**
   * Shows the given profile's name and pre-selects it in the profile spinner box.
   *
   * @param medication is the profile to select by default in the spinner box.
   *                   Specify <b>null</b> to not pre-select.
   */
  private void selectSavedMedication(final Profile medication) {
    if (medication == null) {
      return;
    }

    // The name is set before the index check, so the read-only label shows even when the profile
    // is not in the spinner.
    this.profileNameText.setText(medication.getFullName());

    final int index = profileAdapter.getPosition(medication);
    if (index < 0) {
      return;
    }

    profileSpinner.setSelection(index);
  }

  /**
   * Creates the network request object to send the update information to the medication server.
   *
   * @param context          The context to use for the network request.
   * @param account          The account to which the medication information will be updated.
   * @param medication       The medication to update.
   * @param responseListener The response listener to notify after the request.
   * @return A {@link MedicationRequestBase} for the medication information to include in the request.
   */
  @Override
  protected MedicationRequestBase createMedicationRequest(Context context, Account account,
                                                          Prescription medication,
                                                          JsonRequest.ResponseListener<Void> responseListener) {
    return new UpdateMedicationRequest(this, account, medication, responseListener);
  }

  /**
   * Initializes the views on the page to prepare it for use.
   */
  @Override
  protected void onDataLoaded() {
    super.onDataLoaded();

    if (medicationData == null || medication == null) {
      return;
    }

    // Update the views, using the barcode that the user scanned as the Rx number (if any).
    rxNumberInput.setText(TextUtils.isEmpty(scannedBarcode) ? medication.getRxNumber() :
                          scannedBarcode);
    medicationNameInput.setText(medication.getRxName());
    // The values are captured after the fields are filled, so a scanned barcode that differs from
    // the stored Rx number already counts as an unsaved change.
    captureOriginalValues();

    // Update the item's quantity and refill date.
    updateQuantity();
    updateRefillDate();

    // Select the saved profile which will also be shown in read-only mode.
    selectSavedMedication(medication.getPharmacy());
  }

  /**
   * Gets the message to display to the user when a request has failed.
   *
   * @return The resource ID of the message to display to the user indicating that their request
   * has failed to be processed.
   */
  @Override
  protected int getFailureMessageId() {
    return R.string.update_medication_network_error;
  }

  /**
   * Gets the message to display to the user when a request has been successfully processed.
   *
   * @return The resource ID of the message to display to the user indicating that their request
   * processed successfully.
   */
  @Override
  protected int getSuccessMessageId() {
    return R.string.update_medication_success_message;
  }

  /**
   * Gets the resource ID of the activity's title.
   *
   * @return The resource ID of the page title.
   */
  @Override
  protected int getTitleResId() {
    return R.string.update_medication_title;
  }

  /**
   * Gets whether the user has made any unsaved changes.
   *
   * @return A value of <b>true</b> if they have made changes that were not saved; otherwise,
   * <b>false</b>.
   */
  @Override
  protected boolean hasUnsavedChanges() {
    final String rxNumber = rxNumberInput.getText().toString();
    final String rxName = medicationNameInput.getText().toString();

    // Indicates whether any of the fields have been changed with respect to the original values.
    final boolean hasNumberChanged = !TextUtils.equals(rxNumber, originalName);
    final boolean hasNameChanged = !TextUtils.equals(rxName, originalDosage);
    return hasNumberChanged || hasNameChanged;
  }

  /**
   * Finds the medication being edited once the medication data has been retrieved.
   */
  @Override
  protected void onLoaderResultSet() {
    super.onLoaderResultSet();
    if (medicationData == null) {
      medication = null;
      return;
    }

    final ArrayList<Prescription> items = medicationData.getAllItems();
    // With no ID or no items there is nothing to edit, so the activity closes instead of showing a
    // blank form.
    if (TextUtils.isEmpty(medicationId) || CommonUtils.isEmptyCollection(items)) {
      // There isn't enough information to show in this screen so close the activity.
      finish();
    }
    else {
      // Find the target medication by its ID in the local application's data.
      for (final Prescription item : items) {
        // Matching is done from the ID side, so items with a null medication ID are skipped
        // safely, and the first match wins.
        if (medicationId.equals(item.getMedicationId())) {
          medication = item;
          break;
        }
      }

      // If the medication to update can't be found, then close the activity.
      if (medication == null) {
        finish();
      }
    }
  }

  /**
   * Actions performed before the loader starts.
   */
  @Override
  protected void onPreLoad() {
    super.onPreLoad();

    // Load the intent parameters from the caller.
    final Intent intent = getIntent();
    if (intent == null) {
      return;
    }

    this.medicationId = intent.getStringExtra("rxpharmacy.medication.EXTRA_MEDICATION_ID");

    // Determine whether the profile spinner box will be shown or just the single profile name.
    final boolean allowProfileSwitch = intent.getBooleanExtra("rxpharmacy.medication.EXTRA_ALLOW_PROFILE_SWITCH", true);
    // Exactly one of the spinner or the read-only name is visible at a time.
    profileSpinner.setVisibility(allowProfileSwitch ? View.VISIBLE : View.GONE);
    profileNameText.setVisibility(allowProfileSwitch ? View.GONE : View.VISIBLE);
  }

  /**
   * Gets the prescription to process.
   *
   * @return The {@link Prescription} instance being edited.
   */
  @Override
  protected Prescription createPrescription() {
    // A null field returns null, and the base class can use that as a sign that there is nothing
    // to save.
    return (this.medication == null) ? null : this.medication;
  }

  /**
   * Performs initialization of the views.
   */
  @Override
  protected void initViews() {
    super.initViews();

    // Update the view visibility.
    addMedicationActionLayout.setVisibility(View.GONE);
    editMedicationActionLayout.setVisibility(View.VISIBLE);

    // Setup the click handlers.
    deleteMedicationButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Despite its name, saveChanges runs the delete flow; the save button uses saveMedication.
        saveChanges();
      }
    });

    saveChangesMedicationButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        saveMedication();
      }
    });
  }

  /**
   * Handles when the update request fails.
   */
  @Override
  protected void onRequestFailed(final ProfileContext profileContext,
                                 final LocationContext locationContext) {
    AnalyticsTracker.getInstance().trackActionWithContexts(NetworkEvent.EDIT_MEDICATION,
                                                           profileContext, locationContext);
  }

  /**
   * Asynchronous handler for handling when the update request succeeds.
   */
  @Override
  protected void onRequestSucceeded(final ProfileContext profileContext,
                                    final LocationContext locationContext) {
    AnalyticsTracker.getInstance().trackActionAsyncWithContexts(NetworkEvent.EDIT_MEDICATION,
                                                                profileContext, locationContext);
  }

  @Override
  protected void onResume() {
    super.onResume();

    AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_EDIT_MEDICATIONS);
  }
}
