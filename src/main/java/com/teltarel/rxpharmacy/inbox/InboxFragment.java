/*
 * Shows the conversations for one profile, picked by phone number, and switches among the list,
 * empty, guest and add-phone states and a message-consent dialog. Two loaders feed it. The session
 * loader supplies the account and profile, then starts one account sync, a first conversation
 * fetch and launch-data routing. The cursor loader hands rows to the adapter. Conversation fetches
 * are queued through RequestManager with the shared paging state, and conversationsLoading keeps
 * only one in flight. A single-thread executor repeats the fetch about every ten seconds on the UI
 * thread. updateVisibility recomputes every state view from the current fields after each load and
 * fetch. setPhoneNumber is called after construction, and a changed number while added resets
 * paging and restarts both loaders.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.contexts.InboxConversationPropertiesContext;
import com.teltarel.rxpharmacy.analytics.contexts.InboxOpenContext;
import com.teltarel.rxpharmacy.analytics.contexts.LocationContext;
import com.teltarel.rxpharmacy.analytics.contexts.ProfileContext;
import com.teltarel.rxpharmacy.analytics.AppEvent;
import com.teltarel.rxpharmacy.analytics.NetworkEvent;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.analytics.UserEvent;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.database.loader.ConversationListLoader;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.InboxProfileNavigation;
import com.teltarel.rxpharmacy.model.LocationProfile;
import com.teltarel.rxpharmacy.model.LocationSettings;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.network.GetConversationsRequest;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.MessageConsentRequest;
import com.teltarel.rxpharmacy.network.ProfileRefreshRequest;
import com.teltarel.rxpharmacy.network.RequestManager;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fragment that displays the list of conversations for a given profile.
 */
public class InboxFragment extends Fragment {
    /**
     * Application context taken in onAttach; the loaders, request queueing and string lookups use
     * it instead of the activity.
     */
    private Context appContext;

    /** The conversation list view. */
    private RecyclerView conversationList;

    /** The view to show when the list is empty. */
    private View emptyStateView;

    /** The loading spinner to show when data is being loaded. */
    private View loadingSpinner;

    /** The view to show when the user is not logged in. */
    private View guestStateView;

    /** The view to show when a phone is not available to start a conversation */
    private View addPhoneStateView;

    /** The adapter used by the conversation list view. */
    private ConversationAdapter adapter;

    /** The phone number for the current profile. */
    private String phoneNumber;

    /** The account record. Null if not logged in. */
    private Account account;

    /** The current cached profile data. Null if not logged in. */
    private SessionData profileRecord;

    /**
     * Navigation target read from the activity intent in onActivityCreated; routeLaunchData sets
     * it to null once it has acted on it, so a target is handled at most once.
     */
    private InboxProfileNavigation launchData;
    /**
     * Set just before finishing the activity on a profile mismatch, so a later profile load cannot
     * open the web URL a second time; reset in onCreateView.
     */
    private boolean finishRequested;

    /** Models paging state for our conversation list. */
    private ConversationPaging inboxState;

    /** A dialog shown confirming message consent. */
    private androidx.appcompat.app.AlertDialog consentDialog;

    /** A dialog shown when a phone is required to open a conversation */
    private androidx.appcompat.app.AlertDialog verifyPhoneDialog;

    /** Background executor that polls for conversation list updates. */
    private ScheduledThreadPoolExecutor refreshExecutor;

    /**
     * True from view creation or clearConversations until a fetch request has been queued; the
     * profile loader callback checks it to start the first fetch.
     */
    private boolean needsFetch;
    /**
     * Allows one profile refresh per created view; fetchAccountDetails clears it after queuing.
     */
    private boolean needsAccountSync;
    /**
     * True while a GetConversationsRequest is in flight; both response callbacks clear it, and
     * fetchConversations returns early while it is set.
     */
    private boolean conversationsLoading;

    /**
     * A flag to enable/disable the consent dialog. It is cleared once the dialog has been shown
     * so that the dialog is not shown more than once.
     */
    private boolean consentDialogEnabled = true;

    /** Analytics context set to the profile we are viewing. */
    private ProfileContext trackingProfile = new ProfileContext();

    /** The analytics context for the current location. */
    private LocationContext profileParams;

    /** True if we've loaded the current user profile */
    private boolean profileLoaded = false;

    /** True if we've loaded the first set of conversations. */
    private boolean conversationsLoaded = false;

    /** True until we've tracked a screen view. */
    private boolean screenTrackPending;

    /** The loader callbacks for retrieving and managing profile data. */
    LoaderManager.LoaderCallbacks<SessionData> profileLoaderCallbacks = new LoaderManager.LoaderCallbacks<SessionData>() {
        // The id and args are ignored; one RxDataLoader is built on the application context.
        @Override
        public Loader<SessionData> onCreateLoader(int id, Bundle args) {
            return new RxDataLoader(appContext);
        }

        @Override
        public void onLoadFinished(Loader<SessionData> loader, SessionData data) {
            // Stored first, because every helper called below (isPhoneMissing, isActiveProfile,
            // getPatientProfile) reads profileRecord rather than the data argument.
            profileRecord = data;

            // profileLoaded becomes true only when the session data holds a profile for this phone
            // number, so screen tracking waits until that profile exists.
            Profile profile = CommonUtils.findItemByKey(profileRecord, phoneNumber);
            if (profile != null) {
                profileLoaded = true;
                profileParams.setLocationId(profile.getDefaultLocationId());
            }

            // When there is no session data the account becomes null, which disables fetching and
            // shows the guest state.
            account = (profileRecord == null) ? null : data.getAccount();
            // Does nothing after the first call per view, because needsAccountSync is cleared once
            // the refresh is queued.
            fetchAccountDetails();
            updateGuestState(account);

            updateVisibility();
            maybeTrackScreenView();
            // The first fetch is deferred to here because fetchConversations needs both the
            // account and the matching profile, which only exist after this load.
            if (needsFetch) {
                requestConversations();
            }

            // Routing runs last so it sees the account, profile and visibility just computed.
            routeLaunchData();
        }

        @Override
        public void onLoaderReset(Loader<SessionData> data) {

        }
    };

    /** The loader callbacks for retrieving and managing conversation data. */
    LoaderManager.LoaderCallbacks<Cursor> cursorLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The loader is bound to the phone number current at creation; a new number takes
            // effect only through restartLoader in initLoaders.
            return new ConversationListLoader(appContext, phoneNumber);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The new cursor goes in before visibility is recomputed, because the list and empty
            // states depend on adapter.getItemCount().
            adapter.swapCursor(data);
            updateVisibility();

            // Together with profileLoaded, this lets maybeTrackScreenView fire once both first
            // loads have arrived.
            conversationsLoaded = true;
            maybeTrackScreenView();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // A null cursor empties the adapter, so updateVisibility then treats the list as
            // having no conversations.
            adapter.swapCursor(null);
            updateVisibility();
        }
    };

    /**
     * Views found in onCreateView; applyThemeTint tints them and the click listeners are attached
     * to the buttons.
     */
    private View signInButton;
    private View createConversationButton;
    private View addButton;
    private View addPhoneButton;
    private ImageView emptyStateImage;
    private ImageView addPhoneImage;
    private ImageView guestIcon;

    // Apply a tint of the configured theme color to state image icons and buttons
    private void applyThemeTint() {
        // With no configured primary color, every view keeps the tint from the layout.
        Integer themeColor = ThemeManager.getInstance().getPrimaryColor();
        if (themeColor == null) {
            return;
        }

        ColorStateList themeColorTint = ColorStateList.valueOf(themeColor);
        signInButton.setBackgroundTintList(themeColorTint);
        addPhoneButton.setBackgroundTintList(themeColorTint);
        createConversationButton.setBackgroundTintList(themeColorTint);
        addButton.setBackgroundTintList(themeColorTint);
        emptyStateImage.setImageTintList(themeColorTint);
        addPhoneImage.setImageTintList(themeColorTint);
        guestIcon.setImageTintList(themeColorTint);
    }

    private void clearConversations() {
        // Marks a fetch as needed so the next profile load requests conversations, with a fresh
        // paging state so it starts from the beginning, and drops the old cursor from the list.
        needsFetch = true;
        inboxState = new ConversationPaging();
        adapter.swapCursor(null);
    }

    private void routeLaunchData() {
        // Routing waits until both a target and session data exist; with either missing the target
        // stays pending for a later profile load.
        if (launchData == null || profileRecord == null) {
            return;
        }

        LocationProfile targetProfile = launchData.getProfile();
        // A target for a different profile or location than this fragment's is handed to the web
        // URL and the activity is closed instead of opening a conversation here.
        if (hasProfileMismatch(targetProfile)) {
            Activity activity = getActivity();
            // finishRequested blocks a second hand-off if the profile loader delivers again before
            // the activity is gone.
            if (finishRequested || activity == null) {
                return;
            }
            finishRequested = true;
            launchData.openWebUrl(activity);
            activity.finish();
            launchData = null;
            return;
        }

        // With the inbox hidden for this location the target is kept, not consumed.
        if (!isActiveProfile()) {
            return;
        }

        // A missing or unverified phone asks the user to verify; launchData stays set so a later
        // profile load can retry the route.
        if (isPhoneMissing()) {
            showBranchPhoneDialog();
            return;
        }

        // Without message consent nothing opens yet; updateVisibility has already offered the
        // consent dialog, and the target waits for a later load.
        if (isAccountUnavailable()) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Every check has passed, so the conversation opens directly; launchData is cleared after
        // this call so it is started only once.
        MessageListActivity.startWithSubject(
                activity,
                launchData.getConversationId(),
                launchData.getSubject()
        );

        launchData = null;
    }

    private void hideLoadingSpinner() {
        // Recomputing matters because the empty state is shown only while the spinner is gone.
        loadingSpinner.setVisibility(View.GONE);
        updateVisibility();
    }

    private void openProfilePhoneScreen() {
        // Records the tap on the add-phone action before navigating, so it is logged even when the
        // activity is already gone.
        AnalyticsTracker.getInstance().trackScreenViewWithContexts(
                UserEvent.USER_ADD_PHONE_EMPTY_STATE,
                trackingProfile,
                profileParams
        );

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        ProfilePhoneActivity.start(activity, phoneNumber);
    }

    private void openCreateConversation() {
        // A detached fragment has no activity to start from, so the tap is ignored.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        CreateConversationActivity.start(activity, phoneNumber);
    }

    /**
     * Tracks a screen view if we have not yet already tracked one and more recent context is
     * available.
     */
    private void maybeTrackScreenView() {
        if (!screenTrackPending) {
            return;
        }

        // Do not track the screen view until we've loaded the user profile.
        if (!profileLoaded) {
            return;
        }

        // Do not track the screen view until we've restored the conversation list.
        if (!conversationsLoaded) {
            return;
        }

        // Track screen view - Inbox Conversation Open
        InboxConversationPropertiesContext inboxConversationPropertiesContext = new InboxConversationPropertiesContext();
        inboxConversationPropertiesContext.setPatientInitiatedConversationsEnabled(hasMessagingEnabled());

        InboxOpenContext inboxOpenContext = new InboxOpenContext();
        // Checks run in priority order: a missing phone first, then missing consent, then whether
        // the list has rows. For example, a verified phone with consent and 3 rows reports the
        // show-messages state.
        if (isPhoneMissing()) {
            inboxOpenContext.profilePhoneNotVerified();
        } else if (isAccountUnavailable()) {
            inboxOpenContext.messageConsentNotAccepted();
        } else if (adapter.getItemCount() > 0) {
            inboxOpenContext.showMessagesState();
        } else {
            inboxOpenContext.noMessagesState();
        }

        AnalyticsTracker.getInstance().trackTimingWithContexts(
                AppEvent.INBOX_CONVERSATION_LIST_OPEN,
                trackingProfile,
                profileParams,
                inboxConversationPropertiesContext,
                inboxOpenContext
        );

        // Cleared only after a successful track; onResume sets it again so the next loader result
        // tracks once more.
        screenTrackPending = false;
    }

    /**
     * Whether the current transient state of the fragment requires displaying a dialog asking the
     * user to add a phone number to the profile.
     *
     * @return true if a phone number is required to start a conversation
     */
    private boolean isPhoneMissing() {
        if (profileRecord == null) {
            // No session data is treated as a missing phone, so the add-phone and verify paths
            // apply before login data arrives.
            return true;
        }

        Profile profile = CommonUtils.findItemByKey(profileRecord, phoneNumber);
        if (profile == null) {
            return true;
        }

        String phone = profile.getPhone();
        boolean verified = profile.isPhoneVerified();
        // Either an empty phone or an unverified one counts as missing; both must hold for a
        // usable inbox.
        return TextUtils.isEmpty(phone) || !verified;
    }

    /**
     * With no matching profile this returns true; otherwise it is true while the profile has no
     * message consent.
     */
    private boolean isAccountUnavailable() {
        Profile profile = CommonUtils.findItemByKey(profileRecord, phoneNumber);
        if (profile == null) {
            return true;
        }

        // Missing consent makes the inbox unusable even with a verified phone; updateVisibility
        // then offers the consent dialog.
        return profile.lacksMessageConsent();
    }

    private void onConsentDismissed() {
        // The reference is cleared, but consentDialogEnabled was already cleared when the dialog
        // was shown, so this instance does not offer it again after a decline.
        consentDialog = null;

        // Track event - Decline Message Consent
        AnalyticsTracker.getInstance().trackScreenViewWithContexts(
                UserEvent.USER_DECLINE_MESSAGE_CONSENT,
                trackingProfile,
                profileParams
        );
    }

    private void requestConversations() {
        // Always shows the spinner; used by the first load, scrolling to the bottom and a
        // successful consent.
        fetchConversations(true);
    }

    private void fetchConversations(boolean showLoadingSpinner) {
        FragmentActivity activity = getActivity();
        // Needs an attached activity and an account; without either the call is dropped and
        // needsFetch stays set.
        if (activity == null || account == null) {
            return;
        }

        Profile profile = CommonUtils.findItemByKey(profileRecord, phoneNumber);
        // No profile for this number means nothing to fetch, and needsFetch stays set.
        if (profile == null) {
            return;
        }

        // Scroll-to-bottom events and the polling task can call in repeatedly, so a second request
        // is never queued while one is pending.
        if (conversationsLoading) {
            return;
        }

        // Let's show a progress while loading inbox.
        conversationsLoading = true;
        // Polling passes false so the background refresh does not flash the spinner or hide the
        // empty state.
        if (showLoadingSpinner) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }

        // The shared paging state travels with the request; clearConversations replaces it to
        // start over from the beginning.
        GetConversationsRequest request = new GetConversationsRequest(
            activity,
            account,
            profile,
            inboxState,
            new JsonRequest.ResponseListener<Void>() {
                @Override
                public void onError(VolleyError error) {
                    // Cleared before hiding the spinner so the visibility pass and the next scroll
                    // or poll can fetch again.
                    conversationsLoading = false;
                    hideLoadingSpinner();

                    // Show an error message only when the inbox is usable.
                    boolean hasPhone = !isPhoneMissing();
                    boolean hasSession = !isAccountUnavailable();
                    if (hasPhone && hasSession) {
                        SnackbarUtils.showShort(
                                getActivity(),
                                loadingSpinner,
                                R.string.get_conversations_network_error
                        );
                    }
                }

                @Override
                public void onSuccess(Void result) {
                    // Success only clears the loading state here; the list itself changes only
                    // through the cursor loader.
                    conversationsLoading = false;
                    hideLoadingSpinner();
                }
            }
        );
        RequestManager.getInstance().addRequest(appContext, request);

        // Cleared once queued, not on success, so a failed fetch is retried only by scrolling,
        // polling or consent, not by a profile reload.
        needsFetch = false;
    }

    private void submitMessageConsent() {
        FragmentActivity activity = getActivity();
        if (activity == null || account == null) {
            return;
        }

        // Consent is sent for this phone number, so an empty number skips the request.
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        // A visible spinner blocks resubmission; it also blocks consent while a conversation fetch
        // is showing its spinner.
        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        // The analytics contexts are built now, so the callbacks report the profile and location
        // as they were at submit time.
        final ProfileContext profileContext = new ProfileContext();
        profileContext.setProfileId(phoneNumber);

        final LocationContext locationContext = new LocationContext();
        Profile profile = CommonUtils.findItemByKey(profileRecord, phoneNumber);
        if (profile != null) {
            locationContext.setLocationId(profile.getDefaultLocationId());
        }

        MessageConsentRequest request = new MessageConsentRequest(
                activity,
                account,
                phoneNumber,
                new JsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onError(VolleyError error) {
                        // On failure the spinner is hidden and only the network event is tracked;
                        // the consent dialog is not offered again by this instance.
                        loadingSpinner.setVisibility(View.GONE);

                        // Track network error - Message Consent
                        AnalyticsTracker.getInstance().trackActionWithContexts(
                                NetworkEvent.MESSAGE_CONSENT,
                                profileContext,
                                locationContext
                        );
                    }

                    @Override
                    public void onSuccess(Void result) {
                        loadingSpinner.setVisibility(View.GONE);

                        // Track network success - Message Consent
                        AnalyticsTracker.getInstance().trackActionAsyncWithContexts(
                                NetworkEvent.MESSAGE_CONSENT,
                                profileContext,
                                locationContext
                        );

                        // After consent succeeds, conversations are loaded with the spinner
                        // showing.
                        requestConversations();
                    }
                }
        );
        RequestManager.getInstance().addRequest(appContext, request);
    }

    /** Restarts the profile and conversation loaders. */
    private void initLoaders() {
        // These ids match the ones in onActivityCreated, so restarting replaces the loaders built
        // for the previous phone number.
        getLoaderManager().restartLoader(0, null, profileLoaderCallbacks);
        getLoaderManager().restartLoader(11, null, cursorLoaderCallbacks);
    }

    private LocationSettings getPatientProfile() {
        // Returns null when there is no session data, no profile for the number, or an empty
        // default location id; otherwise the store settings for that location.
        if (profileRecord == null) {
            return null;
        }

        Profile profile = CommonUtils.findItemByKey(profileRecord, phoneNumber);
        String locationId = (profile == null) ? null : profile.getDefaultLocationId();
        if (TextUtils.isEmpty(locationId)) {
            return null;
        }

        return profileRecord.getStoreById(locationId);
    }

    private void startPeriodicRefresh() {
        // A single worker thread runs the task, so polling runs never overlap each other.
        refreshExecutor = new ScheduledThreadPoolExecutor(1);
        refreshExecutor.scheduleWithFixedDelay(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       // Once the fragment is detached the task shuts its
                                                       // own executor down instead of polling forever.
                                                       Activity activity = getActivity();
                                                       if (activity == null) {
                                                           if (refreshExecutor != null) {
                                                               refreshExecutor.shutdown();
                                                           }

                                                           return;
                                                       }

                                                       // The fetch hops to the UI thread because it touches
                                                       // views and the fragment's flags.
                                                       activity.runOnUiThread(new Runnable() {
                                                           @Override
                                                           public void run() {
                                                               boolean hasPhone = !isPhoneMissing();
                                                               boolean hasSession = !isAccountUnavailable();
                                                               if (hasPhone && hasSession) {
                                                                    // Polls only while the inbox is usable, and without
                                                                    // the spinner.
                                                                    fetchConversations(false);
                                                               }
                                                           }
                                                       });
                                                   }
                                               },
                10, 10, TimeUnit.SECONDS
        );
    }

    private boolean hasProfileMismatch(LocationProfile targetProfile) {
        // Without session data or a target profile there is nothing to compare, so routing
        // continues.
        if (profileRecord == null || targetProfile == null) {
            return false;
        }

        Profile selectedProfile = CommonUtils.findItemByKey(profileRecord, phoneNumber);
        // No profile for this number counts as a mismatch, so the launch target goes to the web
        // URL.
        if (selectedProfile == null) {
            return true;
        }

        String selectedProfileId = selectedProfile.getProfileId();
        String selectedLocationId = selectedProfile.getDefaultLocationId();
        String targetProfileId = targetProfile.getPayloadProfileId();
        String targetLocationId = targetProfile.getLocationId();

        // An empty selected id skips the comparison. For example, selected "A" against target "B"
        // is a mismatch, while an empty selected id passes on to the location check.
        if (!TextUtils.isEmpty(selectedProfileId)
                && !selectedProfileId.equals(targetProfileId)) {
            return true;
        }

        // The location compares the same way: an empty selected location never mismatches,
        // otherwise it must equal the target location exactly.
        if (!TextUtils.isEmpty(selectedLocationId)
                && !selectedLocationId.equals(targetLocationId)) {
            return true;
        }

        return false;

    }

    private boolean hasMessagingEnabled() {
        // True only when the profile's default location has settings allowing new conversations;
        // false without session data or location.
        if (profileRecord == null) {
            return false;
        }

        LocationSettings patientProfile = getPatientProfile();
        if (patientProfile == null) {
            return false;
        }

        return patientProfile.isInboxCreateConversationEnabled();
    }

    private boolean isActiveProfile() {
        // The inbox counts as active only when the profile's default location has settings with
        // the inbox shown; no session data or no location makes it inactive.
        if (profileRecord == null) {
            return false;
        }

        LocationSettings patientProfile = getPatientProfile();
        if (patientProfile == null) {
            return false;
        }

        return patientProfile.isShowInbox();
    }

    /**
     * This method handles updating visibility of the different members in the view
     * simultaneously.
     */
    private void updateVisibility() {
        // First, determine whether we should show any messaging-related buttons.
        boolean activeProfile = isActiveProfile();
        // Inputs are gathered first, then the rules below override each other in order, so a later
        // rule always wins.
        boolean hasMessaging = hasMessagingEnabled();
        boolean validSession = CommonUtils.isEnabled(account);

        // Are there any conversations for the current profile?
        boolean hasConversations = (adapter.getItemCount() > 0);

        // Is the loading spinner being displayed?
        boolean loadingVisible = loadingSpinner.getVisibility() == View.VISIBLE;

        // Check the current state of the inbox to ensure that we are displaying the appropriate
        // discrete elements for the screen.
        boolean phoneMissing = isPhoneMissing();
        boolean accountUnavailable = isAccountUnavailable();

        // Determine discrete display elements for the conversation list screen.
        boolean showMessageConsentDialog = accountUnavailable && !phoneMissing;
        // Worked case: active inbox, messaging on, valid session, verified phone, consent given, 3
        // rows and no spinner gives a visible list, add button and create button with the empty
        // state hidden.
        boolean showEmptyState = !loadingVisible && !hasConversations;
        boolean showList = hasConversations;
        boolean showAddButton = !phoneMissing && showList;
        boolean showCreateConversationButton = true;

        // While message consent is pending, only the empty state is shown.
        if (showMessageConsentDialog) {
            // While consent is missing, the spinner is forced off and only the empty state stays
            // up beneath the dialog.
            loadingSpinner.setVisibility(View.GONE);
            showList = false;
            showEmptyState = true;
            showAddButton = false;
            showCreateConversationButton = false;
        }

        // Check if we need to hide any of the discrete elements for the screen.
        if (accountUnavailable || phoneMissing || !validSession) {
            // Any missing phone, consent or enabled account hides the list and both create
            // actions; the empty state stays as already decided.
            showList = false;
            showAddButton = false;
            showCreateConversationButton = false;
        }

        // With new conversations disabled for the location, existing rows still show but nothing
        // new can be started.
        if (!hasMessaging) {
            showAddButton = false;
            showCreateConversationButton = false;
        }

        // An inactive inbox overrides everything: only the empty state shows, and the consent
        // dialog is suppressed.
        if (!activeProfile) {
            showMessageConsentDialog = false;
            showList = false;
            showEmptyState = true;
            showAddButton = false;
            showCreateConversationButton = false;
        }

        emptyStateView.setVisibility(showEmptyState ? View.VISIBLE : View.GONE);
        conversationList.setVisibility(showList ? View.VISIBLE : View.GONE);
        addButton.setVisibility(showAddButton ? View.VISIBLE : View.GONE);
        createConversationButton.setVisibility(showCreateConversationButton ? View.VISIBLE : View.GONE);

        // The dialog is requested after the views are set; showConsentDialog still shows it at
        // most once per instance.
        if (showMessageConsentDialog) {
            showConsentDialog();
        }
    }

    private void fetchAccountDetails() {
        // Runs once per created view; the flag is cleared only after a refresh is queued.
        if (!needsAccountSync) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (profileRecord == null) {
            return;
        }

        // The account comes from profileRecord directly, not the field, so this works even before
        // the field is assigned.
        Account account = profileRecord.getAccount();
        if (account == null) {
            return;
        }

        ProfileRefreshRequest profileRequest = new ProfileRefreshRequest(
                activity,
                account,
                new JsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onError(VolleyError error) {

                    }

                    @Override
                    public void onSuccess(Void result) {

                    }
                },
                false
        );

        RequestManager.getInstance().addRequest(appContext, profileRequest);

        // Cleared after queuing, so a failed refresh is not retried for this view.
        needsAccountSync = false;
    }

    // --- Fragment Life Cycle ---

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            // The intent may carry no inbox navigation data, in which case launchData is null and
            // routing does nothing.
            launchData = InboxProfileNavigation.fromIntent(activity.getIntent());
        }

        // initLoader reuses existing loaders with these ids, so data already loaded is delivered
        // again to the callbacks.
        getLoaderManager().initLoader(0, null, profileLoaderCallbacks);
        getLoaderManager().initLoader(11, null, cursorLoaderCallbacks);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fresh analytics contexts are made on each attach; the one created at field
        // initialization lets setPhoneNumber run safely before attach.
        appContext = context.getApplicationContext();
        trackingProfile = new ProfileContext();
        profileParams = new LocationContext();

        // Re-armed on each attach, so a screen view is tracked once both loads report.
        screenTrackPending = true;

        // A number set before attach went into the replaced context, so it is copied into the new
        // one here.
        if (phoneNumber != null) {
            trackingProfile.setProfileId(phoneNumber);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inbox, container, false);

        conversationList = rootView.findViewById(R.id.conversation_list);
        emptyStateView = rootView.findViewById(R.id.empty_state);
        loadingSpinner = rootView.findViewById(R.id.loading_spinner);
        guestStateView = rootView.findViewById(R.id.guest_state);
        addPhoneStateView = rootView.findViewById(R.id.add_phone_state);

        signInButton = rootView.findViewById(R.id.sign_in_button);
        createConversationButton = rootView.findViewById(R.id.create_conversation_button);
        addButton = rootView.findViewById(R.id.add_button);
        addPhoneButton = rootView.findViewById(R.id.add_phone_button);

        emptyStateImage = rootView.findViewById(R.id.emptyStateImage);
        addPhoneImage = rootView.findViewById(R.id.addPhoneImage);
        guestIcon = rootView.findViewById(R.id.guestIcon);

        // Each new view starts paging from the beginning.
        inboxState = new ConversationPaging();
        conversationList.setLayoutManager(new LinearLayoutManager(
                appContext, LinearLayoutManager.VERTICAL, false));

        adapter = new ConversationAdapter();
        conversationList.setAdapter(adapter);

        // Reset per view, so a recreated view fetches again, syncs the account once and may route
        // launch data anew.
        needsFetch = true;
        needsAccountSync = true;
        finishRequested = false;
        conversationsLoading = false;
        // Tinting runs after the lookups above because it writes to those buttons and images.
        applyThemeTint();

        // Configure the conversation list to request more conversations when the user scrolls
        // to the bottom of the list.
        conversationList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false at the bottom, and also whenever the list is too
                // short to scroll, so the next page is requested then.
                if (!recyclerView.canScrollVertically(1)) {
                    requestConversations();
                }
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in starts the registration flow from the guest state.
                RegistrationActivity.start(getActivity());
            }
        });

        createConversationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This tap comes from the empty-state button, so it is tracked apart from the add
                // button below.
                AnalyticsTracker.getInstance().trackScreenViewWithContexts(
                        UserEvent.USER_CREATE_CONVERSATION_EMPTY_STATE,
                        trackingProfile,
                        profileParams
                );

                openCreateConversation();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackScreenViewWithContexts(
                        UserEvent.USER_CREATE_CONVERSATION,
                        trackingProfile,
                        profileParams
                );

                openCreateConversation();
            }
        });

        addPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the phone screen, which also tracks the add-phone event.
                openProfilePhoneScreen();
            }
        });

        // Consume clicks on the guest state view.
        guestStateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });

        // Polling is tied to this view, and onDestroyView shuts it down.
        startPeriodicRefresh();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Polling is tied to the view; a new view starts it again in onCreateView.
        if (refreshExecutor != null) {
            refreshExecutor.shutdown();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Shutting down an executor that is already shut down has no further effect, so repeating
        // it here is harmless.
        if (refreshExecutor != null) {
            refreshExecutor.shutdown();
        }
    }

    public void showBranchPhoneDialog() {
        // A non-null reference means a verify dialog is already up; every exit (verify, cancel,
        // back) clears it so it can show again later.
        if (verifyPhoneDialog != null) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // A finishing activity cannot show a dialog, so the request is dropped.
        if (activity.isFinishing()) {
            return;
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog
                .Builder(activity, android.R.style.Theme_Material_Light_Dialog);

        builder.setTitle(R.string.branch_phone_dialog_title);
        builder.setMessage(R.string.branch_phone_dialog_message);

        builder.setPositiveButton(
                R.string.verify_now,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        verifyPhoneDialog = null;
                        // The reference is cleared before leaving, so returning to the inbox can
                        // show the dialog again if the phone is still missing.
                        openProfilePhoneScreen();
                    }
                });

        builder.setNegativeButton(
                android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        verifyPhoneDialog = null;
                    }
                });

        verifyPhoneDialog = builder.create();
        verifyPhoneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        verifyPhoneDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                verifyPhoneDialog = null;
            }
        });

        verifyPhoneDialog.show();
    }


    public void showConsentDialog() {
        // Once shown, the consent dialog is never offered again by this fragment instance,
        // whatever the user picks.
        if (!consentDialogEnabled) {
            return;
        }
        // A dialog already on screen is left as is, since updateVisibility can ask for it many
        // times.
        if (consentDialog != null && consentDialog.isShowing()) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (activity.isFinishing()) {
            return;
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog);
        requireActivity().getLayoutInflater();
        // A bullet glyph followed by two spaces prefixes each of the three points in the message.
        String bullet = String.valueOf('\u25cf') + "  ";
        String message = appContext.getString(R.string.message_consent_dialog_message_header) + "\n\n";
        message += bullet + appContext.getString(R.string.message_consent_dialog_message_bullet_one) + "\n\n";
        message += bullet + appContext.getString(R.string.message_consent_dialog_message_bullet_two) + "\n\n";
        message += bullet + appContext.getString(R.string.message_consent_dialog_message_bullet_three) + "\n\n";
        message += appContext.getString(R.string.message_consent_dialog_message_footer);

        builder.setTitle(R.string.message_consent_dialog_title);
        builder.setMessage(message);

        builder.setPositiveButton(
                R.string.next,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The consent request is sent before the reference is cleared; its spinner
                        // guard blocks a duplicate submit.
                        submitMessageConsent();

                        consentDialog = null;

                        // Track event - Message Consent
                        AnalyticsTracker.getInstance().trackScreenViewWithContexts(
                                UserEvent.USER_ACCEPT_MESSAGE_CONSENT,
                                trackingProfile,
                                profileParams
                        );
                    }
                }
        );

        builder.setNegativeButton(
                R.string.not_now,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the button and back-cancel record a decline through
                        // onConsentDismissed.
                        onConsentDismissed();
                    }
                }
        );

        consentDialog = builder.create();
        consentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        consentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onConsentDismissed();
            }
        });

        consentDialog.show();
        // Cleared only after show() succeeds, so an early return above leaves the dialog available
        // for a later call.
        consentDialogEnabled = false;
    }

    /**
     * Call after this fragment is constructed to set its phone number. This will begin to load
     * data for the given profile.
     *
     * @param phoneNumber the phone number that is tied to the profile whose conversations this
     *                    fragment will display
     */
    public void setPhoneNumber(String phoneNumber) {
        // A reload is needed only for a non-null number different from the stored one; setting
        // "555" twice, or null, reloads nothing, though null is still stored.
        boolean updated = (phoneNumber != null) ?
                !phoneNumber.equals(this.phoneNumber) : false;
        this.phoneNumber = phoneNumber;

        // Safe before attach because trackingProfile is created at field initialization; onAttach
        // copies the number into its new context.
        trackingProfile.setProfileId(phoneNumber);

        // Reload only when the number changed while the fragment is added.
        if (updated && isAdded()) {
            // Clearing comes first so the restarted profile loader sees needsFetch and fetches
            // from the first page.
            clearConversations();
            initLoaders();
        }
    }

    /**
     * Updates the visibility of the guest state and add phone views.
     *
     * @param account the account record; null if not logged in
     */
    protected void updateGuestState(Account account) {
        int guestVisibility = View.GONE;
        // The guest state covers the inbox whenever the account is missing or not enabled.
        if (!CommonUtils.isEnabled(account)) {
            guestVisibility = View.VISIBLE;
        }

        int addPhoneVisibility = View.GONE;
        boolean phoneMissing = isPhoneMissing();
        boolean activeProfile = isActiveProfile();
        // The add-phone state appears only for an active inbox whose phone is missing or
        // unverified.
        boolean addPhone = activeProfile && phoneMissing;
        if (addPhone) {
            addPhoneVisibility = View.VISIBLE;
        }

        guestStateView.setVisibility(guestVisibility);
        addPhoneStateView.setVisibility(addPhoneVisibility);
    }

    // --- Fragment Life Cycle ---

    @Override
    public void onResume() {
        super.onResume();

        // Re-armed on resume; tracking happens at the next loader result, since this method does
        // not call maybeTrackScreenView itself.
        screenTrackPending = true;
        AnalyticsTracker
            .getInstance()
            .trackPageView(PageName.PAGE_CONVERSATION_LIST);
    }

}
