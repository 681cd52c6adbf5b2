package com.teltarel.rxpharmacy.registration;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.address.AddressActivity;
import com.teltarel.rxpharmacy.common.KeyboardUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;
import com.teltarel.rxpharmacy.settings2.AppSettings;
import com.teltarel.rxpharmacy.db.asynctask.GetConversationsIntentService;
import com.teltarel.rxpharmacy.db.asynctask.SignOutHelper;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.location.LocationActivity;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.NetworkEvent;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.analytics.UserEvent;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.HipaaPolicy;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.network.ConsentRequest;
import com.teltarel.rxpharmacy.network.HipaaConsentRequest;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.ParseFailureError;
import com.teltarel.rxpharmacy.network.ProfileRefreshRequest;
import com.teltarel.rxpharmacy.network.RequestManager;
import com.teltarel.rxpharmacy.network.ResendEmailRequest;
import com.teltarel.rxpharmacy.network.VerifyEmailRequest;
import com.teltarel.rxpharmacy.network.VerifyPhoneRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Activity that shows a user's account information (email, phone number) as well as their
 * locations.
 *
 * Use the {@link #start(Activity, boolean)} static method to start this activity.
 */
public class AccountInfoActivity extends ThemedToolbarActivity {
    private static final String EXTRA_SHOULD_FINISH = "rxpharmacy.registration.EXTRA_SHOULD_FINISH";

    private View rootView;
    private ScrollView scrollView;
    private TextInputEditText emailInput;
    private View emailContainer;
    private View cellPhoneContainer;
    private TextInputEditText cellPhoneInput;
    private View locationsTitle;
    private View pharmacyAddressContainer;
    private TextView pharmacyName;
    private TextView addressLine1;
    private TextView addressLine2;
    private TextView addressCityStateZip;
    private View personalAddressContainer;
    private TextView verificationMessage;
    private View verificationCodeLayout;
    private View verifyButtonLayout;
    private EditText verificationCodeInput;
    private Button resendButton;
    private Button verifyButton;
    private View loadingSpinner;

    // Holds a reference to the current local account information.
    private Account account;

    private Pharmacy pharmacy;

    // Holds a reference to the current hipaa policy.
    private HipaaPolicy hipaaPolicy;

    // Indicates that the profile refresh request still has to be sent once the account is loaded.
    private boolean needsVerificationRequest;

    // Indicates if this activity is the last step in the signup process, so should call
    // finish() after the account is verified.
    private boolean shouldFinish;


    private SignOutHelper verificationTask;
    private boolean sendInProgress;
    private boolean resendQueued;
    private boolean awaitingVerification;
    private Snackbar snackbar;

    private AlertDialog hipaaDialog;
    private AlertDialog declinedDialog;

    private void setLoading(boolean loading) {
        snackbar = SnackbarUtils.toggleLoadingSnackbar(
                this, rootView, R.string.loading_hipaa_policy, snackbar, loading);
    }

    /**
     * Binds the pharmacy name and primary location. A null location yields empty strings, so the
     * three address rows hide while the name can still show. enable controls the whole locations
     * section independently of the per-row visibility.
     */
    private void bindAddressViews(Pharmacy pharmacy, PharmacyLocation location, boolean enable) {
        String name = pharmacy.getPharmacyName();
        String addressLine1 = location != null ? location.getAddressLine1() : "";
        String addressLine2 = location != null ? location.getAddressLine2() : "";
        String cityStateZip = "";
        if (location != null) {
            // Formatted from the city, state and zip through the city_state_zip resource; only
            // built when a location exists, so its row is hidden otherwise.
            cityStateZip = getString(
                    R.string.city_state_zip, location.getCity(), location.getState(), location.getZipCode());
        }

        // Section containers follow enable, while each text row follows whether its own text is
        // empty.
        int showFields = enable ? View.VISIBLE : View.GONE;
        int namedVisibility = !TextUtils.isEmpty(name) ? View.VISIBLE : View.GONE;
        // Despite the name, this controls the first address line's row.
        int cityVisibility = !TextUtils.isEmpty(addressLine1) ? View.VISIBLE : View.GONE;
        int line2Visibility = !TextUtils.isEmpty(addressLine2) ? View.VISIBLE : View.GONE;
        int cityStateZipVisibility  = !TextUtils.isEmpty(cityStateZip) ? View.VISIBLE : View.GONE;

        locationsTitle.setVisibility(showFields);
        pharmacyAddressContainer.setVisibility(showFields);
        personalAddressContainer.setVisibility(showFields);
        pharmacyName.setVisibility(namedVisibility);
        this.addressLine1.setVisibility(cityVisibility);
        this.addressLine2.setVisibility(line2Visibility);
        addressCityStateZip.setVisibility(cityStateZipVisibility);

        pharmacyName.setText(name);
        this.addressLine1.setText(addressLine1);
        this.addressLine2.setText(addressLine2);
        addressCityStateZip.setText(cityStateZip);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_account_info;
    }

    /**
     * Launches the account info activity.
     *
     * @param context - The context used to launch the activity.
     * @param shouldFinish - If true, this activity should call finish() when done with the signup
     *        process.
     */
    public static void start(Activity context, boolean shouldFinish) {
        // A null activity is ignored rather than launching.
        if (context == null) {
            return;
        }

        Intent launchIntent = new Intent(context, AccountInfoActivity.class);
        launchIntent.putExtra(EXTRA_SHOULD_FINISH, shouldFinish);
        context.startActivity(launchIntent);
    }

    /**
     * Called when the user decides to continue using the app even though they rejected
     * the HIPAA policy.
     */
    private void continueAsGuest() {
        // Clear the dialog reference.
        declinedDialog = null;

        // Start the verification flow now that the user has made a final decision.
        startVerification();
    }

    /**
     * Handles a HIPAA rejection but shows the user a dialog asking them to re-examine the HIPAA
     * policy.
     */
    private void onHipaaRejected() {
        AnalyticsTracker.getInstance().trackScreenView(UserEvent.USER_REJECT_HIPAA);

        // Clear the dialog reference.
        hipaaDialog = null;

        // Show the dialog prompting the user if they want to continue as a guest or review
        // the HIPAA policy again.
        showHipaaDeclinedDialog();
    }

    /**
     * Runs on both success and error of the profile refresh. A start queued while the refresh was
     * in flight is replayed here, so startVerification() never creates its task while
     * sendInProgress is true.
     */
    private void onSendFinished() {
        sendInProgress = false;

        // startVerification() runs before resendQueued is cleared; this is harmless because
        // sendInProgress is already false, so the replay creates the task instead of queueing
        // again.
        if (resendQueued) {
            startVerification();
            resendQueued = false;
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        // Defaults to false, so the screen stays open after verification unless the caller asked
        // otherwise.
        shouldFinish = intent.getBooleanExtra(EXTRA_SHOULD_FINISH, false);
    }

    /**
     * Creates and executes a request to load the HIPAA policy from the server.
     */
    private void loadHipaaPolicy() {
        // Returns silently so the HIPAA flow never starts without an account.
        if (account == null) {
            // This should not happen, but if it does just fail early.  We gaurd against it to prevent
            // a null pointer exception being thrown.
            return;
        }

        // Avoids stacking a second policy dialog over one already on screen.
        if (hipaaDialog != null && hipaaDialog.isShowing()){
            return;
        }


        // Reuse the policy if it has already been loaded.
        if (hipaaPolicy != null) {
            showHipaaDialog(hipaaPolicy);
            return;
        }

        // The loading snackbar is hidden again in both the success and error callbacks.
        setLoading(true);

        // Create the request that grabs the HIPAA policy from the server.
        ConsentRequest request = new ConsentRequest(this, account,
                new JsonRequest.ResponseListener<HipaaPolicy>() {
            @Override
            public void onSuccess(HipaaPolicy response) {
                // Hide the loading view.
                setLoading(false);

                // Show the HIPAA dialog.
                AccountInfoActivity.this.hipaaPolicy = response;
                showHipaaDialog(response);
            }

            @Override
            public void onError(VolleyError error) {
               // Hide the loading view.
                setLoading(false);

                // If we could not read the HIPAA policy from the server, show an error notification.
                if (!(error instanceof ParseFailureError)) {
                    SnackbarUtils.showLong(
                            AccountInfoActivity.this, rootView, R.string.show_hippa_network_error);
                }
            }
        });

        // Send out the request.
        RequestManager.getInstance().addRequest(context, request);
    }

    /**
     * Resends an account verification email to the user.
     */
    private void resendVerification() {
        if (account == null) {
            // This should not happen, but if it does just fail early.  We gaurd against it to prevent
            // a null pointer exception being thrown.
            return;
        }

        // The visible spinner doubles as the in-flight guard, so a second tap while any request
        // shows it is ignored.
        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            // Bail if we are loading.
            return;
        }

        // Show the loading spinner.
        loadingSpinner.setVisibility(View.VISIBLE);

        // Create a request to resend the verification email to the user.
        ResendEmailRequest request = new ResendEmailRequest(
                this, account, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onError(VolleyError error) {
                AnalyticsTracker.getInstance().trackAction(NetworkEvent.EMAIL_REGISTRATION_RESEND_EMAIL_VERIFY);

                // Remove the loading spinner from the screen.
                loadingSpinner.setVisibility(View.GONE);

                // If we could not resend the verification email, show the error to the user.
                if (!(error instanceof ParseFailureError)) {
                    SnackbarUtils.showLong(
                            AccountInfoActivity.this, rootView, R.string.resend_verification_failed);
                }
            }

            @Override
            public void onSuccess(Void response) {
                AnalyticsTracker.getInstance().trackActionAsync(NetworkEvent.EMAIL_REGISTRATION_RESEND_EMAIL_VERIFY);

                // Remove the loading spinner from the screen.
                loadingSpinner.setVisibility(View.GONE);

                // Inform the user that their verification email was resent successfully.
                SnackbarUtils.showLong(
                        AccountInfoActivity.this, rootView, R.string.resend_verification_success);
            }
        });

        // Send out the request.
        RequestManager.getInstance().addRequest(getApplicationContext(), request);
    }

    /**
     * Handles scrolling the view to the verify button.
     */
    private void scrollToVerifyButton() {
        // Delayed by 200 ms so layout can settle, for example after the soft keyboard opens,
        // before scrolling. The extra 150 pixels below the button's bottom edge keep some space
        // under it visible.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Scroll the verify button into view.
                scrollView.scrollTo(0, verifyButton.getBottom() + 150);
            }
        }, 200);
    }

    /**
     * Shows the dialog that lets the user review the HIPAA policy again or continue as a guest.
     */
    private void showHipaaDeclinedDialog() {
        // Showing a dialog on a finishing activity would attach a window to a dying context, so
        // nothing is created.
        if (isFinishing()) {
            // If we are finishing, don't create a new dialog.
            return;
        }

        if (declinedDialog != null && declinedDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);

        builder.setTitle(R.string.hippa_declined_dialog_title);
        builder.setMessage(R.string.hippa_declined_dialog_message);
        // Reopens the policy using the cached field, since this dialog has no policy of its own.
        builder.setPositiveButton(R.string.review_hippa_policy, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Clear the dialog reference.
                declinedDialog = null;

                // Show the previous dialog again.
                showHipaaDialog(hipaaPolicy);
            }
        });

        builder.setNegativeButton(R.string.continue_as_guest, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                continueAsGuest();
            }
        });

        declinedDialog = builder.create();
        declinedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With setCancelable(false) below, this listener is not expected to fire from the back
        // button or an outside tap. If it does fire, it treats the cancel the same as choosing to
        // continue as a guest.
        declinedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                continueAsGuest();
            }
        });

        // Prevent the user from dismissing the dialog by tapping outside
        // or pressing the physical back button.
        declinedDialog.setCancelable(false);
        declinedDialog.setCanceledOnTouchOutside(false);

        declinedDialog.show();

        AnalyticsTracker ga = AnalyticsTracker.getInstance();

        ga.trackPageView(PageName.PAGE_ACCOUNT_DETAILS_HIPAA_REJECTED);
    }

    /**
     * Shows the HIPAA policy to the user. If the user accepts it, the acceptance is sent to the
     * server; if the user rejects it, the declined dialog is shown.
     *
     * @param hipaaPolicy - The HIPAA policy to show to the user.
     */
    private void showHipaaDialog(HipaaPolicy hipaaPolicy) {
        AlertDialog.Builder builder = null;
        LayoutInflater inflater = null;

        // Also reached from the declined dialog with the cached field, which can be null if the
        // policy never loaded.
        if (hipaaPolicy == null) {
            // Abort early if there is no policy.
            return;
        }

        if (isFinishing()) {
            // If we are finishing, don't create a new dialog.
            return;
        }

        if (hipaaDialog != null && hipaaDialog.isShowing()) {
            return;
        }

        builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);

        inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.html_dialog, null);
        TextView title = dialogView.findViewById(R.id.title);
        TextView body = dialogView.findViewById(R.id.body);

        // Set the contents of the dialog.
        title.setText(hipaaPolicy.getTitle());
        // The policy body is rendered as HTML so server markup formats in the dialog.
        body.setText(Html.fromHtml(hipaaPolicy.getBody()));
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                AnalyticsTracker.getInstance().trackScreenView(UserEvent.USER_ACCEPT_HIPAA);

                // Clear the dialog reference.
                hipaaDialog = null;

                // Send the acceptance of the HIPAA policy to the server.
                acceptHipaaPolicy(AccountInfoActivity.this.hipaaPolicy);
            }
        });

        builder.setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onHipaaRejected();
            }
        });

        hipaaDialog = builder.create();
        hipaaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Unlike the declined dialog, this one stays cancelable, and cancelling it counts as a
        // rejection.
        hipaaDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onHipaaRejected();
            }
        });

        hipaaDialog.show();

        AnalyticsTracker ga = AnalyticsTracker.getInstance();

        ga.trackPageView(PageName.PAGE_ACCOUNT_DETAILS_HIPAA);
    }

    /**
     * Marks the verification flow as started and shows the spinner before any early return, so a
     * later requestVerification() call is skipped even when a task already exists. If a profile
     * refresh is still in flight, the new task is deferred through resendQueued instead of running
     * alongside it.
     */
    private void startVerification() {
        loadingSpinner.setVisibility(View.VISIBLE);

        needsVerificationRequest = false;
        awaitingVerification = true;

        if (verificationTask != null) {
            return;
        }

        if (sendInProgress) {
            resendQueued = true;
        } else {
            verificationTask = new SignOutHelper(getApplicationContext());
            verificationTask.signOut();
        }
    }

    /**
     * Applies the theme color to the resend and verify buttons.
     */
    private void applyThemeTint() {
        // Without a theme color the buttons keep their layout defaults. This is called again after
        // data loads, when the theme may first be available.
        Integer color = ThemeManager.getInstance().getPrimaryColor();
        if (color == null) {
            return;
        }

        resendButton.setBackgroundTintList(ColorStateList.valueOf(color));
        verifyButton.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    /**
     * Refreshes the account profile on the server.
     */
    private void requestVerification() {
        // Skips the refresh once a verification task exists or verification has started, and while
        // the account is still unloaded. needsVerificationRequest is cleared only when the request
        // is actually sent, so a skipped call can be retried from onLoadFinished.
        if (account == null || verificationTask != null || awaitingVerification) {
            return;
        }

        needsVerificationRequest = false;
        // Set before the request is queued so a startVerification() arriving during the round trip
        // waits through resendQueued.
        sendInProgress = true;

        ProfileRefreshRequest request = new ProfileRefreshRequest(
                this, account, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                onSendFinished();
            }

            @Override
            public void onError(VolleyError error) {
                onSendFinished();
            }
        });

        RequestManager.getInstance().addRequest(context, request);
    }

    /**
     * Writes the correct messages and hides and shows the correct views depending on if the user
     * is being verifying an email address or phone number.
     *
     * @param account - The current account.
     * @param contact - The current email, or phone number, of the account.
     */
    private void bindVerificationMessage(Account account, String contact) {
        // Phone or email mode is a global setting and must match the one used by onVerifyClicked
        // and onLoadFinished, so the message names the same contact that is verified.
        boolean usePhoneNumbers = AppSettings.getInstance().isFeatureEnabled();
        boolean pendingVerification = account.isVerificationMissing();
        int showFields = pendingVerification ? View.VISIBLE : View.GONE;
        // The message shows only when verification is pending and a contact exists. The code field
        // and verify button depend on the pending flag alone.
        int showMessage = !TextUtils.isEmpty(contact) ? showFields : View.GONE;
        String verificationText = null;

        if (usePhoneNumbers) {
            if (!TextUtils.isEmpty(contact)) {
                verificationText = context.getString(R.string.verification_message_phone, contact);
            }
        } else {
            if (!TextUtils.isEmpty(contact)) {
                verificationText = context.getString(R.string.verification_message_email, contact);
            }
        }

        verificationMessage.setText(verificationText);

        verificationMessage.setVisibility(showMessage);
        verificationCodeLayout.setVisibility(showFields);
        verifyButtonLayout.setVisibility(showFields);
    }

    /**
     * Sends a consent acceptance request to the backend server given the user accepted the policy.
     *
     * @param hipaaPolicy - The HIPAA policy that the user accepted.
     */
    private void acceptHipaaPolicy(HipaaPolicy hipaaPolicy) {
        // Without an account or policy the acceptance cannot be sent, and the user is not told.
        if (account == null || hipaaPolicy == null) {
            // Exit early if we could not send the HIPAA response up to the server.
            return;
        }

        HipaaConsentRequest consentRequest = new HipaaConsentRequest(
                this, account, hipaaPolicy.getConsentIdentifier(), new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onError(VolleyError error) {
                AnalyticsTracker.getInstance().trackAction(NetworkEvent.HIPAA_CONSENT);

                // If we could not send HIPAA acceptance to the server, show the failure
                // notification to the user.
                if (!(error instanceof ParseFailureError)) {
                    SnackbarUtils.showLong(
                            AccountInfoActivity.this, rootView, R.string.accept_hippa_failed);
                }
            }

            @Override
            public void onSuccess(Void response) {
                AnalyticsTracker.getInstance().trackActionAsync(NetworkEvent.HIPAA_CONSENT);
            }
        });
        RequestManager.getInstance().addRequest(context, consentRequest);
    }

    private void onVerifyClicked() {
        // Routes to the phone or email verification endpoint depending on the same global setting
        // used when binding the message.
        if (AppSettings.getInstance().isFeatureEnabled()) {
            verifyPhoneCode();
        } else {
            verifyEmailCode();
        }
    }

    /**
     * Submits the given verification code to the server, and flashes a notification informing the
     * user of the status.
     */
    private void verifyEmailCode() {
        if (account == null) {
            // Short circuit if the account is not present, we do this to prevent null pointer
            // exceptions.
            return;
        }

        // Close the soft keyboard if it is open.
        KeyboardUtils.hideKeyboard(this, verificationCodeInput);

        // Clear the focus from the EditText.
        verificationCodeInput.clearFocus();

        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            // Bail if a request is already in progress.
            return;
        }

        String codeText = verificationCodeInput.getText().toString();
        // Only an empty string is rejected locally; any other text, including whitespace, is sent
        // to the server as entered.
        if (TextUtils.isEmpty(codeText)) {
            // Check if they didn't enter any text for the verification code.
            SnackbarUtils.showLong(this, rootView, R.string.verification_code_empty);
        } else {
            // Show the loading spinner as we send off the verification code to the server.
            loadingSpinner.setVisibility(View.VISIBLE);

            // Create the request to verify the code.
            VerifyEmailRequest request = new VerifyEmailRequest(
                    this, account, codeText, new JsonRequest.ResponseListener<Void>() {
                @Override
                public void onSuccess(Void response) {
                    AnalyticsTracker.getInstance().trackActionAsync(NetworkEvent.EMAIL_REGISTRATION_EMAIL_VERIFY);

                    // Remove the loading spinner now that the request has finished.
                    loadingSpinner.setVisibility(View.GONE);

                    // Flash the success notification.
                    SnackbarUtils.showIndefinite(
                            AccountInfoActivity.this, rootView, R.string.verification_success);


                    // After a successful email verification the profile is refreshed. This does
                    // nothing once startVerification() has run or a task exists.
                    requestVerification();
                }

                @Override
                public void onError(VolleyError error) {
                    AnalyticsTracker.getInstance().trackAction(NetworkEvent.EMAIL_REGISTRATION_EMAIL_VERIFY);

                    // Remove the loading spinner now that the request has finished.
                    loadingSpinner.setVisibility(View.GONE);

                    // If something failed, show the failure notification.
                    if (!(error instanceof ParseFailureError)) {
                        SnackbarUtils.showLong(
                                AccountInfoActivity.this, rootView, R.string.verification_failed);
                        return;
                    }
                }
            });
            // Send the request out to the server.
            RequestManager.getInstance().addRequest(getApplicationContext(), request);
        }
    }

    /**
     * Submits the given verification code to the server, and flashes a notification informing the
     * user of the status.
     */
    private void verifyPhoneCode() {
        // The phone endpoint also needs the pharmacy id, so it waits for both account and pharmacy
        // to load.
        if (account == null || pharmacy == null) {
            // Short circuit if the account is not present, we do this to prevent null pointer
            // exceptions.
            return;
        }

        // Close the soft keyboard if it is open.
        KeyboardUtils.hideKeyboard(this, verificationCodeInput);

        // Clear the focus from the EditText.
        verificationCodeInput.clearFocus();

        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            // Bail if a request is already in progress.
            return;
        }

        String codeText = verificationCodeInput.getText().toString();
        if (TextUtils.isEmpty(codeText)) {
            // Check if they didn't enter any text for the verification code.
            SnackbarUtils.showLong(this, rootView, R.string.verification_code_empty);
        } else {
            // Show the loading spinner as we send off the verification code to the server.
            loadingSpinner.setVisibility(View.VISIBLE);

            // Unlike the email path, success here triggers no profile refresh.
            VerifyPhoneRequest request = new VerifyPhoneRequest(
                    context,
                    pharmacy.getPharmacyId(),
                    account.getUserToken(),
                    codeText,
                    new JsonRequest.ResponseListener<Void>() {

                        @Override
                        public void onSuccess(Void response) {
                            AnalyticsTracker.getInstance().trackActionAsync(NetworkEvent.PHONE_REGISTRATION_ENTER_PHONE_VERIFY_ACCOUNT_DETAILS);

                            // Remove the loading spinner now that the request has finished.
                            loadingSpinner.setVisibility(View.GONE);

                            // Flash the success notification.
                            SnackbarUtils.showIndefinite(
                                    AccountInfoActivity.this, rootView, R.string.verification_success);
                        }

                        @Override
                        public void onError(VolleyError error) {
                            AnalyticsTracker.getInstance().trackAction(NetworkEvent.PHONE_REGISTRATION_ENTER_PHONE_VERIFY_ACCOUNT_DETAILS);

                            // Remove the loading spinner now that the request has finished.
                            loadingSpinner.setVisibility(View.GONE);

                            // If something failed, show the failure notification.
                            if (!(error instanceof ParseFailureError)) {
                                SnackbarUtils.showLong(
                                        AccountInfoActivity.this, rootView, R.string.verification_failed);
                                return;
                            }
                        }
                    });

            // Send the request out to the server.
            RequestManager.getInstance().addRequest(context, request);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.account_info);

        rootView = findViewById(R.id.root);
        scrollView = findViewById(R.id.scroll_view);
        emailInput = findViewById(R.id.emailTextInput);
        emailContainer = findViewById(R.id.emailContainer);
        cellPhoneContainer = findViewById(R.id.cellPhoneContainer);
        cellPhoneInput = findViewById(R.id.cellPhoneTextEditInput);
        locationsTitle = findViewById(R.id.yourLocationsTitle);
        pharmacyAddressContainer = findViewById(R.id.pharmacyAddressContainer);
        pharmacyName = findViewById(R.id.pharmacyName);
        addressLine1 = findViewById(R.id.addressLine1);
        addressLine2 = findViewById(R.id.addressLine2);
        addressCityStateZip = findViewById(R.id.addressCityStateZip);
        personalAddressContainer = findViewById(R.id.personalAddressContainer);
        verificationMessage = findViewById(R.id.verification_message);
        verificationCodeLayout = findViewById(R.id.verification_code_layout);
        verifyButtonLayout = findViewById(R.id.verify_button_layout);
        verificationCodeInput = findViewById(R.id.verification_code);
        resendButton = findViewById(R.id.resend_button);
        verifyButton = findViewById(R.id.verify_button);
        loadingSpinner = findViewById(R.id.loading_spinner);

        applyThemeTint();
        // Reads the extras before the loader starts, so shouldFinish is set by the time
        // onLoadFinished checks it.
        readIntentExtras();

        // Start every creation with a fresh flow: the first loaded account triggers one profile
        // refresh, and no send or queued start is pending.
        needsVerificationRequest = true;
        sendInProgress = false;
        resendQueued = false;
        awaitingVerification = false;

        pharmacyAddressContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AccountInfoActivity.this, LocationActivity.class);
                startActivity(intent);
            }
        });

        personalAddressContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AccountInfoActivity.this, AddressActivity.class);
                startActivity(intent);
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendVerification();
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVerifyClicked();
            }
        });

        verificationCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollToVerifyButton();
                }
            }
        });

        toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The keyboard's completion action submits the code just like tapping the verify button.
        KeyboardUtils.setAutoCompleteCallback(verificationCodeInput, new KeyboardUtils.AutoCompleteCallback() {
            @Override
            public void onAutoComplete() {
                onVerifyClicked();
            }
        });

        // Initialize the RxDataLoader that reads our registration data. This is an async fetch.
        this.getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<SessionData>() {
            @Override
            public Loader<SessionData> onCreateLoader(int id, Bundle args) {
                return new RxDataLoader(AccountInfoActivity.this.getApplicationContext());
            }

            @Override
            public void onLoadFinished(Loader<SessionData> loader, SessionData registrationData) {
                // Without a pharmacy profile nothing on this screen can be bound, so the activity
                // closes in the else branch below.
                pharmacy = registrationData.getPharmacy();
                if (pharmacy != null) {
                    // Grab the data from our recently completed query.
                    PharmacyLocation location = registrationData.getPrimaryLocation();

                    applyThemeTint();

                    // Grab the account from our database and bind it to our view.
                    account = registrationData.getAccount();

                    AnalyticsTracker.getInstance().updateSettings(account);

                    if (account != null) {

                        // The loader can deliver more than once; this flag limits the refresh to
                        // the first delivery unless verification never started.
                        if (needsVerificationRequest) {
                            requestVerification();
                        }

                        String email = account.getEmail();
                        boolean verified = !account.isVerificationMissing();
                        boolean usePhoneNumbers = AppSettings.getInstance().isFeatureEnabled();
                        String cellPhone = account.getFormattedPhone();

                        int showEmail = !TextUtils.isEmpty(email) ? View.VISIBLE : View.GONE;
                        int showPhone = !TextUtils.isEmpty(cellPhone) ? View.VISIBLE : View.GONE;

                        emailContainer.setVisibility(showEmail);
                        emailInput.setText(email);

                        cellPhoneContainer.setVisibility(showPhone);
                        cellPhoneInput.setText(cellPhone);

                        String recipient = usePhoneNumbers ? cellPhone : email;

                        bindVerificationMessage(account, recipient);
                        // The locations section is shown only for verified accounts; the address
                        // lines themselves still hide individually when empty.
                        bindAddressViews(pharmacy, location, verified);

                        // The HIPAA policy is offered only after verification; loadHipaaPolicy()
                        // itself returns early while the dialog is already up, so repeated loader
                        // deliveries do not stack dialogs.
                        if (verified && account.shouldPromptHipaaConsent()) {
                            // Show the HIPAA policy to the user.
                            loadHipaaPolicy();
                        }

                        // When this screen is the last signup step (shouldFinish), it closes
                        // itself here after queuing a conversation sync.
                        if (account.isVerified()) {
                            GetConversationsIntentService.enqueueConversationSync(context);

                            if (shouldFinish) {
                                finish();
                            }
                        }
                    } else {
                        // No account is available, so reset the verification state and close.
                        verificationTask = null;
                        awaitingVerification = false;
                        loadingSpinner.setVisibility(View.GONE);
                        finish();
                    }                }
                else {
                    // If we have no data, we don't know enough about the current state to continue, so we'll exit.
                    finish();
                }
            }

            @Override
            public void onLoaderReset(Loader<SessionData> loader) {
                // No action required.
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsTracker ga = AnalyticsTracker.getInstance();

        ga.trackPageView(PageName.PAGE_ACCOUNT_DETAILS);

        // The verify-email page view is tracked only when the user has not opted in, in addition
        // to the account details view above.
        if (!AnalyticsTracker.getInstance().getOptedIn()) {
            AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_EMAIL_REGISTRATION_VERIFY_EMAIL);
        }
    }
}
