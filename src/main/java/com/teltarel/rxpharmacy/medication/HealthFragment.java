package com.teltarel.rxpharmacy.medication;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.common.RecyclerListFragment;
import com.teltarel.rxpharmacy.viewmodel.ProfileGroup;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.rx.RxHelper;

import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.functions.Consumer;

/**
 * Fragment for displaying health information for a patient.
 */
public class HealthFragment extends RecyclerListFragment {
  /**
   * Adapter for populating the RecyclerView of medications.
   */
  private MedicationListAdapter listAdapter;

  /**
   * Gets and prepares the list of medication data.
   *
   * @param sessionData The input session data loader instance.
   * @return Gets the list of medication data.
   */
  private List<ProfileGroup> loadMedications(final SessionData sessionData) {
    // The false flag is passed through to the list builder unchanged and decides which items are
    // built.
    return MedicationListBuilder.buildAllMedicationItems(appContext, sessionData, false);
  }

  /**
   * Starts loading profile data asynchronously.
   *
   * @param sessionData The input session loader object.
   */
  private void startLoading(final SessionData sessionData) {
    final Callable<List<ProfileGroup>> loadTask = createLoadTask(sessionData);
    // The account is read now, when loading starts, so the callback refreshes the views for that
    // account even if registration changes during the background work.
    final Consumer<List<ProfileGroup>> loadCallback = createLoadCallback(this.account);

    // The task runs off the main thread; the callback then gets the built list, and it touches the
    // adapter and views.
    RxHelper.runSingle(loadTask, loadCallback);
  }

  /**
   * Creates the callable task to execute in the background.
   *
   * @param sessionData The input session loader.
   * @return A {@link Callable} instance for loading health data in background. This method never
   * returns <b>null</b>.
   */
  private Callable<List<ProfileGroup>> createLoadTask(final SessionData sessionData) {
    return new Callable<List<ProfileGroup>>() {
      /**
       * Loads data about each profile.
       */
      @Override
      public List<ProfileGroup> call() {
        return loadMedications(sessionData);
      }
    };
  }

  /**
   * Creates an asynchronous callback to receive the result from retrieving the profile data.
   *
   * @param account The current active account instance.
   * @return A callback for handling the profile data once it has been received. This method never
   * returns <b>null</b>.
   */
  private Consumer<List<ProfileGroup>> createLoadCallback(final Account account) {
    return new Consumer<List<ProfileGroup>>() {
      @Override
      public void accept(final List<ProfileGroup> result) {
        // Update the UI with the given results.
        listAdapter.setItems(result);
        // The views are refreshed after the items are set, so the empty state can reflect the new
        // item count.
        updateViews(account);
      }
    };
  }

  /**
   * Gets the resource ID of the header text for this page.
   *
   * @return The string resource ID of the header text.
   */
  @Override
  protected int getHeaderTextRes() {
    return R.string.health_empty_state_title;
  }

  /**
   * Gets the message for showing to guest users when they don't have any items to display.
   *
   * @return The string resource ID of the message.
   */
  @Override
  protected int getRegisteredMessageRes() {
    return R.string.health_guest_state_message;
  }

  /**
   * Gets the message to show when there aren't any items to display.
   *
   * @return The string resource ID of the message.
   */
  @Override
  protected int getUnregisteredMessageRes() {
    return R.string.health_empty_state_subtitle;
  }

  /**
   * Gets the icon to display for the page.
   *
   * @return The drawable resource ID of the icon.
   */
  @Override
  protected int getIconRes() {
    return R.drawable.vector_icon_pills_black;
  }

  /**
   * Gets the resource ID of the text for the action button.
   *
   * @return The string resource ID of the action text.
   */
  @Override
  protected int getUnregisteredActionRes() {
    return R.string.health_empty_state_add_button_text;
  }

  /**
   * Gets the target class for navigating when the user presses the action button.
   *
   * @return A {@link Class} instance indicating the class to navigate to when the user clicks.
   */
  @Override
  protected Class<?> getTargetActivityClass() {
    return AddMedicationActivity.class;
  }

  /**
   * Creates the adapter implementation for providing views for use in the RecyclerView.
   */
  @Override
  protected RecyclerView.Adapter createAdapter() {
    listAdapter = new MedicationListAdapter();
    return listAdapter;
  }

  /**
   * Loads additional page data without disrupting the UI flow.
   *
   * @param sessionData The input session loaded containing the data for the page to allow further
   *                    interaction.
   */
  @Override
  protected void onDataLoaded(final SessionData sessionData) {
    // Each data load starts a new background build, and the newest callback to finish replaces the
    // adapter items.
    startLoading(sessionData);
  }

  @Override
  public void onCreate(final Bundle state) {
    super.onCreate(state);
    // The fragment opts in with setHasOptionsMenu(true) right after the base setup in onCreate.
    setHasOptionsMenu(true);
  }

  /**
   * Actions that get executed when the fragment resumes.
   */
  @Override
  public void onResume() {
    super.onResume();
    AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_MEDICATIONS);
  }
}
