/*
 * Runs a sign-up and sign-in flow keyed by phone number on a single screen. One input field is
 * reused for the phone number, verification codes, the email and passwords. An integer step from 0
 * to 6 sets how that field is labelled and which request the next button sends. Each request
 * callback moves on through setStep, which clears the field, sets visibility and reports a page
 * view when the step changes. Session data comes from a loader: once it carries an account, the
 * activity asks for HIPAA consent or refreshes the profile and finishes, and rejecting consent
 * signs out and returns to step 0.
 */
package com.teltarel.rxpharmacy.registration;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.contexts.MobileRegistrationAddEmailContext;
import com.teltarel.rxpharmacy.analytics.contexts.MobileRegistrationAddPhoneContext;
import com.teltarel.rxpharmacy.analytics.NetworkEvent;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.analytics.UserEvent;
import com.teltarel.rxpharmacy.common.BuildInfo;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.db.asynctask.GetConversationsIntentService;
import com.teltarel.rxpharmacy.db.asynctask.SaveProfileTask;
import com.teltarel.rxpharmacy.db.asynctask.SignOutHelper;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.HipaaPolicy;
import com.teltarel.rxpharmacy.model.LoginResult;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.network.ChangePasswordRequest;
import com.teltarel.rxpharmacy.network.ConsentRequest;
import com.teltarel.rxpharmacy.network.HipaaConsentRequest;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.LoginRequest;
import com.teltarel.rxpharmacy.network.ParseFailureError;
import com.teltarel.rxpharmacy.network.PasswordResetRequest;
import com.teltarel.rxpharmacy.network.PhoneLoginRequest;
import com.teltarel.rxpharmacy.network.UpdatePasswordRequest;
import com.teltarel.rxpharmacy.network.ProfileRefreshRequest;
import com.teltarel.rxpharmacy.network.RequestManager;
import com.teltarel.rxpharmacy.network.UpdateEmailRequest;
import com.teltarel.rxpharmacy.network.VerifyPhoneRequest;
import com.teltarel.rxpharmacy.network.VerifyResetRequest;
import com.teltarel.rxpharmacy.notification.NotificationHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

/**
 * Handles phone-based registration.
 */
public class PhoneRegistrationActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Text input field.
     */
    private EditText inputField;

    /**
     * Input layout, used to handle the hint label.
     */
    private TextInputLayout inputLayout;

    /**
     * Prompt text for the current step.
     */
    private TextView promptText;

    /**
     * Next button, handles the input field submission.
     */
    private FloatingActionButton nextButton;

    /**
     * Text representation of the entered phone number.
     */
    private TextView phoneNumberText;

    /**
     * Spinner for when the next action is in progress.
     */
    private View loadingSpinner;

    /**
     * Forgot password button.
     */
    private View forgotPasswordButton;

    /**
     * Show password clickable area.
     */
    private View showPasswordButton;

    /**
     * Show password checkbox.
     */
    private CheckBox showPasswordBox;

    /**
     * Resend verification code button.
     */
    private View resendButton;

    /**
     * Terms of service disclaimer.
     */
    private View termsDisclaimer;

    /**
     * Terms of service button.
     */
    private View termsButton;

    /**
     * Icon for the password length indicator.
     */
    private ImageView characterIcon;

    /**
     * Length check value.
     */
    private TextView characterText;

    /**
     * Icon for the uppercase character indicator.
     */
    private ImageView capitalIcon;

    /**
     * Uppercase check value.
     */
    private TextView capitalText;

    /**
     * Container for the length indicator.
     */
    private View characterRow;

    /**
     * Container for the uppercase indicator.
     */
    private View capitalRow;

    /**
     * Container for the numeric indicator.
     */
    private View numberRow;

    /**
     * Icon for the numeric indicator.
     */
    private ImageView numberIcon;

    /**
     * Numeric check value.
     */
    private TextView numberText;

    /**
     * Context to use when performing requests.
     */
    private Context context;

    /**
     * User's pharmacy session.
     */
    private Pharmacy session;

    /**
     * Terms of service dialog.
     */
    private androidx.appcompat.app.AlertDialog termsDialog;

    /**
     * Error dialog;
     */
    private androidx.appcompat.app.AlertDialog errorDialog;

    /**
     * HIPAA consent dialog.
     */
    private androidx.appcompat.app.AlertDialog hipaaDialog;

    /**
     * Task to save profile changes to storage.
     */
    private SaveProfileTask syncTask;

    /**
     * Task to sign user out.
     */
    private SignOutHelper pollTask;

    /**
     * Result of the phone login request.
     */
    private LoginResult loginResult;

    /**
     * Phone number matching the current loginResult.
     */
    private String formattedPhoneNumber;

    /**
     * Password reset code for the current loginResult.
     */
    private String verificationCode;

    /**
     * Email submitted to the current loginResult.
     */
    private String email;

    /**
     * Current account.
     */
    private Account account;

    /**
     * HIPAA consent policy.
     */
    private HipaaPolicy hipaaPolicy;

    /**
     * Whether the password rules are being checked.
     */
    private boolean passwordRulesActive;

    /**
     * Current step of the registration process.
     */
    private int step;

    /**
     * Whether the password is shown.
     */
    private boolean passwordShown;

    /**
     * Sets up views and click listeners.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_registration);

        // The application context is kept for every request and background task started here. It
        // lives as long as the process rather than as long as this activity.
        context = getApplicationContext();

        // Only debug builds clear the orientation request so the system may rotate freely. Other
        // builds keep whatever orientation is already in effect.
        if (BuildInfo.isDebugBuild(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // The status bar is tinted with the dark gray color resource on every build.
        int statusBarColor = getResources().getColor(R.color.darker_gray);
        getWindow().setStatusBarColor(statusBarColor);

        // All views must be looked up before setStep(0) below, because setStep writes to the
        // input, the prompt, the buttons and every indicator row.
        nextButton = findViewById(R.id.next_fab);
        loadingSpinner = findViewById(R.id.loading_spinner);
        promptText = findViewById(R.id.prompt);
        inputField = findViewById(R.id.input);
        inputLayout = findViewById(R.id.input_container);
        phoneNumberText = findViewById(R.id.verification_phone_number);
        resendButton = findViewById(R.id.resend_verification_code_button);
        termsDisclaimer = findViewById(R.id.terms_disclaimer);
        termsButton = findViewById(R.id.terms_button);
        forgotPasswordButton = findViewById(R.id.forgot_password);
        showPasswordButton = findViewById(R.id.show_button);
        showPasswordBox = findViewById(R.id.show_box);

        characterRow = findViewById(R.id.characters_row);
        capitalRow = findViewById(R.id.capital_row);
        numberRow = findViewById(R.id.number_row);

        characterIcon = findViewById(R.id.character_icon);
        characterText = findViewById(R.id.character_text);
        capitalIcon = findViewById(R.id.capital_icon);
        capitalText = findViewById(R.id.capital_text);
        numberIcon = findViewById(R.id.number_icon);
        numberText = findViewById(R.id.number_text);

        // The step field starts at its default of 0, so stepChanged is false in this first call
        // and no page view is sent from here. onResume sends the first page view instead.
        setStep(0);

        // togglePasswordVisibility flips this flag, so the first tap on the show button switches
        // the field to plain text.
        passwordShown = false;

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onNextClicked();
            }
        });

        // The forgot password button is only visible on step 4. Passing false makes sendResetCode
        // record the forgot-password event rather than the resend event.
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendResetCode(false);
            }
        });

        // The resend button is only visible on steps 1 and 5, the only steps onResendClicked acts
        // on.
        resendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onResendClicked();
            }
        });

        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePasswordVisibility();
            }
        });

        // The disclaimer and the terms button open the same dialog. showTermsDialog ignores a
        // second tap while a dialog is already showing.
        termsDisclaimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTermsDialog();
            }
        });

        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTermsDialog();
            }
        });

        inputField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // This fires on every edit, including the setText("") in setStep.
                // passwordRulesActive is true only on steps 3 and 6, so the indicators update live
                // only while a password is being created or changed.
                if (passwordRulesActive) {
                    checkPasswordRules(charSequence.toString());
                }
            }

            @Override public void afterTextChanged(Editable editable) {
            }
        });

        // Loader id 0 is the only loader this activity uses. The LoaderManager reuses an existing
        // loader with the same id after a configuration change instead of creating another.
        getSupportLoaderManager().initLoader(0, null, new androidx.loader.app.LoaderManager.LoaderCallbacks<SessionData>() {
            @Override
            public androidx.loader.content.Loader<SessionData> onCreateLoader(int i, Bundle bundle) {
                return new RxDataLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(androidx.loader.content.Loader<SessionData> objectDataLoader, SessionData sessionData) {
                // The code reads sessionData without a null check. Without a pharmacy, no request
                // here can be built, so the activity closes.
                session = sessionData.getPharmacy();

                if (session == null) {
                    finish();
                    return;
                }

                account = sessionData.getAccount();

                // Analytics settings and the notification tag both follow the current account. The
                // tag call receives null when there is no account.
                AnalyticsTracker.getInstance().updateSettings(account);

                NotificationHelper.setOrRemoveTag("AccountId", account == null ? null : account.getAccountId());

                // Any delivery that carries an account leaves the form: it either shows the
                // consent dialog or refreshes the profile and finishes. A logged-in session
                // therefore never stays on the registration steps.
                if (account != null) {
                    if (account.shouldPromptHipaaConsent()) {
                        fetchHipaaPolicy();
                        return;
                    } else {
                        finishRegistration();
                        return;
                    }
                } else if (pollTask != null) {
                    //Sign-out finished: reset to the first step
                    loadingSpinner.setVisibility(View.GONE);
                    // Clearing pollTask makes later deliveries without an account do nothing here.
                    // It also lets startPollTask begin a new sign-out later.
                    pollTask = null;
                    setStep(0);

                    // After a sign-out the task goes to the background with step 0 already loaded,
                    // rather than staying in front.
                    moveTaskToBack(true);
                }
            }

            @Override public void onLoaderReset(androidx.loader.content.Loader<SessionData> objectDataLoader) {
            }
        });
    }

    /**
     * Updates activity for the current step, and reports the current page to analytics if the step changed.
     *
     * @param newStep Step to display.
     */
    private void setStep(int newStep) {
        // The comparison has to run before step is overwritten. Re-entering the same step, such as
        // a phone lookup on step 0 that leads back to step 0, still clears the field but sends no
        // duplicate page view.
        boolean stepChanged = step != newStep;
        step = newStep;

        // The order of these two lines matters. The field is cleared while passwordRulesActive
        // still holds the old step's value. Leaving step 3 or 6, the watcher then sees an empty
        // string, and checkPasswordRules marks all three indicators as failing before the flag
        // turns off.
        inputField.setText("");
        passwordRulesActive = false;

        // This is the label for steps 3, 4 and 6, which do not set their own.
        @StringRes int labelResource = R.string.password;

        // This local shadows the promptText field. The view is written through this.promptText
        // below.
        @StringRes int promptText = 0;
        int phoneNumberVisibility = View.GONE;
        int termsVisibility = View.GONE;
        int characterVisibility = View.GONE;
        int forgotPasswordVisibility = View.GONE;
        int showPasswordVisibility = View.GONE;
        int inputType = InputType.TYPE_CLASS_TEXT;

        switch (step) {
            case 6:
                //Change password
                promptText = R.string.update_password_prompt;
            case 3:
                //Create password
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                showPasswordVisibility = View.VISIBLE;
                termsVisibility = View.VISIBLE;
                characterVisibility = View.VISIBLE;
                passwordRulesActive = true;
                promptText = step == 3 ? R.string.create_password_prompt : promptText;
                break;
            // Case 5 has no body and falls into case 1. The reset-code step and the phone-code
            // step therefore look the same, both showing the number and the resend button.
            case 5:
                //Password verification code
            case 1:
                //Verification code
                inputType = InputType.TYPE_CLASS_NUMBER;
                phoneNumberVisibility = View.VISIBLE;
                promptText = R.string.phone_verification_code_prompt;
                labelResource = R.string.verification_code;
                break;
            case 2:
                //Email
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                promptText = R.string.add_email_prompt;
                labelResource = R.string.email;
                break;
            case 4:
                //Enter password
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                forgotPasswordVisibility = View.VISIBLE;
                showPasswordVisibility = View.VISIBLE;
                promptText = R.string.enter_password_prompt;
                break;
            case 0:
                //Phone number
                inputType = InputType.TYPE_CLASS_PHONE;
                labelResource = R.string.phone_number_label;
                promptText = R.string.phone_number_prompt;
                break;
            // An unknown step gets an empty hint and an empty prompt, because labelResource and
            // promptText are both left at 0.
            default:
                labelResource = 0;
                break;
        }

        // The value 0 is not a valid resource id, so it is turned into empty text instead of being
        // passed to setText(int).
        if (promptText == 0) {
            this.promptText.setText("");
        } else {
            this.promptText.setText(promptText);
        }

        String labelText = labelResource <= 0 ? "" : getString(labelResource);

        // The number display and the resend button share one visibility, which is visible only on
        // steps 1 and 5.
        phoneNumberText.setVisibility(phoneNumberVisibility);
        resendButton.setVisibility(phoneNumberVisibility);

        termsDisclaimer.setVisibility(termsVisibility);
        termsButton.setVisibility(termsVisibility);

        // The three rule rows are visible only on steps 3 and 6, the same steps that turn on
        // passwordRulesActive.
        characterRow.setVisibility(characterVisibility);
        capitalRow.setVisibility(characterVisibility);
        numberRow.setVisibility(characterVisibility);

        forgotPasswordButton.setVisibility(forgotPasswordVisibility);
        
        showPasswordButton.setVisibility(showPasswordVisibility);

        inputField.setInputType(inputType);

        inputLayout.setHint(labelText);

        // A page view is reported only when the step actually changed, as computed at the top of
        // this method.
        if (stepChanged) {
            currentStepChanged();
        }
    }

    /**
     * Submits the phone number from the input field.
     * Moves to the step matching the login result if the request succeeds.
     */
    private void requestPhoneCode(String phoneNumber, final boolean isResend) {
        // Taps before the loader has delivered a pharmacy do nothing, because every request needs
        // its pharmacy id.
        if (session == null) {
            return;
        }

        // A first submit passes null and reads the field. A resend passes the stored formatted
        // number, and an empty value there also falls back to the field's text.
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = inputField.getText().toString();
        }
        // The stored number is cleared before validation, so an empty attempt leaves no old number
        // for a later resend or registration.
        formattedPhoneNumber = null;

        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumberText.setText(null);
            showSnackbar(R.string.phone_number_empty);
            return;
        }

        // The number is formatted with the "US" country code. This formatted string, not the raw
        // input, is shown, stored and sent to the server.
        formattedPhoneNumber = PhoneNumberUtils.formatNumber(phoneNumber, Locale.US.getCountry());
        phoneNumberText.setText(formattedPhoneNumber);

        final MobileRegistrationAddPhoneContext phoneContext = new MobileRegistrationAddPhoneContext();

        loadingSpinner.setVisibility(View.VISIBLE);

        PhoneLoginRequest request = new PhoneLoginRequest(context, session.getPharmacyId(), formattedPhoneNumber, new JsonRequest.ResponseListener<LoginResult>() {
            @Override
            public void onSuccess(LoginResult data) {
                loginResult = data;
                loadingSpinner.setVisibility(View.GONE);
                // The next step is chosen from the result. requiresVerification leads to step 1
                // and counts as a sign-up. Otherwise hasPassword leads to step 4 and counts as a
                // log-in. If neither holds, the flow stays at 0, and when already on step 0 that
                // only clears the field.
                int registrationStep = 0;
                if (data.requiresVerification()) {
                    registrationStep = 1;
                    phoneContext.signUp();
                } else if (data.hasPassword()) {
                    registrationStep = 4;
                    phoneContext.logIn();
                }
                // The same event name covers success and failure. Success uses the async tracking
                // call, failure the other one.
                NetworkEvent event = isResend ? NetworkEvent.PHONE_REGISTRATION_RESEND_PHONE_VERIFY : NetworkEvent.PHONE_REGISTRATION_ADD_PHONE_NUMBER;
                AnalyticsTracker.getInstance().trackActionAsyncWithContexts(event, phoneContext);
                setStep(registrationStep);
                if (isResend) {
                    showSnackbar(R.string.new_code_sent);
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                loadingSpinner.setVisibility(View.GONE);
                NetworkEvent event = isResend ? NetworkEvent.PHONE_REGISTRATION_RESEND_PHONE_VERIFY : NetworkEvent.PHONE_REGISTRATION_ADD_PHONE_NUMBER;
                AnalyticsTracker.getInstance().trackActionWithContexts(event, phoneContext);
                // A resend always shows the generic network error. So does a missing volleyError.networkResponse
                // or any value other than 400. Only 400 on a first request shows the registration
                // failure dialog.
                boolean serverError = isResend || volleyError.networkResponse == null || volleyError.networkResponse.statusCode != 400;
                // For example, a first submit answered with 400 gives serverError false and shows
                // the registration failure dialog. The same 400 on a resend, or a 500 anywhere,
                // gives the generic network dialog.
                if (serverError) {
                    showNetworkError();
                } else {
                    showErrorDialog(R.string.register_phone_failure_title, R.string.register_phone_failure_message);
                }
            }
        });

        // The request runs through the shared RequestManager. The spinner stays visible until one
        // of the two callbacks hides it.
        RequestManager.getInstance().addRequest(context, request);
    }

    /**
     * Verifies the phone number verification code.
     * Redirects to the email registration step if the request succeeds.
     */
    private void verifyPhoneCode() {
        // loginResult is only set by a successful requestPhoneCode, and its token is required by
        // the verify request.
        if (session == null || loginResult == null) {
            return;
        }

        // This local shadows the verificationCode field, so a phone code is never kept. Only
        // verifyResetCode stores its code.
        final String verificationCode = inputField.getText().toString();

        // An empty code shows a dialog, while an empty phone number or email shows a snackbar.
        if (TextUtils.isEmpty(verificationCode)) {
            showErrorDialog(R.string.verify_phone_code_empty_title, R.string.verify_phone_code_empty_message);
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        VerifyPhoneRequest request = new VerifyPhoneRequest(context, session.getPharmacyId(), loginResult.getToken(), verificationCode, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                AnalyticsTracker.getInstance().trackActionAsync(NetworkEvent.PHONE_REGISTRATION_ENTER_PHONE_VERIFY);
                loadingSpinner.setVisibility(View.GONE);
                // A verified phone moves on to the email step.
                setStep(2);
            }

            @Override
            public void onError(VolleyError volleyError) {
                AnalyticsTracker.getInstance().trackAction(NetworkEvent.PHONE_REGISTRATION_ENTER_PHONE_VERIFY);
                loadingSpinner.setVisibility(View.GONE);
                // A missing volleyError.networkResponse shows the generic network error. Any present value is
                // treated as a wrong code.
                boolean serverError = volleyError.networkResponse == null;
                if (serverError) {
                    showNetworkError();
                } else {
                    showErrorDialog(R.string.verify_phone_failure_title, R.string.verify_phone_failure_message);
                }
            }
        });

        RequestManager.getInstance().addRequest(context, request);
    }

    /**
     * Sets the given email address.
     * Moves to password creation, or to password entry if the email already exists.
     */
    private void submitEmail() {
        if (session == null || loginResult == null) {
            return;
        }

        // The email is kept in a field because registerAccount and sendPasswordReset send it
        // later.
        email = inputField.getText().toString();

        if (TextUtils.isEmpty(email)) {
            showSnackbar(R.string.email_empty);
            return;
        }

        //Update the displayed phone number to the new email address
        phoneNumberText.setText(email);

        // The analytics context records whether the submitted email already belonged to an
        // account.
        final MobileRegistrationAddEmailContext emailContext = new MobileRegistrationAddEmailContext();

        loadingSpinner.setVisibility(View.VISIBLE);

        UpdateEmailRequest request = new UpdateEmailRequest(context, session.getPharmacyId(), loginResult.getToken(), email, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                emailContext.setEmailExists(false);
                AnalyticsTracker.getInstance().trackActionAsyncWithContexts(NetworkEvent.PHONE_REGISTRATION_ADD_EMAIL, emailContext);
                loadingSpinner.setVisibility(View.GONE);
                // A new email moves on to password creation.
                setStep(3);
            }

            @Override
            public void onError(VolleyError volleyError) {
                loadingSpinner.setVisibility(View.GONE);
                NetworkResponse response = volleyError.networkResponse;
                // With no response at all, the email is recorded as not existing and the generic
                // network dialog is shown.
                if (response == null) {
                    emailContext.setEmailExists(false);
                    AnalyticsTracker.getInstance().trackActionWithContexts(NetworkEvent.PHONE_REGISTRATION_ADD_EMAIL, emailContext);
                    showNetworkError();
                } else {
                    // Status 409 is taken as an email that already exists, which sends the user to
                    // password entry (step 4) instead of an error. Any other status, for example
                    // 422, shows the failure snackbar and leaves the user on step 2.
                    boolean emailExists = response.statusCode == 409;
                    emailContext.setEmailExists(emailExists);
                    if (emailExists) {
                        setStep(4);
                        AnalyticsTracker.getInstance().trackActionAsyncWithContexts(NetworkEvent.PHONE_REGISTRATION_ADD_EMAIL, emailContext);
                        return;
                    }
                    AnalyticsTracker.getInstance().trackActionWithContexts(NetworkEvent.PHONE_REGISTRATION_ADD_EMAIL, emailContext);
                    showSnackbar(R.string.register_email_failure);
                }
            }
        });

        RequestManager.getInstance().addRequest(context, request);
    }

    /**
     * Registers the account with the given password.
     */
    private void registerAccount() {
        if (session == null || loginResult == null) {
            return;
        }

        String password = inputField.getText().toString();

        if (TextUtils.isEmpty(password)) {
            showSnackbar(R.string.empty_password);
            return;
        }

        // checkPasswordRules also repaints the indicators, so a rejected password shows which
        // rules failed. For example, "abcdef" passes the length rule but has no uppercase letter
        // or digit, so it returns false.
        if (!checkPasswordRules(password)) {
            showSnackbar(R.string.invalid_password);
            return;
        }

        // The rule rows are hidden while the request runs. Only the error path shows them again.
        setPasswordFieldsVisibility(View.GONE);

        loadingSpinner.setVisibility(View.VISIBLE);

        // Step 3 is reached only after submitEmail succeeded, so email and formattedPhoneNumber
        // both hold values from earlier steps.
        ChangePasswordRequest request = new ChangePasswordRequest(context, session.getPharmacyId(), loginResult.getToken(), password, email, formattedPhoneNumber,
                new JsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        // Success only records the event and hides the spinner. The step is not
                        // changed here.
                        AnalyticsTracker.getInstance().trackActionAsync(NetworkEvent.PHONE_REGISTRATION_CREATE_PASSWORD);
                        loadingSpinner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(VolleyError volleyError) {
                        AnalyticsTracker.getInstance().trackAction(NetworkEvent.PHONE_REGISTRATION_CREATE_PASSWORD);
                        setPasswordFieldsVisibility(View.VISIBLE);
                        loadingSpinner.setVisibility(View.GONE);
                        showNetworkError();
                    }
                });

        RequestManager.getInstance().addRequest(context, request);
    }

    /**
     * Start a task to store updated user data in underlying storage.
     */
    private void startSyncTask() {
        // The method returns once the session's terms flag is true, so each acceptance is saved at
        // most once.
        if (session == null || session.isAcceptedTermsOfService()) {
            return;
        }

        // A save that has not finished blocks another one from starting.
        if (syncTask != null && syncTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }

        // The flag is set on the shared session object before the save runs. The guard above then
        // blocks repeats whatever the task's outcome.
        session.setAcceptedTermsOfService(true);

        syncTask = new SaveProfileTask(context);
        syncTask.execute(session);
    }

    /**
     * Fetches the HIPAA consent policy and displays it to the user.
     */
    private void fetchHipaaPolicy() {
        // The consent request is built from the account, so nothing happens without one.
        if (account == null) {
            return;
        }

        // While the consent dialog is open, a repeated call does not stack a second one.
        if (hipaaDialog != null && hipaaDialog.isShowing()) {
            return;
        }

        // A policy already fetched is reused, so a later loader delivery shows the dialog without
        // another request.
        if (hipaaPolicy != null) {
            showHipaaDialog(hipaaPolicy);
            return;
        }

        ConsentRequest request = new ConsentRequest(this, account, new JsonRequest.ResponseListener<HipaaPolicy>() {
            @Override
            public void onSuccess(HipaaPolicy policy) {
                // The policy is cached before the dialog is shown, because the dialog's accept
                // button reads this field.
                hipaaPolicy = policy;
                showHipaaDialog(policy);
            }

            @Override
            public void onError(VolleyError volleyError) {
                // A ParseFailureError fails silently. Other errors show a snackbar anchored on the
                // spinner view. There is no retry here; the fetch runs again on the next loader
                // delivery that still needs consent.
                if (!(volleyError instanceof ParseFailureError)) {
                    SnackbarUtils.showLong(PhoneRegistrationActivity.this, loadingSpinner, R.string.show_hippa_network_error);
                }
            }
        });

        RequestManager.getInstance().addRequest(context, request);
    }

    /**
     * Sends a request to accept the given HIPAA policy.
     */
    private void acceptHipaaPolicy(HipaaPolicy policy) {
        if (account == null || policy == null) {
            return;
        }
        // The consent identifier comes from the policy that was shown.
        HipaaConsentRequest request = new HipaaConsentRequest(this, account, policy.getConsentIdentifier(), new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                AnalyticsTracker.getInstance().trackActionAsync(NetworkEvent.PHONE_HIPAA_CONSENT);
            }

            @Override
            public void onError(VolleyError volleyError) {
                AnalyticsTracker.getInstance().trackAction(NetworkEvent.PHONE_HIPAA_CONSENT);
                if (!(volleyError instanceof ParseFailureError)) {
                    SnackbarUtils.showLong(PhoneRegistrationActivity.this, loadingSpinner, R.string.accept_hippa_failed);
                }
            }
        });

        RequestManager.getInstance().addRequest(context, request);
    }

    /**
     * Requests a password reset code, then moves to the reset code step if the request succeeds.
     *
     * @param isResend {@code true} if this call is to resend a reset code, {@code false} otherwise.
     */
    private void sendResetCode(final boolean isResend) {
        // This is reached from the forgot button on step 4 and from resend on step 5. Both need
        // the token from the phone lookup.
        if (session == null || loginResult == null) {
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        PasswordResetRequest request = new PasswordResetRequest(context, session.getPharmacyId(), loginResult.getToken(), new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                AnalyticsTracker.getInstance().trackActionAsync(isResend ? NetworkEvent.PHONE_REGISTRATION_RESEND_PASSWORD_RESET_CODE : NetworkEvent.PHONE_REGISTRATION_FORGOT_PASSWORD);
                loadingSpinner.setVisibility(View.GONE);
                // On a resend the step is already 5, so setStep sends no page view and only the
                // snackbar tells the user a new code was sent.
                setStep(5);
                if (isResend) {
                    showSnackbar(R.string.new_code_sent);
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                AnalyticsTracker.getInstance().trackAction(isResend ? NetworkEvent.PHONE_REGISTRATION_RESEND_PASSWORD_RESET_CODE : NetworkEvent.PHONE_REGISTRATION_FORGOT_PASSWORD);
                loadingSpinner.setVisibility(View.GONE);
                showNetworkError();
            }
        });

        RequestManager.getInstance().addRequest(context, request);
    }

    /**
     * Verifies the given password reset code.
     * Redirects to the password reset step if the code is correct.
     */
    private void verifyResetCode() {
        if (session == null || loginResult == null) {
            return;
        }

        // Unlike the phone code, the reset code is stored, because resetPassword sends it together
        // with the new password.
        verificationCode = inputField.getText().toString();

        if (TextUtils.isEmpty(verificationCode)) {
            showErrorDialog(R.string.verify_phone_code_empty_title, R.string.verify_phone_code_empty_message);
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        VerifyResetRequest request = new VerifyResetRequest(context, session.getPharmacyId(), loginResult.getToken(), verificationCode, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                AnalyticsTracker.getInstance().trackActionAsync(NetworkEvent.PHONE_REGISTRATION_ENTER_PASSWORD_RESET_CODE);
                loadingSpinner.setVisibility(View.GONE);
                // A correct reset code moves on to the new-password step.
                setStep(6);
            }

            @Override
            public void onError(VolleyError volleyError) {
                AnalyticsTracker.getInstance().trackAction(NetworkEvent.PHONE_REGISTRATION_ENTER_PASSWORD_RESET_CODE);
                loadingSpinner.setVisibility(View.GONE);
                // A missing volleyError.networkResponse shows the generic network error. Anything else is
                // treated as an incorrect code.
                boolean serverError = volleyError.networkResponse == null;
                if (serverError) {
                    showNetworkError();
                } else {
                    showErrorDialog(R.string.verify_phone_failure_title, R.string.verify_phone_failure_message);
                }
            }
        });

        RequestManager.getInstance().addRequest(context, request);
    }

    /**
     *  Sends the current password as a request to reset the user's password, then logs in with it.
     */
    private void resetPassword() {
        // An empty verificationCode means step 5 never succeeded, so there is no code to send with
        // the new password.
        if (session == null || loginResult == null || TextUtils.isEmpty(verificationCode)) {
            return;
        }

        final String password = inputField.getText().toString();

        if (TextUtils.isEmpty(password)) {
            showSnackbar(R.string.empty_password);
            return;
        }

        // A new password must meet the same three rules as a created password.
        if (!checkPasswordRules(password)) {
            showSnackbar(R.string.invalid_password);
            return;
        }

        setPasswordFieldsVisibility(View.GONE);

        loadingSpinner.setVisibility(View.VISIBLE);

        UpdatePasswordRequest request = new UpdatePasswordRequest(context, session.getPharmacyId(), loginResult.getToken(), password, verificationCode, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                AnalyticsTracker.getInstance().trackActionAsync(NetworkEvent.PHONE_REGISTRATION_UPDATE_PASSWORD);
                loadingSpinner.setVisibility(View.GONE);
                // Once the password has changed, the same password is sent through
                // sendPasswordReset, which issues a login request.
                sendPasswordReset(password);
            }

            @Override
            public void onError(VolleyError volleyError) {
                AnalyticsTracker.getInstance().trackAction(NetworkEvent.PHONE_REGISTRATION_UPDATE_PASSWORD);
                setPasswordFieldsVisibility(View.VISIBLE);
                loadingSpinner.setVisibility(View.GONE);
                showNetworkError();
            }
        });

        RequestManager.getInstance().addRequest(context, request);
    }

    /**
     *  Sends the given password as a request to log in.
     */
    private void sendPasswordReset(String password) {
        // This method serves both submitPassword on step 4 and the end of a password reset.
        if (session == null || loginResult == null) {
            return;
        }

        // The empty check matters for submitPassword, which passes the field text without checking
        // it.
        if (TextUtils.isEmpty(password)) {
            showSnackbar(R.string.empty_password);
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        // email is whatever submitEmail last stored, or null when that step never ran in this
        // activity, for example when the phone lookup went straight to step 4.
        LoginRequest request = new LoginRequest(context, session.getPharmacyId(), loginResult.getToken(), password, email, formattedPhoneNumber,
                new JsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        // Success only hides the spinner and records the event. The step is not
                        // changed here.
                        loadingSpinner.setVisibility(View.GONE);
                        AnalyticsTracker.getInstance().trackActionAsync(NetworkEvent.PHONE_REGISTRATION_ENTER_PASSWORD);
                    }

                    @Override
                    public void onError(VolleyError volleyError) {
                        loadingSpinner.setVisibility(View.GONE);
                        AnalyticsTracker.getInstance().trackAction(NetworkEvent.PHONE_REGISTRATION_ENTER_PASSWORD);
                        // With no response the generic network dialog is shown. Any HTTP status
                        // shows the send-password failure snackbar.
                        boolean serverError = volleyError.networkResponse == null;
                        if (serverError) {
                            showNetworkError();
                        } else {
                            showSnackbar(R.string.send_password_failure);
                        }
                    }
                });

        RequestManager.getInstance().addRequest(context, request);
    }

    /**
     *  Shows a snackbar with the given message.
     */
    private void showSnackbar(int messageResourceId) {
        // The guard covers calls made before the views have been looked up in onCreate.
        if (loadingSpinner == null) {
            return;
        }
        SnackbarUtils.showLong(this, loadingSpinner, messageResourceId);
    }

    /**
     * Moves the task to the back instead of leaving the activity.
     */
    @Override public void onBackPressed() {
        // Back never finishes this activity. The whole task goes to the background and the current
        // step is kept.
        moveTaskToBack(true);
    }

    /**
     * Sets the visibility of the password rule rows.
     */
    private void setPasswordFieldsVisibility(int visibility) {
        // registerAccount and resetPassword hide these rows while their request runs and show them
        // again on failure.
        characterRow.setVisibility(visibility);
        capitalRow.setVisibility(visibility);
        numberRow.setVisibility(visibility);
    }

    /**
     * Updates the password rule indicators for the given password.
     *
     * @return {@code true} if all rules are met, {@code false} otherwise.
     */
    private boolean checkPasswordRules(String password) {
        // An empty password fails all three rules. The watcher reaches this path when setStep
        // clears the field.
        if (TextUtils.isEmpty(password)) {
            updateLengthIndicator(false);
            updateUppercaseIndicator(false);
            updateDigitIndicator(false);
            return false;
        }

        boolean hasEnoughCharacters = false;
        boolean hasDigit = false;
        boolean hasUppercase = false;
        // The minimum length is 6, counted in UTF-16 chars.
        hasEnoughCharacters = password.length() >= 6;
        char[] characters = password.toCharArray();

        // Each char is tested for an uppercase letter first and otherwise for a digit. For
        // example, "Pass12" has length 6, 'P' and '1', so it returns true. "password1" has no
        // uppercase letter, so it returns false.
        for (char character : characters) {
            Character testCharacter = character;
            if (Character.isAlphabetic(testCharacter) && Character.isUpperCase(testCharacter)) {
                hasUppercase = true;
            } else if (Character.isDigit(testCharacter)) {
                hasDigit = true;
            }
        }

        // All three indicators are redrawn on every call, so they always match the latest text.
        updateLengthIndicator(hasEnoughCharacters);
        updateUppercaseIndicator(hasUppercase);
        updateDigitIndicator(hasDigit);

        // A password passes only if all three rules hold.
        return hasEnoughCharacters && hasUppercase && hasDigit;
    }

    /**
     * Shows the uppercase indicator in a state matching whether the requirement has been met.
     */
    private void updateUppercaseIndicator(boolean isDone) {
        setRequirementState(isDone, capitalIcon, capitalText);
    }

    /**
     * Shows the character count indicator in a state matching whether the requirement has been met.
     */
    private void updateLengthIndicator(boolean isDone) {
        setRequirementState(isDone, characterIcon, characterText);
    }

    /**
     * Shows the number indicator in a state matching whether the requirement has been met.
     */
    private void updateDigitIndicator(boolean isDone) {
        setRequirementState(isDone, numberIcon, numberText);
    }

    /**
     * Styles the given icon and text views based on the requirement state.
     */
    private void setRequirementState(boolean isDone, ImageView icon, TextView text) {
        // A met rule gets the green color and the done icon. An unmet rule gets the error color
        // and the clear icon. The same color tints both the icon and the text.
        int colorResourceId = isDone ? R.color.form_green : R.color.form_error;
        int color = getResources().getColor(colorResourceId);

        int iconDrawable = isDone ? R.drawable.vector_icon_done_black : R.drawable.vector_icon_clear_black;

        icon.setImageResource(iconDrawable);
        icon.setColorFilter(color);
        text.setTextColor(color);
    }

    /**
     * Shows or hides the password in the input field, as well as updating the show password checkbox.
     */
    private void togglePasswordVisibility() {
        passwordShown = !passwordShown;

        // While shown, the field is plain text. While hidden, it uses the password variation.
        int inputType = passwordShown ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        inputField.setInputType(inputType);

        // The checkbox is checked while the password is hidden and unchecked while it is shown.
        showPasswordBox.setChecked(!passwordShown);

        //Move the cursor to the end of the text
        inputField.setSelection(inputField.getText().length());
    }

    /**
     * Shows the terms of service dialog.
     */
    private void showTermsDialog() {
        // No dialog is built while the activity is finishing, or before the loader has delivered a
        // session.
        if (isFinishing() || session == null) {
            return;
        }

        // Only one terms dialog exists at a time.
        if (termsDialog != null && termsDialog.isShowing()) {
            return;
        }

        int theme = android.R.style.Theme_Material_Light_Dialog;
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, theme);
        final View dialogView = getLayoutInflater().inflate(R.layout.html_dialog, null);

        final TextView title = dialogView.findViewById(R.id.title);
        final TextView body = dialogView.findViewById(R.id.body);

        title.setText(R.string.terms_of_service_dialog_title);
        // The terms text is an HTML string resource, rendered into the body with Html.fromHtml.
        String html = dialogView.getContext().getApplicationContext().getString(R.string.terms_of_service_html);
        body.setText(Html.fromHtml(html));

        builder.setView(dialogView);

        builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Agreeing calls startSyncTask, which marks the session's terms as accepted and
                // saves it. The reference is cleared because the button dismisses the dialog.
                startSyncTask();
                termsDialog = null;
            }
        });

        // Cancel and a back-key cancel both only drop the reference. Terms stay unaccepted.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                clearTermsDialog();
            }
        });

        termsDialog = builder.create();
        // The window feature must be requested before show. The title comes from the inflated
        // layout instead.
        termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        termsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clearTermsDialog();
            }
        });

        // The page view is sent only when the dialog is actually shown.
        termsDialog.show();
        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_PHONE_REGISTRATION_TERMS_OF_SERVICE);
    }

    /**
     * Shows an error dialog.
     */
    private void showErrorDialog(@StringRes int titleResourceId, @StringRes int messageResourceId) {
        // No dialog is built once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        // While one error dialog is open, later errors are dropped. For example, a network failure
        // during an open verification failure dialog shows nothing.
        if (errorDialog != null && errorDialog.isShowing()) {
            return;
        }

        int theme = android.R.style.Theme_Material_Light_Dialog;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, theme);

        builder.setTitle(titleResourceId);
        builder.setMessage(messageResourceId);

        // OK and cancel both clear the reference, so the next error can build a fresh dialog.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearErrorDialog();
            }
        });

        errorDialog = builder.create();
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clearErrorDialog();
            }
        });

        errorDialog.show();
    }

    /**
     * Clears the error dialog reference.
     */
    private void clearErrorDialog() {
        errorDialog = null;
    }

    /**
     * Shows a network error dialog.
     */
    private void showNetworkError() {
        // All transport-level failures share one generic title and message.
        showErrorDialog(R.string.generic_network_failure_title, R.string.generic_network_failure_message);
    }

    /**
     * Shows the consent dialog with the given policy.
     *
     * @param policy Policy to show.
     */
    private void showHipaaDialog(HipaaPolicy policy) {
        // The dialog is skipped for a null policy, a finishing activity, or a consent dialog
        // already showing.
        if (policy == null) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        if (hipaaDialog != null && hipaaDialog.isShowing()) {
            return;
        }

        int theme = android.R.style.Theme_Material_Light_Dialog;
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, theme);

        final View dialogView = getLayoutInflater().inflate(R.layout.html_dialog, null);

        final TextView title = dialogView.findViewById(R.id.title);
        final TextView body = dialogView.findViewById(R.id.body);

        // The title and body come from the fetched policy. The body is parsed as HTML.
        title.setText(policy.getTitle());
        body.setText(Html.fromHtml(policy.getBody()));

        builder.setView(dialogView);

        // Accept is the only button. Leaving the dialog any other way goes through the cancel
        // listener and signs the user out.
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                AnalyticsTracker.getInstance().trackScreenView(UserEvent.USER_ACCEPT_PHONE_HIPAA);
                // The reference is cleared before the request. The hipaaPolicy field used here was
                // set by fetchHipaaPolicy before this dialog was shown.
                hipaaDialog = null;
                acceptHipaaPolicy(hipaaPolicy);
            }
        });

        hipaaDialog = builder.create();
        hipaaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Cancelling means rejecting consent, which leads to sign-out.
        hipaaDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onHipaaCancelled();
            }
        });

        hipaaDialog.show();
        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_PHONE_REGISTRATION_HIPAA);
    }

    /**
     * Called when the HIPAA consent dialog is cancelled and the user needs to be signed out.
     */
    private void onHipaaCancelled() {
        // The reference is cleared and the rejection recorded before the sign-out begins.
        hipaaDialog = null;
        AnalyticsTracker.getInstance().trackScreenView(UserEvent.USER_REJECT_PHONE_HIPAA);
        startPollTask();
    }

    /**
     * Clears the terms of service dialog reference.
     */
    private void clearTermsDialog() {
        termsDialog = null;
    }

    /**
     * Signs the user out.
     */
    private void startPollTask() {
        // A non-null pollTask means a sign-out is in progress. Only the loader callback clears it,
        // so repeated cancels start a single sign-out.
        if (pollTask != null) {
            return;
        }
        // The spinner stays visible until the loader callback hides it after the sign-out.
        loadingSpinner.setVisibility(View.VISIBLE);
        pollTask = new SignOutHelper(getApplicationContext());
        // When the loader later delivers a session without an account while pollTask is set,
        // onLoadFinished returns the flow to step 0.
        pollTask.signOut();
    }

    /**
     * Refreshes the user's profile, then finishes the activity.
     */
    private void finishRegistration() {
        // The profile refresh is built from the account, so nothing happens without one.
        if (account == null) {
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        ProfileRefreshRequest request = new ProfileRefreshRequest(this, account, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                loadingSpinner.setVisibility(View.GONE);
                // Only a successful refresh queues a conversation sync. Both outcomes finish the
                // activity.
                GetConversationsIntentService.enqueueConversationSync(context);
                finish();
            }

            @Override
            public void onError(VolleyError volleyError) {
                loadingSpinner.setVisibility(View.GONE);
                finish();
            }
        });

        RequestManager.getInstance().addRequest(context, request);
    }

    /**
     * Handles resend actions based on the current step.
     */
    private void onResendClicked() {
        // Steps other than 1 and 5 are ignored. The resend button is only visible on those two
        // steps.
        switch (step) {
            case 1:
                resendPhoneCode();
                break;
            case 5:
                resendResetCode();
                break;
        }
    }

    /**
     * Phone verification code resend request.
     *
     * Uses the phone number stored after the initial verification step.
     */
    private void resendPhoneCode() {
        // The stored formatted number is sent through requestPhoneCode with isResend true. That
        // call formats it again, and any error shows the generic network dialog.
        requestPhoneCode(formattedPhoneNumber, true);
    }

    /**
     * Resends the password reset code.
     */
    private void resendResetCode() {
        // The reset code request is sent again with isResend true, which chooses the resend event
        // and the new-code snackbar.
        sendResetCode(true);
    }

    /**
     * Handles submission based on the current step.
     */
    private void onNextClicked() {
        // The next button's action depends only on the current step.
        switch (step) {
            case 0:
                //Phone number input
                requestPhoneCode(null, false);
                break;
            case 1:
                //Phone verification code input
                verifyPhoneCode();
                break;
            case 2:
                //Email address input
                submitEmail();
                break;
            case 3:
                //Password creation
                registerAccount();
                // startSyncTask runs right after the request is queued, not in its callback. It
                // only acts while the session's terms flag is still false.
                startSyncTask();
                break;
            case 4:
                //Password entry
                submitPassword();
                break;
            case 5:
                //Password reset code
                verifyResetCode();
                break;
            case 6:
                //Reset password entry
                resetPassword();
                // The same sync call follows the reset request as it does for step 3.
                startSyncTask();
                break;
        }
    }

    /**
     * Sends the current password as a request to sign in.
     */
    private void submitPassword() {
        // No session or token checks are made here, because sendPasswordReset performs them.
        String password = inputField.getText().toString();
        sendPasswordReset(password);
    }

    /**
     * Sends a page view based on the current step.
     */
    private void currentStepChanged() {
        // A step outside 0 to 6 leaves pageName null, so no page view is sent.
        PageName pageName = null;
        switch (step) {
            case 0:
                //Phone number screen
                pageName = PageName.PAGE_PHONE_REGISTRATION_ENTER_PHONE_NUMBER;
                break;
            case 1:
                //Phone verification screen
                pageName = PageName.PAGE_PHONE_REGISTRATION_ENTER_VERIFICATION_CODE;
                break;
            case 2:
                //Email screen
                pageName = PageName.PAGE_PHONE_REGISTRATION_ADD_EMAIL;
                break;
            case 3:
                //New password screen
                pageName = PageName.PAGE_PHONE_REGISTRATION_CREATE_PASSWORD;
                break;
            case 4:
                //Existing password screen
                pageName = PageName.PAGE_PHONE_REGISTRATION_ENTER_PASSWORD;
                break;
            case 5:
                //Password reset
                pageName = PageName.PAGE_PHONE_REGISTRATION_PASSWORD_RESET_CODE;
                break;
            case 6:
                //Password reset
                pageName = PageName.PAGE_PHONE_REGISTRATION_UPDATE_PASSWORD;
                break;
        }

        if (pageName != null) {
            AnalyticsTracker.getInstance().trackPageView(pageName);
        }
    }

    /**
     * Reports the current state as a page view when resuming.
     */
    @Override protected void onResume() {
        super.onResume();
        // Each resume reports the current step again. This includes the first start, where
        // setStep(0) in onCreate sent nothing.
        currentStepChanged();
    }
}
