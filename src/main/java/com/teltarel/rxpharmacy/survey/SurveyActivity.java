/*
 * Shows a survey screen that opens its web content only for a signed-in, verified account with a
 * chosen patient profile. Navigation data from the launching intent supplies the title, summary
 * and content id, and without it the screen closes at once. A loader delivers session data. Each
 * delivery refreshes the profile spinner, switches buttons through updateVisibility, may send a
 * profile refresh request and may start the survey automatically. startSurvey builds the content
 * URI and headers and loads them into a JavaScript-enabled WebView, hiding the welcome views,
 * while several flags carry state from one loader delivery to the next.
 */
package com.teltarel.rxpharmacy.survey;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.common.AddProfileItem;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.common.DeviceInstallation;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.TelLinkWebViewClient;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.model.SurveyNavigation;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.ProfileRefreshRequest;
import com.teltarel.rxpharmacy.network.RequestManager;
import com.teltarel.rxpharmacy.profile.AddProfileActivity;
import com.teltarel.rxpharmacy.profile.ProfileActivity;
import com.teltarel.rxpharmacy.profile.ProfileSelectorAdapter;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class SurveyActivity
        extends ThemedToolbarActivity
{
    /**
     * Latest session data from the loader. It is null until the first delivery, or after a null
     * delivery, and while it is null startSurvey and validateAccount do nothing.
     */
    private SessionData userData;
    private SurveyNavigation surveyInfo;
    /**
     * Set true once any delivery carries an account. onLoginCancelled checks it so it stays silent
     * when the dialog was closed by code after sign-in.
     */
    private boolean signedIn;
    private WebView webView;
    private View loadingSpinner;
    private View welcomeState;
    private TextView header;
    private TextView message;
    private View validateAccountMessage;
    private View signInButton;
    private View startSurveyButton;
    private View skipSurveyButton;
    /**
     * Login prompt currently shown, or null. onLoginCancelled resets it to null, and that runs
     * from the cancel listener whether the user or the code cancels the dialog.
     */
    private AlertDialog loginDialog;
    private View profileContainer;
    private Spinner profileSpinner;
    private ProfileSelectorAdapter profileAdapter;
    /**
     * Key looked up first when startSurvey picks a profile. A non-empty value is also what lets
     * updateVisibility start the survey automatically.
     */
    private String defaultProfileId;
    /**
     * While true, each delivery that carries an account sends a profile refresh. It is cleared
     * once an account reports itself verified.
     */
    private boolean validationPending;
    /**
     * Count of refresh attempts; validateAccount stops sending at five.
     */
    private int validationAttempts;
    /**
     * Stays true until startSurvey passes every check and loads the page, so the automatic start
     * is retried on each delivery until then.
     */
    private boolean startSurveyPending;
    /**
     * Cleared after the single-profile auto-select, so later deliveries leave the user's spinner
     * choice alone.
     */
    private boolean selectProfileOnLoad;
    private TextView manageProfilesButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SurveyNavigation surveyInfo;

        setActionBarTitle(R.string.survey_title);

        welcomeState = findViewById(R.id.welcome_state);
        webView = findViewById(R.id.webview);
        header = findViewById(R.id.header);
        message = findViewById(R.id.message);
        validateAccountMessage = findViewById(R.id.validate_account_message);
        signInButton = findViewById(R.id.sign_in_button);
        startSurveyButton = findViewById(R.id.start_survey_button);
        skipSurveyButton = findViewById(R.id.skip_survey_button);
        loadingSpinner = findViewById(R.id.loading_spinner);
        profileContainer = findViewById(R.id.profile_container);
        profileSpinner = findViewById(R.id.profile_spinner);
        manageProfilesButton = findViewById(R.id.manage_profiles_button);

        // The views must be bound before this call because it colors the buttons. It runs again on
        // each load.
        applyThemeColor();

        validationPending = true;
        validationAttempts = 0;
        selectProfileOnLoad = true;

        surveyInfo = SurveyNavigation.fromIntent(getIntent());

        if (surveyInfo == null)
        {
            // If no valid navigation data was passed to us, abort launching.
            finish();
            // Returning right after finish keeps the rest of setup, including the loader, from
            // running without navigation data.
            return;
        }

        this.surveyInfo = surveyInfo;
        defaultProfileId = surveyInfo.getSurveyUrl();

        // Start the survey automatically once the account data is loaded.
        startSurveyPending = true;

        profileAdapter = new ProfileSelectorAdapter(context);
        profileSpinner.setAdapter(profileAdapter);

        webView.setWebViewClient(new SurveyWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        header.setText(this.surveyInfo.getContentTitle());
        message.setText(this.surveyInfo.getContentSummary());

        signedIn = false;

        signInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                openRegistration();
            }
        });

        startSurveyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                startSurvey();
            }
        });

        skipSurveyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                confirmExit();
            }
        });

        manageProfilesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent in = new Intent(SurveyActivity.this, ProfileActivity.class);
                startActivity(in);
            }
        });

        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                Object item = parent.getItemAtPosition(position);
                
                // Choosing the adapter's add-profile entry opens the add screen and moves the
                // selection back to the first entry, so the add entry does not stay selected.
                if (item instanceof AddProfileItem)
                {
                    Intent addProfile = new Intent(SurveyActivity.this, AddProfileActivity.class);
                    SurveyActivity.this.startActivity(addProfile);

                    profileSpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Loader id 0 with no args. onLoadFinished runs on each delivery, so everything inside it
        // has to cope with being repeated.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<SessionData>()
        {
            @Override
            public Loader<SessionData> onCreateLoader(int id, Bundle args)
            {
                return new RxDataLoader(context);
            }

            @Override
            public void onLoaderReset(Loader<SessionData> loader)
            {
            }

            @Override
            public void onLoadFinished(Loader<SessionData> loader, SessionData data)
            {
                // Stored before the null check, so a null delivery also clears the previous data
                // and makes startSurvey return early.
                SurveyActivity.this.userData = data;

                if (data == null)
                    return;

                applyThemeColor();

                ArrayList<Profile> profiles = data.getProfiles();
                profileAdapter.setProfiles(profiles);

                Account account = data.getAccount();
                // updateVisibility runs before the single-profile selection below. An automatic
                // start inside it therefore uses the defaultProfileId lookup or the spinner's
                // current selection.
                updateVisibility(account);

                // Select automatically if we can.
                if (selectProfileOnLoad
                        && !CommonUtils.isEmptyCollection(profiles)
                        && profiles.size() == 1)
                {
                    Profile profile = profiles.get(0);
                    selectProfile(profile);

                    // Only stop selecting if single profile update was valid.
                    if (profile != null)
                        selectProfileOnLoad = false;
                }
            }
        });
    }

    @Override
    protected int getLayoutRes()
    {
        return R.layout.activity_survey;
    }

    // ----------------
    // UI Elements
    // ----------------

    private void startSurvey()
    {
        // A missing navigation object, session data, content id, pharmacy, pharmacy id, account or
        // user token ends the attempt silently. Only an unverified account or a missing profile
        // shows a message, and startSurveyPending stays true so a later delivery retries.
        SurveyNavigation info = this.surveyInfo;

        if (info == null || userData == null)
            return;

        String contentId = info.getContentId();

        if (TextUtils.isEmpty(contentId))
            return;

        Pharmacy profile = userData.getPharmacy();

        if (profile == null)
            return;

        String pharmacyId = profile.getPharmacyId();

        if (TextUtils.isEmpty(pharmacyId))
            return;

        Account acct = userData.getAccount();

        if (acct == null)
            return;

        // Only allow access for accounts which have been validated.
        if (!acct.isVerified())
        {
            SnackbarUtils.showLong(
                    this, header, R.string.survey_account_needs_validation);
            return;
        }

        String userToken = acct.getUserToken();

        if (TextUtils.isEmpty(userToken))
            return;

        // The profile comes from the defaultProfileId lookup first and falls back to the spinner's
        // selection. Any item that is not a Profile leaves profileId null and stops the attempt
        // below.
        Object item = CommonUtils.findItemByKey(userData, defaultProfileId);

        if (item == null)
            item = profileSpinner.getSelectedItem();

        String profileId = null;
        String siteId = null;

        if (item instanceof Profile)
        {
            Profile prof = (Profile)item;
            profileId = prof.getProfileId();
            siteId = prof.getDefaultLocationId();
        }

        if (TextUtils.isEmpty(profileId))
        {
            SnackbarUtils.showShort(this, profileSpinner, R.string.profile_missing);
            return;
        }

        String webServiceUrl = context.getString(R.string.rx_webservice_url);
        String apiVersion = context.getString(R.string.rx_api_version);

        Uri rawUri = Uri.parse(webServiceUrl);

        // Example: with API version "v2", content id "42", profile "p7" and location "s3", the
        // base URL gains the path /v2/content/42 and the query
        // patientProfileIdentifier=p7&locationIdentifier=s3.
        Uri uri = rawUri.buildUpon()
                .appendPath(apiVersion)
                .appendPath("content")
                .appendPath(contentId)
                .appendQueryParameter("patientProfileIdentifier", profileId)
                .appendQueryParameter("locationIdentifier", siteId)
                .build();

        String contentUrl = uri.toString();

        HashMap<String, String> headers = new HashMap<>();

        String appToken = context.getString(R.string.default_app_token);

        StringBuilder buffer = new StringBuilder();
        buffer.append("AppToken=");
        buffer.append(appToken);
        buffer.append(",PharmacyId=");
        buffer.append(pharmacyId);

        String authString = buffer.toString();
        // The header value reads AppToken=<app token>,PharmacyId=<pharmacy id>,UserToken=<user
        // token>, comma-separated with no spaces.
        headers.put("Authorization", authString + ",UserToken=" + userToken);

        headers.put("Accept", "text/html");

        // ClientData uses the same comma-separated key=value form and carries version name, build
        // number, device id, OS name and SDK level, ending for example in
        // ",OsName=Android,OsVersion=34".
        buffer = new StringBuilder();
        buffer.append("VersionName=");
        buffer.append("4.0.1");
        buffer.append(",BuildNumber=");
        buffer.append("20240902");
        buffer.append(",DeviceId=");
        buffer.append(DeviceInstallation.getInstance().getDeviceId());
        buffer.append(",OsName=Android");
        buffer.append(",OsVersion=");
        buffer.append(Build.VERSION.SDK_INT);

        String clientData = buffer.toString();
        headers.put("ClientData", clientData);

        // Cancelling fires the dialog's cancel listener, which clears loginDialog through
        // onLoginCancelled.
        if (loginDialog != null)
            loginDialog.cancel();

        // Stays visible until SurveyWebViewClient.onPageFinished hides it.
        loadingSpinner.setVisibility(View.VISIBLE);

        webView.loadUrl(contentUrl, headers);
        webView.setVisibility(View.VISIBLE);

        welcomeState.setVisibility(View.GONE);
        // Cleared only here, after the load starts, so later deliveries do not reload the page
        // automatically.
        startSurveyPending = false;
    }

    // ----------------
    // Dialogs
    // ----------------

    private void onLoginCancelled()
    {
        // Runs for every way the dialog closes without signing in, including a cancel from code.
        // The snackbar appears only when no account has been seen yet.
        loginDialog = null;

        if (signedIn)
            return;

        SnackbarUtils.showShort(
                this, header, R.string.survey_login_cancelled);
    }

    private void openRegistration()
    {
        RegistrationActivity.start(this);
    }

    private void showSignInDialog()
    {
        SurveyNavigation info = surveyInfo;

        // With no navigation data or no account message there is nothing to prompt with, so the
        // case counts as a cancelled login and the snackbar appears.
        if (info == null)
        {
            onLoginCancelled();
            return;
        }

        String message = info.getAccountMessage();

        if (TextUtils.isEmpty(message))
        {
            onLoginCancelled();
            return;
        }

        // Repeated deliveries without an account call this again, and returning here keeps dialogs
        // from stacking.
        if (loginDialog != null && loginDialog.isShowing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(
            this,
            android.R.style.Theme_Material_Light_Dialog
        );

        builder.setTitle(R.string.welcome);
        builder.setMessage(message);

        // On 'Sign In', go to Registration.
        builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                openRegistration();
            }
        });

        // On 'Cancel', treat the login as cancelled.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                onLoginCancelled();
            }
        });

        loginDialog = builder.create();

        loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                onLoginCancelled();
            }
        });
        loginDialog.show();
    }

    private void confirmExit()
    {
        // Only the positive button closes the screen. The negative button and a cancel just
        // dismiss the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(
            this,
            android.R.style.Theme_Material_Light_Dialog
        );

        builder.setTitle(R.string.exit_survey_dialog_title);
        builder.setMessage(R.string.exit_survey_dialog_message);

        builder.setPositiveButton(R.string.exit_confirmed, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });

        builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        Dialog alertDialog = builder.create();

        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
            }
        });
        alertDialog.show();
    }

    private void updateVisibility(Account acct)
    {
        // Any non-null account counts as signed in. verified comes from CommonUtils.isEnabled and
        // alone decides whether the sign-in button or the profile picker shows.
        boolean signedIn = acct != null;
        boolean verified = CommonUtils.isEnabled(acct);

        if (signedIn)
        {
            // Suppress the login dialog if opened.
            this.signedIn = true;

            if (loginDialog != null)
                loginDialog.cancel();

            // validateAccount runs before the counter goes up, so it sees 0 on the first try. With
            // its limit of five, the counts 0 through 4 let at most five refresh requests go out.
            if (validationPending)
            {
                validateAccount();
                ++validationAttempts;
            }

            // Automatically start survey, if we're ready to.
            if (startSurveyPending && !TextUtils.isEmpty(defaultProfileId))
            {
                startSurvey();
            }
        }
        else
        {
            showSignInDialog();
        }

        // The outcomes are: verified shows the profile picker and start button and hides sign-in.
        // Signed in but not verified shows sign-in plus the validation message. Neither shows only
        // the sign-in button.
        int signInVis = View.VISIBLE;
        int verifiedVis = View.GONE;
        int loginVis = View.GONE;

        if (verified)
        {
            loginVis = View.VISIBLE;
            signInVis = View.GONE;
        }

        // If signed in but not validated, prompt them to validate their account.
        if (signedIn && !verified)
        {
            verifiedVis = View.VISIBLE;
        }

        signInButton.setVisibility(signInVis);
        profileContainer.setVisibility(loginVis);
        startSurveyButton.setVisibility(loginVis);
        validateAccountMessage.setVisibility(verifiedVis);
    }

    // ----------------
    // UI Theme
    // ----------------

    private void applyThemeColor()
    {
        // A null color leaves the buttons with their layout colors.
        Integer color = ThemeManager.getInstance().getPrimaryColor();

        if (color == null)
            return;

        signInButton.setBackgroundColor(color);
        skipSurveyButton.setBackgroundColor(color);
        startSurveyButton.setBackgroundColor(color);
    }

    // ----------------
    // Profiles
    // ----------------

    private void selectProfile(Profile profile)
    {
        if (profile == null)
            return;

        // A negative position is treated as not found and leaves the spinner's selection
        // unchanged.
        int pos = profileAdapter.getPosition(profile);

        if (pos < 0)
            return;

        profileSpinner.setSelection(pos);
    }

    // ----------------
    // Verification
    // ----------------

    private void validateAccount()
    {
        // At five or more attempts no further refresh requests are sent.
        if (validationAttempts >= 5)
            return;

        if (userData == null)
            return;

        Account acct = userData.getAccount();

        if (acct == null)
            return;

        // If account is already verified, disable their validation attempts.
        if (acct.isVerified())
            validationPending = false;

        // Both callbacks are empty, so this method does nothing with the result of the request.
        JsonRequest.ResponseListener<Void> listener = new JsonRequest.ResponseListener<Void>()
        {
            @Override
            public void onResponse(Void response)
            {
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
            }
        };

        ProfileRefreshRequest request = new ProfileRefreshRequest(
            this, acct, listener);

        RequestManager.getInstance().addRequest(context, request);
    }

    // ----------------
    // Web Redirection
    // ----------------

    private class SurveyWebViewClient
            extends TelLinkWebViewClient
    {
        @Override
        protected Activity getActivity()
        {
            return SurveyActivity.this;
        }

        @Override
        protected void onDialed()
        {
            // Once a phone link has been dialed, the survey screen closes.
            finish();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            // Hides the indicator that startSurvey showed, once a page in the WebView finishes
            // loading.
            loadingSpinner.setVisibility(View.GONE);
        }
    }

    // ----------------
    // Analytics
    // ----------------

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume, so coming back from the registration or profile screens records
        // another page view.
        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_SURVEY);
    }
}
