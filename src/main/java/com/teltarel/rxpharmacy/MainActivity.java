/*
 * Hosts the pharmacy app's main screen: a bottom navigation bar that swaps tab fragments, with a
 * loading spinner over it while stored records load. RxDataLoader delivers SessionData from the
 * database, and its callback decides what happens next: the closed-pharmacy dialogs, background
 * server refreshes capped per activity instance, analytics, and continueStartup, which shows the
 * terms dialog, runs a pending navigation or shows the encryption notice. Navigation can come from
 * a launch intent or a Branch deep link, and it is held in pendingAction until the pharmacy and
 * account allow it to run. The Branch callback in onStart and the loader callback can finish in
 * either order. The flags branchLoaded, dataReady, pendingSearch, branchTracked and
 * baseEventsTracked let whichever callback finishes last complete the deferred search and the
 * install tracking.
 */
package com.teltarel.rxpharmacy;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.logging.RemoteLogger;
import com.teltarel.rxpharmacy.analytics.contexts.LocationContext;
import com.teltarel.rxpharmacy.analytics.contexts.MobileBranchContext;
import com.teltarel.rxpharmacy.analytics.contexts.NotificationContext;
import com.teltarel.rxpharmacy.analytics.AppEvent;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.analytics.UserEvent;
import com.teltarel.rxpharmacy.common.BuildInfo;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.common.DeviceInstallation;
import com.teltarel.rxpharmacy.common.EncryptionNoticeDialog;
import com.teltarel.rxpharmacy.common.PrefsHelper;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;
import com.teltarel.rxpharmacy.settings2.AppSettings;
import com.teltarel.rxpharmacy.db.asynctask.SaveProfileTask;
import com.teltarel.rxpharmacy.database.loader.CouponLoader;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.AnalyticsEventData;
import com.teltarel.rxpharmacy.model.Coupon;
import com.teltarel.rxpharmacy.model.InboxProfileNavigation;
import com.teltarel.rxpharmacy.model.ParcelableAction;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.PharmacySettings;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.model.SurveyNavigation;
import com.teltarel.rxpharmacy.network.AnalyticsEventRequest;
import com.teltarel.rxpharmacy.network.GetConversationsRequest;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.JsonUtils;
import com.teltarel.rxpharmacy.network.OrderHistoryRequest;
import com.teltarel.rxpharmacy.network.PharmacyInfoRequest;
import com.teltarel.rxpharmacy.network.ProfileRefreshRequest;
import com.teltarel.rxpharmacy.network.RequestManager;
import com.teltarel.rxpharmacy.inbox.ConversationPaging;
import com.teltarel.rxpharmacy.inbox.InboxFragment;
import com.teltarel.rxpharmacy.inbox.InboxProfileListFragment;
import com.teltarel.rxpharmacy.landing.LandingFragment;
import com.teltarel.rxpharmacy.landing.LandingListener;
import com.teltarel.rxpharmacy.landing.MoreFragment;
import com.teltarel.rxpharmacy.notification.NavigationNotification;
import com.teltarel.rxpharmacy.notification.NotificationHelper;
import com.teltarel.rxpharmacy.notification.RefillNotification;
import com.teltarel.rxpharmacy.refill.RefillCartListener;
import com.teltarel.rxpharmacy.refill.RefillFragment;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.teltarel.rxpharmacy.reminder.ReminderFragment;
import com.teltarel.rxpharmacy.search.SearchActivity;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab fragments report back through LandingListener and RefillCartListener, so some public methods
 * below, such as onMedicationAdded and hideLoadingScreen, are called from fragments rather than
 * from this class.
 */
public class MainActivity extends ThemedToolbarActivity implements
        LandingListener, RefillCartListener {

    /**
     * Each of the four dialog fields is checked with isShowing so that a second request does not
     * stack a duplicate dialog. The listeners set the field back to null when the dialog goes
     * away.
     */
    private AlertDialog forceUpdateDialog;

    private AlertDialog termsDialog;

    private AlertDialog pharmacyClosedDialog;

    private AlertDialog encryptionNoticeDialog;

    /**
     * Holds the loaded records, and is assigned only when the loader result has a pharmacy. It
     * stays null before that, and also when the loader result has no pharmacy, so most readers
     * check it for null first.
     */
    private SessionData sessionData;

    private View loadingSpinner;

    private View emptyState;

    /**
     * Ensures scheduleLoadingTimeout posts at most one delayed runnable per activity instance.
     */
    private boolean loadingTimeoutScheduled = false;

    /**
     * Set once SearchActivity has been started. It makes hideLoadingScreen fade the spinner out
     * instead of removing it at once.
     */
    private boolean searchLaunched = false;

    /**
     * The "PharmacyId" value from a Branch link. fetchPharmacyInfo uses it only when there is no
     * fixed pharmacy id and sessionData is still null.
     */
    private String branchPharmacyId;

    /**
     * True once the Branch init callback has finished on any of its paths. The loader callback
     * reads it to decide whether to open search immediately or defer it through pendingSearch.
     */
    private boolean branchLoaded;

    /**
     * Set when the loader has finished. This happens either with stored records, or with no
     * pharmacy while Branch is still pending. It gates the web fallback in handleBranchNavigation
     * and the rerun of continueStartup in onNewIntent.
     */
    private boolean dataReady;

    /**
     * Set when openInboxWebIfNeeded hands an inbox link to the web. openSearch reads it and clears
     * it, which skips exactly one search launch.
     */
    private boolean openedWebUrl;

    /**
     * Marks a search that must wait for Branch to report whether the link carried a pharmacy.
     * handlePendingSearch runs it and clears the flag.
     */
    private boolean pendingSearch;

    /**
     * Navigation taken from a notification intent or a Branch link. Each path that runs it, or
     * that drops it for a cancelled pharmacy, sets it back to null, so it executes at most once.
     */
    private ParcelableAction pendingAction;

    private String couponUrl;

    private BottomNavigationView bottomNav;

    /**
     * Starts at the int default of 0, which matches no tab id, so the first selectTab call for any
     * tab goes through.
     */
    private int selectedMenuId;

    /**
     * Both this flag and baseEventsTracked must be true before trackAppInstall logs anything. The
     * Branch callback sets this one and the loader sets the other, so the install event waits for
     * whichever finishes second.
     */
    private boolean branchTracked = false;

    private boolean baseEventsTracked = false;

    /**
     * Taken from SessionData.hasPositiveCount when records load. The badge shows only while this
     * is true and the inbox tab is visible.
     */
    private boolean hasUnreadMessages = false;

    /**
     * Each of the three request counters is incremented by its caller before calling the fetch
     * method, and the fetch refuses to run once the count reaches 5. Example: onCreate sets the
     * count to 0, and the loader increments it to 1 and fetches. Calls made at counts 1 through 4
     * send a request, and the call at count 5 is skipped.
     */
    private int pharmacyRequestCount;

    private int profileRequestCount;

    private int orderRequestCount;

    /**
     * Starts true in onCreate and is cleared by fetchConversations once a request has been queued.
     */
    private boolean conversationsPending;

    /**
     * A page view held back until the spinner or Branch flow settles. onStart sets it for the My
     * Pharmacy tab, trackPendingPageView sends it, and openSearch discards it.
     */
    private PageName pendingPageView;

    private boolean pageViewReady = false;

    /**
     * Only clears the account on the in-memory sessionData, so later checks treat the account as
     * absent. It is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver signOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (sessionData != null) {
                sessionData.setAccount(null);
            }
        }
    };

    @Override
    protected void applyThemeColors() {
        // Returns early when the nav is not yet bound or ThemeManager has no tint. One
        // ColorStateList covers every state, so selected and unselected items get the same color
        // for both icons and text.
        super.applyThemeColors();
        if (bottomNav == null) {
            return;
        }
        Integer colorInt = ThemeManager.getInstance().getTintColor();
        if (colorInt == null) {
            return;
        }
        ColorStateList colorState = ColorStateList.valueOf(colorInt);
        bottomNav.setItemIconTintList(colorState);
        bottomNav.setItemTextColor(colorState);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_main;
    }

    @Override
    protected void onStatusBarColorChanged(int color) {
        super.onStatusBarColorChanged(color);
        // Paints the window background in the status bar color so the area behind the content
        // matches it.
        getWindow().getDecorView().setBackgroundColor(color);
    }

    /**
     * Acts as a fallback for slow or missing server replies. Five seconds after the first call, it
     * finishes the loading screen whether or not fetchPharmacyInfo has answered. It does nothing
     * when the spinner is already hidden or a timeout is already queued.
     */
    private void scheduleLoadingTimeout() {
        if (loadingTimeoutScheduled || loadingSpinner.getVisibility() != View.VISIBLE) {
            return;
        }

        loadingSpinner.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs before hideLoadingScreen because openSearch sets searchLaunched, which
                // makes the spinner fade out instead of vanishing. updateEmptyState comes after
                // the hide because hideLoadingScreen forces the nav visible.
                handlePendingSearch();
                hideLoadingScreen();
                updateEmptyState();
                sendInstallAnalytics();
            }
        }, 5000);
        loadingTimeoutScheduled = true;
    }

    private void applyPharmacyTheme(Pharmacy profile) {
        if (profile == null) {
            return;
        }
        // Both colors are stored in the ThemeManager singleton before applyThemeColors reapplies
        // them to this activity and the bottom nav.
        ThemeManager.getInstance().setPrimaryColor(profile.getPrimaryColor());
        ThemeManager.getInstance().setTitleColor(profile.getTitleColor());
        applyThemeColors();
    }

    /**
     * Replaces the whole content container. The tag is what lets selectTab find this fragment
     * again with findFragmentByTag instead of creating a new one. A null fragment or empty tag is
     * ignored.
     */
    private void showFragment(Fragment fragment, String tag) {
        if (fragment == null || TextUtils.isEmpty(tag)) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frag_content, fragment, tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    private void trackTabSelection(int menuId) {
        // While pageViewReady is false, the first call only sets it and logs nothing. That is the
        // case for the initial selection made in onCreate. Only the My Pharmacy tab logs a page
        // view here.
        if (!pageViewReady) {
            pageViewReady = true;
            return;
        }
        if (menuId == R.id.menuMyPharmacy) {
            AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_MY_PHARMACY);
        }
    }

    private void setBottomNavVisible(boolean showNav) {
        bottomNav.setVisibility(showNav ? View.VISIBLE : View.GONE);
    }

    /**
     * With no locations, the empty-state view is shown and the bottom nav is hidden. With at least
     * one location, the reverse applies. A null sessionData counts as having no locations.
     */
    private void updateEmptyState() {
        boolean hasLocations = !CommonUtils.isEmptyCollection(
                sessionData == null ? null : sessionData.getLocations());

        emptyState.setVisibility(hasLocations ? View.GONE : View.VISIBLE);
        boolean showNav = hasLocations;
        setBottomNavVisible(showNav);
    }

    /**
     * Picks the title by fragment type, and falls back to the My Pharmacy title for any other
     * fragment.
     */
    private void updateTitle(Fragment fragment) {
        int titleResId = R.string.my_pharmacy_title;
        if (fragment instanceof LandingFragment) {
            titleResId = R.string.my_pharmacy_title;
        } else if (fragment instanceof RefillFragment) {
            titleResId = R.string.refills_title;
        } else if (fragment instanceof ReminderFragment) {
            titleResId = R.string.reminders_title;
        } else if (fragment instanceof InboxProfileListFragment) {
            titleResId = R.string.inbox_profile_list_title;
        } else if (fragment instanceof InboxFragment) {
            titleResId = R.string.inbox_title;

            // A cached InboxFragment is reused across tab switches, so its phone number is
            // refreshed here from the current session data each time it is shown.
            String patientId = CommonUtils.getOnlyItemKey(sessionData);
            InboxFragment inboxFragment = (InboxFragment) fragment;
            inboxFragment.setPhoneNumber(patientId);
        } else if (fragment instanceof MoreFragment) {
            titleResId = R.string.more_title;
        }

        setActionBarTitle(titleResId);
    }

    private void updateInboxTab() {
        boolean enabled = shouldShowInboxTab();
        setInboxTabVisible(enabled);
    }

    /**
     * The badge view exists only after setupInboxBadge has inflated it into the nav. Before that,
     * the lookup returns null and the call does nothing.
     */
    private void setInboxBadgeVisible(boolean visible) {
        View inboxItem = bottomNav.findViewById(R.id.inboxUnreadBadge);
        if (inboxItem == null) {
            return;
        }
        inboxItem.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends a profile refresh in the background. Both listener callbacks are empty, so the result
     * has no effect on this screen. The request is skipped when there is no session or account, or
     * when the counter has reached its cap.
     */
    private void refreshProfile() {
        // don't spam server with repeat requests
        if (profileRequestCount >= 5) {
            return;
        }
        if (sessionData == null) {
            return;
        }

        Account account = sessionData.getAccount();
        if (account == null) {
            return;
        }

        // refresh the account's profile in the background
        RequestManager requestManager = RequestManager.getInstance();
        ProfileRefreshRequest profileRequest = new ProfileRefreshRequest(this, account,
                new JsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // do nothing
                    }

                    @Override
                    public void onResponse(Void response) {
                        // do nothing
                    }
                });
        requestManager.addRequest(context, profileRequest);
    }

    /**
     * Returns false when the tab is already selected or the id is unknown. Because the nav
     * listener returns this value, BottomNavigationView then does not mark the item as selected.
     * Example: tapping Refills while on My Pharmacy looks up the refills tag, creates a
     * RefillFragment if none is cached, sets the refills title and replaces the content.
     */
    private boolean selectTab(int menuId) {
        if (selectedMenuId == menuId) {
            return false;
        }

        // check for cached fragment
        String fragmentTag = null;
        switch (menuId) {
            case R.id.menuRefills:
                fragmentTag = "rxpharmacy.REFILLS_FRAG_TAG";
                break;

            case R.id.menuMyPharmacy:
                fragmentTag = "rxpharmacy.MY_PHARMACY_FRAG_TAG";
                break;

            case R.id.menuReminders:
                fragmentTag = "rxpharmacy.REMINDERS_FRAG_TAG";
                break;

            case R.id.menuInbox:
                fragmentTag = "rxpharmacy.INBOX_FRAG_TAG";
                break;

            case R.id.menuMore:
                fragmentTag = "rxpharmacy.MORE_FRAG_TAG";
                break;

            default:
                return false;
        }
        FragmentManager fragManager = getSupportFragmentManager();
        Fragment fragment = fragManager.findFragmentByTag(fragmentTag);

        if (fragment == null) {
            switch (menuId) {
                case R.id.menuRefills:
                    fragment = new RefillFragment();
                    break;

                case R.id.menuMyPharmacy:
                    fragment = new LandingFragment();
                    break;

                case R.id.menuReminders:
                    fragment = new ReminderFragment();
                    break;

                case R.id.menuInbox:
                    // An empty key from getOnlyItemKey leads to the profile list. Otherwise the
                    // inbox opens directly for that key.
                    String patientId = CommonUtils.getOnlyItemKey(sessionData);
                    if (TextUtils.isEmpty(patientId)) {
                        fragment = new InboxProfileListFragment();
                    } else {
                        InboxFragment inboxFragment = new InboxFragment();
                        inboxFragment.setPhoneNumber(patientId);
                        fragment = inboxFragment;
                    }
                    break;

                case R.id.menuMore:
                    fragment = new MoreFragment();
                    break;

                default:
                    return false;
            }
        }

        if (menuId != selectedMenuId) {
            trackTabSelection(menuId);
        }
        // Recorded before the fragment transaction, so a repeated tap on the same tab returns
        // false at the top.
        selectedMenuId = menuId;
        updateTitle(fragment);
        showFragment(fragment, fragmentTag);
        return true;
    }

    /**
     * Acts only on a pending InboxProfileNavigation. Without a stored pharmacy or an enabled
     * account, the in-app inbox cannot be shown, so the link's web URL opens instead and the
     * action is consumed. In the other case, the action stays pending for continueStartup.
     */
    private void openInboxWebIfNeeded() {
        if (!(pendingAction instanceof InboxProfileNavigation)) {
            return;
        }

        Pharmacy profile = null;
        Account account = null;
        if (sessionData != null) {
            profile = sessionData.getPharmacy();
            account = sessionData.getAccount();
        }

        boolean accountEnabled = CommonUtils.isEnabled(account);
        if (profile == null || !accountEnabled) {
            // Set before opening the URL so that an openSearch triggered next by the same startup
            // skips launching search on top of the web page.
            openedWebUrl = true;
            InboxProfileNavigation inboxNav = (InboxProfileNavigation) pendingAction;
            inboxNav.openWebUrl(this);
            pendingAction = null;
        }
    }

    /**
     * Returns an empty string when there is no primary location or it has no phone number. The
     * closed-pharmacy messages are then formatted with a blank in that slot.
     */
    private String getClosedPhoneText() {
        String text = "";
        if (sessionData == null || sessionData.getPrimaryLocation() == null) {
            return text;
        }
        PharmacyLocation location = sessionData.getPrimaryLocation();
        String rawPhone = location.getPhoneNumber();
        if (!TextUtils.isEmpty(rawPhone)) {
            text = getString(R.string.pharmacy_closed_at_phone_number, rawPhone);
        }
        return text;
    }

    /**
     * Reads the "nav_to" object of a Branch payload and maps "inbox" to an inbox navigation and
     * "survey" to a survey navigation. For any other activity value, pendingAction keeps whatever
     * it already held, and the checks below apply to that action. A JSONException propagates to
     * the Branch callback, which logs it.
     */
    private void handleBranchNavigation(JSONObject data) throws JSONException {
        JSONObject navTo = data.optJSONObject("nav_to");
        if (navTo == null) {
            return;
        }

        String activity = JsonUtils.getRequiredString(navTo, "activity");
        if (TextUtils.isEmpty(activity)) {
            return;
        }

        int type = -1;
        switch (activity) {
            case "inbox":
                type = 1;
                break;

            case "survey":
                type = 0;
                break;
        }
        switch (type) {
            case 0:
                pendingAction = new SurveyNavigation(navTo);
                break;

            case 1:
                pendingAction = new InboxProfileNavigation(navTo);
                // Inbox links put the analytics tracker into preview mode as soon as the link is
                // parsed, before any navigation happens.
                AnalyticsTracker.getInstance().setPreviewMode(true);
                break;
        }
        if (pendingAction == null) {
            return;
        }

        // While sessionData is still null, the action stays pending, and continueStartup runs it
        // after the loader finishes.
        if (sessionData != null) {
            // check for cancelled pharmacies
            PharmacySettings settings = sessionData.getPreferences();
            // A cancelled pharmacy drops the link entirely, matching the loader path, which also
            // discards pendingAction in that case.
            if (settings != null && settings.isPharmacyCancelled()) {
                pendingAction = null;
                return;
            }

            Pharmacy profile = sessionData.getPharmacy();
            if (profile != null) {
                // Navigation needs accepted terms. Inbox links also need an enabled account.
                // Otherwise the action waits, and the terms dialog or the web fallback handles it.
                boolean readyToNavigate = profile.isAcceptedTermsOfService();
                if (pendingAction instanceof InboxProfileNavigation) {
                    // inbox navigation also requires an enabled account
                    Account account = sessionData.getAccount();
                    boolean accountEnabled = CommonUtils.isEnabled(account);
                    readyToNavigate = readyToNavigate && accountEnabled;
                }
                if (readyToNavigate) {
                    pendingAction.navigate(this, sessionData);
                    pendingAction = null;
                }
            }
        }

        // Waits for the loader, because before it finishes the missing pharmacy would always
        // trigger the web fallback.
        if (dataReady) {
            openInboxWebIfNeeded();
        }
    }

    private void setupInboxBadge() {
        if (bottomNav == null) {
            return;
        }

        // The inbox item is made visible around the inflation and hidden again afterwards.
        // updateInboxTab shows it later when the settings allow it.
        setInboxTabVisible(true);
        BottomNavigationMenuView navMenuView = (BottomNavigationMenuView) bottomNav.getChildAt(0);
        // Takes the child at index 3 of the nav's menu view, so the badge attaches correctly only
        // while the inbox stays the fourth entry in that layout.
        BottomNavigationItemView inboxItem = (BottomNavigationItemView) navMenuView.getChildAt(3);
        LayoutInflater.from(this).inflate(R.layout.inbox_badge, inboxItem, true);
        setInboxTabVisible(false);
    }

    private void finishLoading() {
        hideLoadingScreen();
        // Must follow hideLoadingScreen, which makes the nav visible unconditionally. This call
        // hides the nav again when there are no locations.
        updateEmptyState();
    }

    /**
     * Runs after the stored records are ready, either directly from the loader, after its
     * one-second delay, or from onNewIntent. When login is forced, the pharmacy's feature flag is
     * on, legacy mode is off and the account is not enabled, it opens registration and returns
     * before any theming.
     */
    private void continueStartup() {
        if (sessionData == null) {
            return;
        }

        Pharmacy profile = sessionData.getPharmacy();
        if (profile == null) {
            return;
        }

        Account account = sessionData.getAccount();
        boolean accountEnabled = CommonUtils.isEnabled(account);
        boolean forceLogin = AppSettings.getInstance().isFeatureEnabled();
        if (!BuildInfo.isLegacyModeForced() && forceLogin && !accountEnabled) {
            RegistrationActivity.start(this);
            return;
        }

        // At most one of these runs per call. The terms dialog takes priority over a pending
        // navigation, and the encryption notice runs only when neither of the others applies.
        if (!profile.isAcceptedTermsOfService()) {
            showTermsDialog();
        } else if (pendingAction != null) {
            pendingAction.navigate(this, sessionData);
            pendingAction = null;
        } else {
            showEncryptionNotice();
        }

        // Applied on every path that gets past the login check, including while the terms dialog
        // is showing.
        applyPharmacyTheme(profile);
        updateEmptyState();
    }

    /**
     * APP_OPEN is logged only while the tracker's location flag is set. The flag is then cleared,
     * so later calls skip it until something sets it again. The install check runs afterwards in
     * every case.
     */
    private void trackAppOpen() {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        if (tracker.getLocationEnabled()) {
            MobileBranchContext branchContext = new MobileBranchContext();
            branchContext.setBranchOpen(tracker.getSessionActive());
            AnalyticsTracker.getInstance().trackTimingWithContexts(
                    AppEvent.APP_OPEN, branchContext);
        }
        AnalyticsTracker.getInstance().setLocationEnabled(false);

        trackAppInstall();
    }

    /**
     * Sends and clears any held page view, then re-arms pageViewReady so later My Pharmacy tab
     * selections log normally.
     */
    private void trackPendingPageView() {
        if (pendingPageView != null) {
            AnalyticsTracker.getInstance().trackPageView(pendingPageView);
        }
        pendingPageView = null;
        pageViewReady = true;
    }

    /**
     * Logs APP_INSTALL only when session logging is on, a pharmacy with a non-empty id is loaded,
     * and both branchTracked and baseEventsTracked are set. Both the Branch callback and the
     * loader path call this method, and only the call that arrives after both flags are set can
     * pass.
     */
    private void trackAppInstall() {
        if (!AnalyticsTracker.getInstance().getSessionLogging()) {
            return;
        }

        // only log the install event once ready
        if (sessionData == null) {
            return;
        }
        Pharmacy profile = sessionData.getPharmacy();
        if (profile == null) {
            return;
        }
        if (TextUtils.isEmpty(profile.getPharmacyId())) {
            return;
        }
        if (!branchTracked || !baseEventsTracked) {
            return;
        }

        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        MobileBranchContext branchContext = new MobileBranchContext();
        // The tracker's batch flag is reported as whether this launch is an install.
        boolean firstLaunch = tracker.getBatchEnabled();
        branchContext.setBranchInstall(firstLaunch);

        LocationContext locationContext = new LocationContext();
        PharmacyLocation location = sessionData.getPrimaryLocation();
        if (location != null) {
            String locationId = location.getLocationId();
            locationContext.setLocationId(locationId);
        }
        // The install marker is cleared before the event is queued.
        DeviceInstallation.getInstance().clearSnowplowInstallMarker(context);
        AnalyticsTracker.getInstance().trackTimingWithContexts(
                AppEvent.APP_INSTALL, branchContext, locationContext);
    }

    /**
     * Clearing the field before finishing means later isShowing checks no longer see this dialog.
     * The same pattern is used for the terms dialog below.
     */
    private void dismissUpdateAndFinish() {
        forceUpdateDialog = null;
        finish();
    }

    private void dismissTermsAndFinish() {
        termsDialog = null;
        finish();
    }

    /**
     * Picks one navigation from the launch intent, checking in this priority order: inbox, survey,
     * refill, then a generic navigation notification. The last fallback may return null, so an
     * intent without navigation data replaces any earlier pendingAction with null.
     */
    private void handleLaunchIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        String notificationType = action;
        // An empty action is reported as "Unknown". Example: an "inbox_message" intent with inbox
        // extras becomes an InboxProfileNavigation and is logged with that type, and the tracker
        // is then switched to anonymized.
        if (TextUtils.isEmpty(notificationType)) {
            notificationType = "Unknown";
        }
        InboxProfileNavigation inboxNav = InboxProfileNavigation.fromIntent(intent);
        SurveyNavigation surveyNav = SurveyNavigation.fromIntent(intent);
        RefillNotification refillNav = RefillNotification.fromIntent2(intent);
        if (inboxNav != null) {
            pendingAction = inboxNav;
        } else if (surveyNav != null) {
            pendingAction = surveyNav;
        } else if (refillNav != null) {
            pendingAction = refillNav;
        } else {
            pendingAction = NavigationNotification.fromIntent(intent);
        }

        if (pendingAction != null || "generic".equals(action)) {
            NotificationContext notificationContext = new NotificationContext();
            notificationContext.setNotificationType(notificationType);
            AnalyticsTracker.getInstance().trackScreenViewWithContexts(
                    UserEvent.USER_NOTIFICATION, notificationContext);

            if ("inbox_message".equals(action)) {
                AnalyticsTracker.getInstance().setAnonymized(true);
            }
        }
    }

    /**
     * Missing profile or account values are passed on as null ids for each of the three tags.
     */
    private void updateNotificationTags(Pharmacy profile, Account account) {
        String pharmacyId = profile == null ? null : profile.getPharmacyId();
        String accountId = account == null ? null : account.getAccountId();
        String locationId = profile == null ? null : profile.getDefaultLocationId();
        NotificationHelper.setOrRemoveTag("PharmacyId", pharmacyId);
        NotificationHelper.setOrRemoveTag("AccountId", accountId);
        NotificationHelper.setOrRemoveTag("AppLocationId", locationId);
    }

    /**
     * Queues a background conversations request for each non-null profile on the account. Both
     * callbacks are empty, so the responses do not change this screen.
     */
    private void fetchConversations() {
        if (!conversationsPending) {
            return;
        }
        if (sessionData == null) {
            return;
        }

        Account account = sessionData.getAccount();
        if (account == null) {
            return;
        }

        ArrayList<Profile> profiles = sessionData.getProfiles();
        if (CommonUtils.isEmptyCollection(profiles)) {
            return;
        }
        for (Profile profile : profiles) {
            if (profile == null) {
                continue;
            }
            // load the profile's conversations in the background
            GetConversationsRequest profileRequest = new GetConversationsRequest(context, account, profile,
                    new ConversationPaging(), new JsonRequest.ResponseListener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            // do nothing
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // do nothing
                        }
                    });
            RequestManager.getInstance().addRequest(context, profileRequest);
            conversationsPending = false;
        }
    }

    /**
     * Like refreshProfile, this is a background fetch with empty callbacks, capped by
     * orderRequestCount and skipped without a session or an account.
     */
    private void fetchOrderHistory() {
        // don't spam server with repeat requests
        if (orderRequestCount >= 5) {
            return;
        }
        if (sessionData == null) {
            return;
        }

        Account account = sessionData.getAccount();
        if (account == null) {
            return;
        }

        // load the order history in the background
        OrderHistoryRequest ordersRequest = new OrderHistoryRequest(this, account,
            new JsonRequest.ResponseListener<Void>() {
                @Override
                public void onResponse(Void response) {
                    // do nothing
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // do nothing
                }
            });
        Context appContext = getApplicationContext();
        RequestManager.getInstance().addRequest(appContext, ordersRequest);
    }

    /**
     * Uses loader id 7, distinct from the session loader's id 0, so the LoaderManager keeps the
     * two separate and initLoader reuses an existing coupon loader instead of starting a new one.
     */
    private void loadCoupon() {
        getSupportLoaderManager().initLoader(7, null,
                new LoaderManager.LoaderCallbacks<Coupon>() {
                    @Override
                    public Loader<Coupon> onCreateLoader(int id, Bundle args) {
                        return new CouponLoader(context);
                    }

                    @Override
                    public void onLoadFinished(Loader<Coupon> loader, Coupon result) {
                        if (result == null) {
                            return;
                        }
                        PharmacySettings settings = result.getPharmacySettings();
                        if (settings == null) {
                            return;
                        }
                        String url = settings.getCouponUrl();
                        // Empty or missing results leave any earlier couponUrl in place.
                        if (TextUtils.isEmpty(url)) {
                            return;
                        }
                        couponUrl = url;
                    }

                    @Override
                    public void onLoaderReset(Loader<Coupon> loader) {
                        // do nothing
                    }
                });
    }

    /**
     * Resolves the pharmacy id in this order: the fixed string resource, then the stored
     * pharmacy's id, then the Branch id. The Branch id is consulted only while sessionData is
     * null. With no id at all, loading finishes immediately.
     */
    private void fetchPharmacyInfo() {
        // don't spam server with repeat requests
        if (pharmacyRequestCount >= 5) {
            return;
        }

        String pharmacyId = null;
        String fixedPharmacyId = getResources().getString(R.string.pharmacy_id);
        if (!TextUtils.isEmpty(fixedPharmacyId)) {
            pharmacyId = fixedPharmacyId;
        } else if (sessionData != null) {
            Pharmacy profile = sessionData.getPharmacy();
            if (profile != null) {
                pharmacyId = profile.getPharmacyId();
            }
        } else if (!TextUtils.isEmpty(branchPharmacyId)) {
            pharmacyId = branchPharmacyId;
            // Choosing a pharmacy from a Branch link also sets the analytics user id and logs the
            // selection event.
            AnalyticsTracker.getInstance().setUserId(branchPharmacyId);
            AnalyticsTracker.getInstance().trackTiming(AppEvent.BRANCH_LINK_SELECT_PHARMACY);
        }
        if (TextUtils.isEmpty(pharmacyId)) {
            finishLoading();
            return;
        }

        PharmacyInfoRequest livePharmacy = new PharmacyInfoRequest(getApplicationContext(), pharmacyId,
                new JsonRequest.ResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean forceUpdate) {
                        // A true response shows the blocking update dialog. A false response does
                        // nothing here, and the loading screen then ends through the timeout or
                        // the loader path.
                        if (forceUpdate) {
                            showForceUpdateDialog();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An error ends the loading screen immediately instead of waiting for the
                        // five-second timeout.
                        finishLoading();
                    }
                });
        Context appContext = getApplicationContext();
        RequestManager.getInstance().addRequest(appContext, livePharmacy);
    }

    /**
     * Attempts the install event first, then sends a one-off analytics request to the app's own
     * server. The tracker's cookies flag gates it and is cleared before sending, so repeated calls
     * do not queue duplicates while one is in flight. An error sets the flag again so that a later
     * call retries, and a success clears the install marker.
     */
    private void sendInstallAnalytics() {
        trackAppInstall();

        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        if (!tracker.getCookiesEnabled()) {
            return;
        }
        if (sessionData == null) {
            return;
        }

        Pharmacy profile = sessionData.getPharmacy();
        if (profile == null) {
            return;
        }

        String pharmacyId = profile.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId)) {
            return;
        }
        tracker.setCookiesEnabled(false);

        AnalyticsEventData eventData = new AnalyticsEventData();
        eventData.setPharmacyId(pharmacyId);

        String locationId = profile.getDefaultLocationId();
        eventData.setLocationId(locationId);

        String postalCode = null;
        PharmacyLocation location = sessionData.getPrimaryLocation();
        if (location != null) {
            postalCode = location.getZipCode();
        }
        eventData.setZipCode(postalCode);

        // The same batch flag that trackAppInstall reports as an install is sent here as
        // batchEnabled.
        boolean firstLaunch = tracker.getBatchEnabled();
        eventData.setBatchEnabled(firstLaunch);

        AnalyticsEventRequest analyticsRequest = new AnalyticsEventRequest(getApplicationContext(), eventData,
                new JsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        DeviceInstallation.getInstance().clearRxInstallMarker(context);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AnalyticsTracker.getInstance().setCookiesEnabled(true);
                    }
                });
        RequestManager.getInstance().addRequest(getApplicationContext(), analyticsRequest);
    }

    /**
     * Sets or clears only the FLAG_FULLSCREEN bit, keeping the other window flags, then writes the
     * attributes back so the change takes effect.
     */
    private void setFullscreen(boolean enabled) {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        if (enabled) {
            attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attributes.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setAttributes(attributes);
    }

    /**
     * Shows the notice only for an enabled account, when no notice is already showing, and when
     * PrefsHelper reports it pending. If createNoticeDialog returns null, nothing is shown, marked
     * or logged.
     */
    private void showEncryptionNotice() {
        if (sessionData == null) {
            return;
        }
        Account account = sessionData.getAccount();
        if (!CommonUtils.isEnabled(account)) {
            return;
        }

        if (encryptionNoticeDialog != null && encryptionNoticeDialog.isShowing()) {
            return;
        }

        boolean unseen = PrefsHelper.isEncryptionNoticePending(context);
        if (!unseen) {
            return;
        }

        encryptionNoticeDialog = EncryptionNoticeDialog.createNoticeDialog(this,
                new EncryptionNoticeDialog.EncryptionNoticeListener() {
                    @Override
                    public void onAccepted() {
                        encryptionNoticeDialog = null;
                        // Only acceptance records the notice as accepted. Declining clears the
                        // field and logs the choice.
                        PrefsHelper.acceptEncryptionNotice(context);
                        UserEvent userEvent = UserEvent.USER_ENCRYPTION_NOTICE_OKAY;
                        AnalyticsTracker.getInstance().trackScreenView(userEvent);
                    }

                    @Override
                    public void onDeclined() {
                        encryptionNoticeDialog = null;
                        UserEvent userEvent = UserEvent.USER_ENCRYPTION_NOTICE_CANCEL;
                        AnalyticsTracker.getInstance().trackScreenView(userEvent);
                    }
                });
        if (encryptionNoticeDialog == null) {
            return;
        }
        encryptionNoticeDialog.show();
        // Marked as shown right after display, separately from the acceptance recorded in
        // onAccepted.
        PrefsHelper.markEncryptionNoticeShown(context);
        AnalyticsTracker.getInstance().trackTiming(AppEvent.ENCRYPTION_NOTICE_DIALOG_SHOWN);
    }

    /**
     * Every way out of this dialog finishes the activity: the store button after opening the store
     * page, the cancel button, and cancelling with back. The method skips when the activity is
     * already finishing or the dialog is showing.
     */
    private void showForceUpdateDialog() {
        if (isFinishing()) {
            return;
        }
        if (forceUpdateDialog != null && forceUpdateDialog.isShowing()) {
            return;
        }

        // show dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.forced_update_dialog_title);
        builder.setMessage(R.string.forced_update_dialog_message);

        DialogInterface.OnClickListener storeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri packageUri = Uri.parse("market://details?id=com.example.pharmacyapp");
                Intent storeIntent = new Intent(Intent.ACTION_VIEW, packageUri);
                startActivity(storeIntent);
                forceUpdateDialog = null;
                finish();
            }
        };
        builder.setPositiveButton(R.string.dialog_play_store_button, storeListener);

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissUpdateAndFinish();
            }
        };
        builder.setNegativeButton(android.R.string.cancel, cancelListener);

        forceUpdateDialog = builder.create();
        forceUpdateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        forceUpdateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissUpdateAndFinish();
            }
        });
        forceUpdateDialog.show();
    }

    /**
     * Returns false in forced legacy mode or when no settings are loaded. Otherwise it follows the
     * pharmacy's show-inbox setting.
     */
    private boolean shouldShowInboxTab() {
        if (BuildInfo.isLegacyModeForced()) {
            return false;
        }

        PharmacySettings settings = null;
        if (sessionData != null) {
            settings = sessionData.getPreferences();
        }

        boolean enabled = false;
        if (settings != null) {
            enabled = settings.isShowInbox();
        }
        return enabled;
    }

    private void setInboxTabVisible(boolean visible) {
        if (bottomNav == null) {
            return;
        }
        bottomNav.getMenu().findItem(R.id.menuInbox).setVisible(visible);

        // The badge is shown only when the tab is visible and there are unread messages. Hiding
        // the tab always hides the badge.
        boolean showBadge = hasUnreadMessages;
        if (!visible) {
            showBadge = false;
        }
        setInboxBadgeVisible(showBadge);
    }

    /**
     * Either button logs the answer, calls markRatingPrompted, clears the field and opens the
     * thank-you dialog. Other dismissals, such as back, reach the dismiss listener, which shows
     * the thank-you dialog if hasRatedApp reports true and otherwise finishes.
     */
    private void showPharmacyClosedDialog() {
        if (isFinishing() || sessionData == null) {
            return;
        }
        if (pharmacyClosedDialog != null && pharmacyClosedDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.PharmacyCancelledDialog);
        builder.setTitle(R.string.pharmacy_closed_title);

        String message = getString(R.string.pharmacy_closed_message, getClosedPhoneText());
        builder.setMessage(message);

        DialogInterface.OnClickListener thanksListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.getInstance().trackScreenView(
                        UserEvent.USER_PHARMACY_CANCELLED_LIKED_APP);
                PrefsHelper.markRatingPrompted(context);
                pharmacyClosedDialog = null;
                showPharmacyClosedThankYou();
            }
        };
        builder.setPositiveButton(R.string.liked_app_button, thanksListener);

        DialogInterface.OnClickListener laterListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.getInstance().trackScreenView(
                        UserEvent.USER_PHARMACY_CANCELLED_DISLIKED_APP);
                PrefsHelper.markRatingPrompted(context);
                pharmacyClosedDialog = null;
                showPharmacyClosedThankYou();
            }
        };
        builder.setNegativeButton(R.string.disliked_app_button, laterListener);

        pharmacyClosedDialog = builder.create();
        pharmacyClosedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // AlertDialog dismisses itself after a button's click handler has run. By then,
                // the field is null or points at the new thank-you dialog, so this identity check
                // stops a button press from also finishing the activity.
                if (pharmacyClosedDialog != dialog) {
                    return;
                }
                pharmacyClosedDialog = null;
                if (PrefsHelper.hasRatedApp(context)) {
                    showPharmacyClosedThankYou();
                } else {
                    finish();
                }
            }
        });
        pharmacyClosedDialog.show();
    }

    /**
     * Builds an HTML message from the closed-phone text and the feedback link text, renders it
     * with Html.fromHtml, and finishes the activity on any dismissal. The isShowing check passes
     * when called from a button, because the closed dialog's field was cleared just before.
     */
    private void showPharmacyClosedThankYou() {
        if (isFinishing() || sessionData == null) {
            return;
        }
        if (pharmacyClosedDialog != null && pharmacyClosedDialog.isShowing()) {
            return;
        }

        String pharmacyName = getClosedPhoneText();

        String linkText = getString(R.string.thanks_for_feedback_button);
        String message = getString(R.string.pharmacy_closed_message_with_thank_you,
                pharmacyName, linkText);
        Spanned formatted = Html.fromHtml(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.PharmacyCancelledDialog);
        builder.setTitle(R.string.pharmacy_closed_title);
        builder.setMessage(formatted);

        pharmacyClosedDialog = builder.create();
        pharmacyClosedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                pharmacyClosedDialog = null;
                finish();
            }
        });
        pharmacyClosedDialog.show();
    }

    /**
     * A pending inbox link that must open on the web takes precedence and consumes the search
     * request once. Otherwise, search starts and the held My Pharmacy page view is dropped, so it
     * is not logged behind the search screen.
     */
    private void openSearch() {
        openInboxWebIfNeeded();
        if (openedWebUrl) {
            openedWebUrl = false;
            return;
        }

        pendingPageView = null;
        Intent searchIntent = new Intent(this, SearchActivity.class);
        startActivity(searchIntent);
        searchLaunched = true;
    }

    /**
     * Called from the Branch callback and the timeout. Clearing the flag ensures the deferred
     * search opens once, and any held page view is then sent.
     */
    private void handlePendingSearch() {
        if (pendingSearch) {
            openSearch();
        }
        pendingSearch = false;
        trackPendingPageView();
    }

    /**
     * Agreeing marks the pharmacy as having accepted the terms and saves it with SaveProfileTask
     * in the background. Cancelling with the button or with back finishes the activity. The dialog
     * relies on sessionData being non-null, which the guard above checks.
     */
    private void showTermsDialog() {
        if (isFinishing() || sessionData == null) {
            return;
        }
        if (termsDialog != null && termsDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Light_Dialog);

        View view = getLayoutInflater().inflate(R.layout.html_dialog, null);
        TextView title = view.findViewById(R.id.title);
        TextView body = view.findViewById(R.id.body);
        title.setText(R.string.terms_of_service_dialog_title);
        String html = view.getContext().getApplicationContext().getString(
                R.string.terms_of_service_html);
        Spanned htmlBody = Html.fromHtml(html);
        body.setText(htmlBody);
        builder.setView(view);

        DialogInterface.OnClickListener agreeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Pharmacy profile = sessionData.getPharmacy();
                profile.setAcceptedTermsOfService(true);
                SaveProfileTask task = new SaveProfileTask(context);
                task.execute(profile);
                termsDialog = null;
            }
        };
        builder.setPositiveButton(R.string.agree, agreeListener);

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissTermsAndFinish();
            }
        };
        builder.setNegativeButton(android.R.string.cancel, cancelListener);

        termsDialog = builder.create();
        termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        termsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissTermsAndFinish();
            }
        });
        termsDialog.show();

        // Logged each time the dialog is actually shown, after the guards above.
        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_MY_PHARMACY_TERMS_OF_SERVICE);
    }

    public void refresh() {
    }

    /**
     * The My Pharmacy feature returns to the home tab.
     */
    public void onHomeResumed() {
        bottomNav.setSelectedItemId(R.id.menuMyPharmacy);
    }

    /**
     * Returns couponUrl as recorded by loadCoupon. It is null until a non-empty URL has loaded.
     */
    public String getPatientName() {
        return couponUrl;
    }

    /**
     * Forwards to the refills fragment only if the fragment manager already holds one under its
     * tag. Otherwise the prescription is dropped here.
     */
    @Override
    public void onMedicationAdded(Prescription prescription) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                "rxpharmacy.REFILLS_FRAG_TAG");

        if (!(fragment instanceof RefillFragment)) {
            return;
        }

        RefillFragment refillFragment = (RefillFragment)fragment;
        refillFragment.addMedication(prescription);
    }

    /**
     * Leaves fullscreen and shows the nav on every call. The spinner fades out over 250 ms once
     * search has launched, and otherwise disappears at once.
     */
    @Override
    public void hideLoadingScreen() {
        setFullscreen(false);
        bottomNav.setVisibility(View.VISIBLE);
        if (!searchLaunched) {
            loadingSpinner.setVisibility(View.GONE);
            return;
        }

        loadingSpinner.animate().alpha(0.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loadingSpinner.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Mirrors onMedicationAdded: the change is forwarded only to an existing refills fragment.
     */
    @Override
    public void onMedicationRemoved(Prescription prescription) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                "rxpharmacy.REFILLS_FRAG_TAG");

        if (!(fragment instanceof RefillFragment)) {
            return;
        }

        RefillFragment refillFragment = (RefillFragment)fragment;
        refillFragment.removeMedication(prescription);
    }

    public String getPatientId() {
        return CommonUtils.getOnlyItemKey(sessionData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts fullscreen with the primary color behind the window, so the spinner covers the
        // screen until hideLoadingScreen undoes it.
        onTitleColorChanged(Color.WHITE);
        setActionBarTitle(R.string.my_pharmacy_title);
        setFullscreen(true);
        getWindow().getDecorView().setBackgroundColor(context.getResources().getColor(
                R.color.pharmacy_color_primary));

        // connect to views
        loadingSpinner = findViewById(R.id.loading_spinner);
        emptyState = findViewById(R.id.empty_state);
        bottomNav = findViewById(R.id.bottomNav);

        // Counters and flags are reset per instance, which gives each new activity its own cap of
        // requests and its own startup handshake.
        pharmacyRequestCount = 0;
        profileRequestCount = 0;
        orderRequestCount = 0;
        conversationsPending = true;
        branchLoaded = false;
        dataReady = false;
        openedWebUrl = false;
        pendingSearch = false;

        // prepare for loading
        onTitleColorChanged(Color.WHITE);
        // The nav stays hidden while loading. hideLoadingScreen and updateEmptyState decide when
        // it appears.
        setBottomNavVisible(false);

        // prepare refill and inbox navigation
        handleLaunchIntent();

        // setup broadcast intents
        IntentFilter signOutAction = new IntentFilter("rxpharmacy.SIGN_OUT_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(signOutReceiver, signOutAction);

        // set up bottom nav bar
        BottomNavigationView.OnNavigationItemSelectedListener navListener =
                new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                int id = menuItem.getItemId();
                return selectTab(id);
            }
        };
        bottomNav.setOnNavigationItemSelectedListener(navListener);
        // Called after the listener is attached, so this selection goes through selectTab and puts
        // the My Pharmacy fragment on screen.
        bottomNav.setSelectedItemId(R.id.menuMyPharmacy);

        // Must follow the nav setup, because it reads the nav's child views.
        setupInboxBadge();

        // setup click listeners
        loadingSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing, just consume hits
            }
        });

        // load database records
        LoaderManager.LoaderCallbacks<SessionData> dataLoader = new LoaderManager.LoaderCallbacks<SessionData>() {
            @Override
            public Loader<SessionData> onCreateLoader(int id, Bundle args) {
                Context appContext = getApplicationContext();
                return new RxDataLoader(appContext);
            }

            @Override
            public void onLoadFinished(Loader<SessionData> loader, SessionData result) {
                // The loader result is used without a null check, and only getPharmacy decides
                // between the two paths below.
                Pharmacy profile = result.getPharmacy();

                if (profile == null) {
                    Resources resources = getResources();
                    String fixedPharmacyId = resources.getString(R.string.pharmacy_id);
                    // With no stored pharmacy and no fixed id, the choice depends on Branch. If
                    // Branch has loaded without a pharmacy id, search opens now. If Branch has not
                    // loaded yet, the search is deferred and dataReady is set. If Branch has
                    // loaded with a pharmacy id, neither happens, because the Branch callback
                    // already started that pharmacy's fetch.
                    if (TextUtils.isEmpty(fixedPharmacyId)) {
                        // check for forcing branch navigation
                        if (branchLoaded && TextUtils.isEmpty(branchPharmacyId)) {
                            openSearch();
                        } else if (!branchLoaded) {
                            pendingSearch = true;
                            dataReady = true;
                        }
                    } else {
                        // With a fixed pharmacy id, the live pharmacy info is fetched, and the
                        // timeout covers the case where no reply arrives.
                        trackPendingPageView();
                        scheduleLoadingTimeout();
                        pharmacyRequestCount++;
                        fetchPharmacyInfo();
                    }
                    return;
                }
                trackPendingPageView();
                sessionData = result;
                // Scheduled only after sessionData is assigned, so the timeout's analytics call
                // can see the loaded pharmacy.
                scheduleLoadingTimeout();

                // apply app settings
                Account account = sessionData.getAccount();
                PharmacySettings settings = sessionData.getPreferences();
                boolean hasPositiveCount = sessionData.hasPositiveCount();

                AppSettings.getInstance().loadConfig(settings);
                hasUnreadMessages = hasPositiveCount;
                updateInboxTab();

                if (settings != null) {
                    // A cancelled pharmacy drops any pending navigation and shows a closed dialog.
                    // It returns before dataReady, the analytics updates and the server fetches.
                    if (settings.isPharmacyCancelled()) {
                        pendingAction = null;
                        if (PrefsHelper.hasRatedApp(context)) {
                            showPharmacyClosedThankYou();
                        } else {
                            showPharmacyClosedDialog();
                        }
                        return;
                    } else {
                        // This flag is what continueStartup reads as forced login.
                        AppSettings.getInstance().setFeatureEnabled(
                                settings.isPhoneOnboarding());
                    }
                }

                // the stored records are loaded
                dataReady = true;
                openInboxWebIfNeeded();

                AnalyticsTracker.getInstance().updatePharmacy(profile);
                AnalyticsTracker.getInstance().updateSettings(account);
                RemoteLogger.getInstance().setPharmacy(profile);
                updateNotificationTags(profile, account);

                // fetch any updates from server
                boolean hasLocations = !CommonUtils.isEmptyCollection(
                        sessionData.getLocations());
                // Example: a stale profile with an account and saved locations refreshes the
                // profile and conversations, fetches order history and pharmacy info, and then
                // continues startup. The same profile without locations returns after the pharmacy
                // fetch, leaving the spinner until an error reply or the timeout hides it.
                boolean forceUpdate = profile.isForceUpdate() || profile.isStale();
                if (account != null && forceUpdate) {
                    profileRequestCount++;
                    refreshProfile();
                    fetchConversations();
                }
                if (account != null) {
                    orderRequestCount++;
                    fetchOrderHistory();
                }
                if (!hasLocations || forceUpdate) {
                    pharmacyRequestCount++;
                    fetchPharmacyInfo();
                    if (!hasLocations) {
                        return;
                    }
                }

                // Marks the stored-data half of the install handshake before the install attempt.
                baseEventsTracked = true;
                sendInstallAnalytics();

                // check branch session state
                if (AppSettings.getInstance().checkReady(getApplicationContext())) {
                    String pharmacyId = profile.getPharmacyId();
                    String locationId = profile.getDefaultLocationId();
                    AppSettings.getInstance().track(getApplicationContext(),
                            pharmacyId, locationId);
                    loadingSpinner.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            continueStartup();
                        }
                    }, 1000);
                } else {
                    continueStartup();
                }
            }

            @Override
            public void onLoaderReset(Loader<SessionData> loader) {
                // do nothing
            }
        };
        // Loader id 0 is the session records loader. initLoader reconnects to an existing loader
        // with the same id instead of starting a new one.
        getSupportLoaderManager().initLoader(0, null, dataLoader);

        loadCoupon();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signOutReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so handleLaunchIntent reads the new one through getIntent.
        setIntent(intent);
        handleLaunchIntent();
        // Reruns startup only when the loader has already finished. Before that, the loader's own
        // path picks up the new pendingAction.
        if (dataReady && pendingAction != null) {
            continueStartup();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Returning to the My Pharmacy tab holds its page view until the Branch callback or the
        // timeout sends it.
        if (selectedMenuId == R.id.menuMyPharmacy) {
            pendingPageView = PageName.PAGE_MY_PHARMACY;
            pageViewReady = false;
        }

        Branch branch = Branch.getInstance();
        Branch.BranchReferralInitListener refListener = new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                // On a Branch error, both Branch flags are still set and the deferred search and
                // app-open tracking still run, so startup is not blocked waiting for Branch.
                if (error != null) {
                    branchLoaded = true;
                    branchTracked = true;
                    handlePendingSearch();
                    trackAppOpen();
                    return;
                }
                try {
                    boolean branchLinked = JsonUtils.getOptionalBoolean(referringParams,
                            "+clicked_branch_link", false);
                    if (branchLinked) {
                        AnalyticsTracker.getInstance().setSessionActive(branchLinked);
                    }
                    branchTracked = true;
                    trackAppOpen();

                    // Without a clicked link, Branch is finished and any deferred search runs now.
                    if (!branchLinked) {
                        branchLoaded = true;
                        handlePendingSearch();
                        return;
                    }

                    branchPharmacyId = JsonUtils.getOptionalStringOrDefault(referringParams,
                            "PharmacyId", null);
                    // A linked pharmacy cancels the deferred search and loads that pharmacy
                    // instead.
                    if (!TextUtils.isEmpty(branchPharmacyId)) {
                        // load the linked pharmacy
                        pendingSearch = false;
                        fetchPharmacyInfo();
                    }

                    handleBranchNavigation(referringParams);
                } catch (JSONException e) {
                    // On a parse error, the flags are set and the error is logged. Execution then
                    // continues to the lines below, where handlePendingSearch finds pendingSearch
                    // already false.
                    branchLoaded = true;
                    handlePendingSearch();
                    String message = e.getMessage();
                    RemoteLogger.getInstance().logError("MainActivity",
                            "Unable to parse branch payload: " + message);
                }
                branchLoaded = true;
                handlePendingSearch();
            }
        };
        Intent startIntent = getIntent();
        // The URI from the current intent is passed to Branch, and the same listener receives the
        // result.
        Uri deepLinkData = startIntent.getData();
        branch.initSession(refListener, deepLinkData, this);
    }
}
