/*
 * Builds the settings screen: rows that each open another screen, a system page, a web page or a
 * dialog, plus sign-out. A loader supplies the session data. Its account is kept in session and
 * controls whether the HIPAA and sign-out rows are shown, and openInbox uses the data to decide
 * whether the contact row opens the inbox or the contact pharmacy screen. The HIPAA policy is
 * fetched over the network once, cached in hipaaPolicy and shown in a dialog. The loading snackbar
 * and the dialog fields stop repeated taps from stacking requests or dialogs.
 */
package com.teltarel.rxpharmacy.settings;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.analytics.UserEvent;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;
import com.teltarel.rxpharmacy.db.asynctask.SignOutHelper;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.faq.FAQActivity;
import com.teltarel.rxpharmacy.inbox.InboxActivity;
import com.teltarel.rxpharmacy.inbox.InboxProfileListActivity;
import com.teltarel.rxpharmacy.location.LocationActivity;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.HipaaPolicy;
import com.teltarel.rxpharmacy.model.LocationSettings;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.PharmacySettings;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.network.ConsentRequest;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.ParseFailureError;
import com.teltarel.rxpharmacy.network.RequestManager;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class SettingsActivity extends ThemedToolbarActivity {

  /**
   * Policy from the last successful fetch; once it is set, later taps show it again without a new
   * request for as long as this activity lives.
   */
  private HipaaPolicy hipaaPolicy;
  /**
   * Non-null while the policy dialog is open; cleared by its Done button or by cancelling, and
   * checked so a second dialog is not built.
   */
  private AlertDialog hipaaDialog;
  /**
   * Loading snackbar returned by SnackbarUtils; kept so the same one can be hidden later and so
   * fetchHipaaPolicy can ignore taps while it is shown.
   */
  private Snackbar snackbar;
  /**
   * Set on the first sign-out tap; once it is non-null, later taps return early, so only one
   * sign-out runs per activity instance.
   */
  private SignOutHelper signOutTask;
  /**
   * Same role as hipaaDialog, for the terms of service dialog.
   */
  private AlertDialog termsDialog;
  /**
   * Account from the last load, or null before the load finishes or when the data has none; while
   * it is null, fetchHipaaPolicy does nothing and the HIPAA and sign-out rows stay hidden.
   */
  private Account session;
  private SessionData settingsData;
  private View hipaaRow;
  private View signOutRow;
  private View notificationsRow;
  private TextView notificationsSubtitle;

  /**
   * Passes in the current snackbar and stores the one returned, so a show followed by a hide acts
   * on the same snackbar.
   */
  private void showHipaaProgress(boolean show) {
    snackbar = SnackbarUtils.toggleLoadingSnackbar(this, hipaaRow,
        R.string.loading_hipaa_policy, snackbar, show);
  }

  private void openPlayStore() {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("market://details?id=com.teltarel.a1587993880"));
    startActivity(intent);
  }

  private void openContactPharmacy() {
    Intent intent = new Intent(this, ContactPharmacyActivity.class);
    startActivity(intent);
  }

  /**
   * Runs only on API 26 and up, where the per-app notification settings screen and its package
   * extra exist; the InlinedApi suppression covers those newer constants, which the version check
   * guards at run time.
   */
  @SuppressLint("InlinedApi")
  private void openNotificationSettings() {
    if (!supportsNotificationChannels()) {
      return;
    }
    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
    startActivity(intent);
  }

  /**
   * Falls back to the contact pharmacy screen at the first failed check: no data, no preferences,
   * inbox turned off, no locations, no profiles, or any profile whose store has no settings or has
   * the inbox or conversation creation turned off. Example: with two profiles where only the
   * second one's store has conversation creation off, the contact screen opens even though the
   * first store allows it.
   */
  private void openInbox() {
    if (settingsData == null) {
      openContactPharmacy();
      return;
    }
    PharmacySettings preferences = settingsData.getPreferences();
    if (preferences == null) {
      openContactPharmacy();
      return;
    }
    boolean showInbox = preferences.isShowInbox();
    if (!showInbox) {
      openContactPharmacy();
      return;
    }
    if (CommonUtils.isEmptyCollection(settingsData.getLocations())) {
      openContactPharmacy();
      return;
    }
    ArrayList<Profile> profiles = settingsData.getProfiles();
    if (CommonUtils.isEmptyCollection(profiles)) {
      openContactPharmacy();
      return;
    }
    for (Profile profile : profiles) {
      PharmacyLocation profileSettings = profile.getProfileSettings();
      if (profileSettings == null) {
        openContactPharmacy();
        return;
      }
      LocationSettings storeSettings = settingsData.getStoreById(profileSettings.getLocationId());
      if (storeSettings == null) {
        openContactPharmacy();
        return;
      }
      boolean showStoreInbox = storeSettings.isShowInbox();
      if (!showStoreInbox) {
        openContactPharmacy();
        return;
      }
      boolean createConvo = storeSettings.isInboxCreateConversationEnabled();
      if (!createConvo) {
        openContactPharmacy();
        return;
      }
    }
    String profileId = CommonUtils.getOnlyItemKey(settingsData);
    if (TextUtils.isEmpty(profileId)) {
      // Open the Inbox Profile List
      Intent intent = new Intent(this, InboxProfileListActivity.class);
      startActivity(intent);
    } else {
      // Open the Inbox of the only profile
      InboxActivity.start(this, profileId);
    }
  }

  /**
   * Checks run in this order: no account, a dialog already open, a cached policy to show, a
   * request already in progress (its snackbar is shown), and only then a new ConsentRequest.
   */
  private void fetchHipaaPolicy() {
    if (session == null) {
      return;
    }
    if (hipaaDialog != null && hipaaDialog.isShowing()) {
      // Do nothing
      return;
    }
    if (hipaaPolicy != null) {
      // Show cached dialog
      showHipaaPolicy(hipaaPolicy);
      return;
    }
    if (snackbar != null && snackbar.isShown()) {
      // Do nothing; snackbar is still alive
      return;
    }
    showHipaaProgress(true);
    ConsentRequest request = new ConsentRequest(this, session, new JsonRequest.ResponseListener<HipaaPolicy>() {
      @Override
      public void onErrorResponse(VolleyError error) {
        showHipaaProgress(false);
        // A parse failure only hides the progress; every other Volley error also shows the network
        // error snackbar.
        if (!(error instanceof ParseFailureError)) {
          SnackbarUtils.showLong(SettingsActivity.this, hipaaRow, R.string.show_hippa_network_error);
        }
      }

      @Override
      public void onResponse(HipaaPolicy response) {
        showHipaaProgress(false);
        // Cached before the dialog is shown, so the next tap reuses this policy even after the
        // dialog is dismissed.
        hipaaPolicy = response;
        showHipaaPolicy(response);
      }
    });
    RequestManager.getInstance().addRequest(context, request);
  }

  private void showHipaaPolicy(HipaaPolicy response) {
    // isFinishing stops a dialog from opening on a closing activity, for example when the response
    // arrives after the user has left.
    if (response == null || isFinishing()) {
      return;
    }
    if (hipaaDialog != null && hipaaDialog.isShowing()) {
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R
        .style.Theme_Material_Light_Dialog);
    LayoutInflater inflater = getLayoutInflater();
    View view = inflater.inflate(R.layout.html_dialog, null);
    TextView title = view.findViewById(R.id.title);
    TextView dialogBody = view.findViewById(R.id.body);
    title.setText(response.getTitle());
    // The body from the response is HTML and is rendered as styled text, not as raw markup.
    dialogBody.setText(Html.fromHtml(response.getBody()));
    builder.setView(view);
    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Clearing the field lets the next tap build a new dialog; the cancel listener does the
        // same for the back key and outside taps.
        hipaaDialog = null;
      }
    });
    hipaaDialog = builder.create();
    // Has to be requested before show(), while the dialog's window is not yet set up.
    hipaaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    hipaaDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        hipaaDialog = null;
      }
    });
    hipaaDialog.show();
    AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_SETTINGS_HIPAA);
  }

  private boolean supportsNotificationChannels() {
    return Build.VERSION.SDK_INT >= 26;
  }

  /**
   * Uses the same dialog layout as the HIPAA policy, but takes its text from a local string
   * resource, so it needs no network or account.
   */
  private void showTermsOfService() {
    if (isFinishing()) {
      return;
    }
    if (termsDialog != null && termsDialog.isShowing()) {
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R
        .style.Theme_Material_Light_Dialog);
    LayoutInflater inflater = getLayoutInflater();
    View view = inflater.inflate(R.layout.html_dialog, null);
    TextView title = view.findViewById(R.id.title);
    TextView dialogBody = view.findViewById(R.id.body);
    title.setText(R.string.terms_of_service_dialog_title);
    String body = view.getContext().getApplicationContext().getString(R.string.terms_of_service_html);
    dialogBody.setText(Html.fromHtml(body));
    builder.setView(view);
    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        termsDialog = null;
      }
    });
    termsDialog = builder.create();
    termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    termsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        termsDialog = null;
      }
    });
    termsDialog.show();
    AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_SETTINGS_TERMS_OF_SERVICE);
  }

  @Override
  protected int getLayoutRes() {
    return R.layout.activity_settings;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setActionBarTitle(R.string.settings_title);

    View accountInfoRow = findViewById(R.id.account_info_row);
    View aboutRow = findViewById(R.id.about_row);
    View termsOfService = findViewById(R.id.terms_of_service);
    View privacy = findViewById(R.id.privacy);
    View locationsRow = findViewById(R.id.locations_row);
    signOutRow = findViewById(R.id.sign_out_row);
    View techSupportRow = findViewById(R.id.tech_support_row);
    View contactPharmacy = findViewById(R.id.contact_pharmacy_row);
    View appReviewRow = findViewById(R.id.app_review_row);
    hipaaRow = findViewById(R.id.hippa);

    notificationsRow = findViewById(R.id.notifications_row);
    notificationsSubtitle = findViewById(R.id.notifications_subtitle);

    // Hidden below API 26, where openNotificationSettings would do nothing.
    notificationsRow.setVisibility(supportsNotificationChannels() ? View.VISIBLE : View.GONE);

    String appName = context.getString(R.string.app_name);
    // The subtitle is filled in and shown only when the app name is non-empty; otherwise it keeps
    // its layout state.
    if (!TextUtils.isEmpty(appName)) {
      notificationsSubtitle.setText(context.getString(R.string.notification_settings_subtitle, appName));
      notificationsSubtitle.setVisibility(View.VISIBLE);
    }

    notificationsRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openNotificationSettings();
      }
    });

    accountInfoRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // session is still null if the loader has not finished, and it is passed on as it is.
        RegistrationActivity.startWithAccount(SettingsActivity.this, session);
      }
    });

    aboutRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
        startActivity(intent);
      }
    });

    termsOfService.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showTermsOfService();
      }
    });

    privacy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AnalyticsTracker.getInstance().trackScreenView(UserEvent.USER_PRIVACY_POLICY);
        // Open the privacy policy
        String url = getString(R.string.privacy_policy_url);
        CommonUtils.openUrl(SettingsActivity.this, url);
      }
    });

    locationsRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(SettingsActivity.this, LocationActivity.class);
        startActivity(intent);
      }
    });

    signOutRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Logged before the guard, so repeated taps are still counted.
        AnalyticsTracker.getInstance().trackScreenView(UserEvent.USER_SIGN_OUT);
        if (signOutTask != null) {
          return;
        }
        signOutTask = new SignOutHelper(getApplicationContext(), new SignOutHelper.Listener() {
          @Override
          public void onSignOut() {
            finish();
          }
        });
        signOutTask.signOut();
      }
    });

    hipaaRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        fetchHipaaPolicy();
      }
    });

    techSupportRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(SettingsActivity.this, FAQActivity.class);
        startActivity(intent);
      }
    });

    contactPharmacy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openInbox();
      }
    });

    appReviewRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openPlayStore();
      }
    });

    LoaderManager supportLoaderManager = getSupportLoaderManager();
    supportLoaderManager.initLoader(0, null, new LoaderManager.LoaderCallbacks<SessionData>() {
      @Override
      public Loader<SessionData> onCreateLoader(int id, Bundle args) {
        return new RxDataLoader(getApplicationContext());
      }

      @Override
      public void onLoaderReset(Loader<SessionData> loader) {
        // Empty
      }

      @Override
      public void onLoadFinished(Loader<SessionData> loader, SessionData data) {
        // Stores the data for openInbox and the account for the row visibility; a null result
        // hides both the HIPAA and sign-out rows.
        settingsData = data;
        session = data == null ? null : data.getAccount();
        hipaaRow.setVisibility(session == null ? View.GONE : View.VISIBLE);
        signOutRow.setVisibility(session == null ? View.GONE : View.VISIBLE);
      }
    });

    // The toolbar's back arrow simply finishes this activity.
    toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Logged on every resume, including returns from the screens opened here.
    AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_SETTINGS);
  }
}
