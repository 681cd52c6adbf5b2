package com.teltarel.rxpharmacy.medication;

import android.content.Context;
import android.os.Bundle;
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
import com.teltarel.rxpharmacy.network.MedicationRequest;
import com.teltarel.rxpharmacy.network.MedicationRequestBase;
import com.teltarel.rxpharmacy.refill.RefillManager;

import java.util.ArrayList;

/**
 * Activity for adding medications to the active account.
 */
public class AddMedicationActivity extends BaseMedicationActivity {
  /**
   * Pre-selects the given profile in the profile spinner box.
   *
   * @param medication is the profile to select by default in the spinner box.
   *                   Specify <b>null</b> to not pre-select.
   */
  private void selectMedication(final Profile medication) {
    if (medication == null) {
      return;
    }

    // getPosition relies on Profile equality; a profile that is not in the adapter gives a
    // negative index and the current spinner selection is kept.
    final int index = profileAdapter.getPosition(medication);
    if (index < 0) {
      return;
    }

    profileSpinner.setSelection(index);
  }

  /**
   * @see BaseMedicationActivity#createMedicationRequest(Context, Account, Prescription, JsonRequest.ResponseListener)
   */
  @Override
  protected MedicationRequestBase createMedicationRequest(Context context, Account account,
                                                          Prescription medication,
                                                          JsonRequest.ResponseListener<Void> responseListener) {
    return new MedicationRequest(this, account, medication, responseListener);
  }

  /**
   * Actions that execute when data is successfully loaded.
   */
  @Override
  protected void onDataLoaded() {
    super.onDataLoaded();

    if (medicationData == null) {
      return;
    }

    // If a pending refill request exists and there are profiles, then select the profile.
    final RefillManager refillManager = RefillManager.getInstance();
    final ArrayList<Profile> profiles = medicationData.getProfiles();
    Profile profile = null;
    // The size check repeats the emptiness test; either one keeps profiles.get(0) below from being
    // reached on an empty list.
    if (refillManager.hasPendingRefill() && !CommonUtils.isEmptyCollection(profiles) && profiles.size() >= 1) {
      final String profileId = refillManager.getSelectedProfileId();
      // A null or empty pending ID means no particular profile was asked for, so the first profile
      // is used instead.
      if (!TextUtils.isEmpty(profileId)) {
        // Try to find the profile with the specified ID.
        for (final Profile targetProfile : profiles) {
          // Comparing from the pending ID side means a profile with a null ID does not throw, and
          // the first match wins if IDs repeat.
          if (profileId.equals(targetProfile.getProfileId())) {
            profile = targetProfile;
            break;
          }
        }
      }
      else {
        // Select the first profile in the list if no profile ID is pending.
        profile = profiles.get(0);
      }

      // Select the profile, then clear the refill request.
      selectMedication(profile);
      // The pending flag is cleared only when a profile was found, so an unmatched ID stays
      // pending and is tried again on the next data load.
      if (profile != null) {
        refillManager.setPendingRefill(false);
      }
    }
  }

  /**
   * @see BaseMedicationActivity#getFailureMessageId()
   */
  @Override
  protected int getFailureMessageId() {
    return R.string.add_medication_network_error;
  }

  /**
   * @see BaseMedicationActivity#getSuccessMessageId()
   */
  @Override
  protected int getSuccessMessageId() {
    return R.string.add_medication_success_message;
  }

  /**
   * @see BaseMedicationActivity#getTitleResId()
   */
  @Override
  protected int getTitleResId() {
    return R.string.add_medication_title;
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
    // Any text in either field counts as unsaved, because an add screen starts with both fields
    // empty.
    return !TextUtils.isEmpty(rxNumber) || !TextUtils.isEmpty(rxName);
  }

  /**
   * Creates the prescription to process.
   *
   * @return A {@link Prescription} instance to process, or <b>null</b> if there is no account.
   */
  @Override
  protected Prescription createPrescription() {
    if (medicationData == null) {
      return null;
    }

    final Account account = medicationData.getAccount();
    if (account == null) {
      return null;
    }

    // Only the account ID is set here; the other fields are expected to be filled from the form
    // before the request is sent.
    return new Prescription(account.getAccountId());
  }

  /**
   * Performs initialization of the views.
   */
  @Override
  protected void initViews() {
    super.initViews();

    // The add screen shows only the add action, and it hides the refill fields because a new entry
    // has no refill history yet.
    addMedicationActionLayout.setVisibility(View.VISIBLE);
    editMedicationActionLayout.setVisibility(View.GONE);

    refillsRemainingContainer.setVisibility(View.GONE);
    lastRefillDateContainer.setVisibility(View.GONE);

    addMedicationButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        saveMedication();
      }
    });
  }

  /**
   * Handles when the add request fails.
   */
  @Override
  protected void onRequestFailed(final ProfileContext profileContext,
                                 final LocationContext locationContext) {
    // Failures are tracked synchronously, while successes are tracked with the async variant.
    AnalyticsTracker.getInstance().trackActionWithContexts(NetworkEvent.ADD_MEDICATION,
                                                           profileContext, locationContext);
  }

  /**
   * Asynchronous handler for handling when the add request succeeds.
   */
  @Override
  protected void onRequestSucceeded(final ProfileContext profileContext,
                                    final LocationContext locationContext) {
    AnalyticsTracker.getInstance().trackActionAsyncWithContexts(NetworkEvent.ADD_MEDICATION,
                                                                profileContext, locationContext);
  }

  /**
   * @see BaseMedicationActivity#onCreate(Bundle)
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Mark a refill request as pending so that the profile gets selected once data is loaded.
    final RefillManager refillManager = RefillManager.getInstance();
    // This is set on every create, so each time the add screen opens, a profile gets picked again
    // in onDataLoaded.
    refillManager.setPendingRefill(true);
  }

  @Override
  protected void onResume() {
    super.onResume();

    AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_ADD_MEDICATIONS);
  }
}
