/*
 * Runs an email-based sign-in, sign-up and password-reset screen in one activity that switches
 * between three modes by changing button labels and field visibility. A submit from the action
 * button or the password field's Enter key goes to the method for the current mode; each one
 * checks the fields, shows the spinner and queues a network request whose callbacks hide the
 * spinner, log an analytics event and show any error. The pharmacy record loads from the database
 * through a loader, and until it arrives all three submit paths return without doing anything. If
 * the loaded session already holds an account, the screen either refreshes a verified account and
 * finishes, or forwards an unverified one to the account info screen once. Static launch helpers
 * choose which screen to open for callers.
 */
package com.teltarel.rxpharmacy.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.analytics.NetworkEvent;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.common.BuildInfo;
import com.teltarel.rxpharmacy.common.KeyboardUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.settings2.AppSettings;
import com.teltarel.rxpharmacy.db.asynctask.GetConversationsIntentService;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.landing.LogoLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.EmailPasswordResetRequest;
import com.teltarel.rxpharmacy.network.ParentLinkedRequest;
import com.teltarel.rxpharmacy.network.ProfileRefreshRequest;
import com.teltarel.rxpharmacy.network.RequestManager;
import com.teltarel.rxpharmacy.network.ResponseError;
import com.teltarel.rxpharmacy.network.ResponseErrorListener;
import com.teltarel.rxpharmacy.network.ResponseListenerAdapter;
import com.teltarel.rxpharmacy.network.SessionRequest;
import com.teltarel.rxpharmacy.notification.NotificationHelper;

/**
 * Holds the form views plus a little state shared between the click handlers and the loader
 * callback: the current mode, the loaded pharmacy, the refill ID and a one-shot navigation flag.
 */
public class RegistrationActivity extends AppCompatActivity {

    private Context appContext; // Application context
    private LogoLoader logoLoader;
    private ImageView logo;
    private View scrollView;
    private EditText emailField;
    private EditText passwordField;
    private View passwordContainer;
    private Button actionButton;
    private TextView loginModeButton;
    private View forgotPasswordView;
    private View passwordRules;
    private TextView errorMessage;
    private View loadingSpinner;
    /**
     * One of SIGN_IN, SIGN_UP or RESET_PASSWORD; only the three show methods change it, and submit
     * and trackPage both switch on it.
     */
    private int mode = SIGN_IN;
    /**
     * Stays null until onLoadFinished runs, so every submit path checks it first.
     */
    private Pharmacy session; // Loaded asynchronously from DB.
    /**
     * Set from the intent extra in readIntent and passed unchanged into the sign-up request, so it
     * may be null.
     */
    private String submittedRefillId;
    /**
     * Once true, any later onLoadFinished call takes the first branch, so the account info screen
     * is never started twice from this instance.
     */
    private boolean autoNavigated;

    private void submit() {
        KeyboardUtils.hideKeyboard(this, passwordField);
        // The spinner's visibility serves as the in-flight flag. Only VISIBLE blocks, so
        // INVISIBLE, which the sign-in and sign-up success callbacks set, lets clicks through
        // again.
        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            return; // A request is still in progress; ignore clicks
        }
        switch (mode) {
            case SIGN_IN: signIn(); break;
            case SIGN_UP: signUp(); break;
            case RESET_PASSWORD: resetPassword(); break;
        }
    }

    public static void start(final Activity activity) {
        launch(activity, null, null);
    }

    public static void startWithAccount(final Activity activity, final Account account) {
        launch(activity, account, null);
    }

    /**
     * Does nothing for a null activity. A non-null account always wins over the feature flag. For
     * example, startWithAccount with an account opens AccountInfoActivity, while start with the
     * feature enabled opens PhoneRegistrationActivity. The refill extra is attached only when the
     * ID is non-empty, so readIntent sees null for both null and empty IDs.
     */
    private static void launch(final Activity activity, final Account account, final String refillId) {
        if (activity == null) {
            return;
        }
        Class<?> loginTarget = AppSettings.getInstance().isFeatureEnabled()
                ? PhoneRegistrationActivity.class : RegistrationActivity.class;
        Class<?> activityClass = (account != null) ? AccountInfoActivity.class : loginTarget;
        Intent intent = new Intent(activity, activityClass);
        if (!TextUtils.isEmpty(refillId)) {
            intent.putExtra("rxpharmacy.refill.guest.EXTRA_SUBMITTED_REFILL_ID", refillId);
        }
        activity.startActivity(intent);
    }

    public static void startWithRefill(final Activity activity, final String refillId) {
        launch(activity, null, refillId);
    }

    /**
     * Mode values stored in the mode field; they are compared only against each other, never
     * persisted.
     */
    private static final int SIGN_IN = 0;
    private static final int SIGN_UP = 1;
    private static final int RESET_PASSWORD = 2;

    /**
     * Hides the password field and the forgot link so only the email is used. The toggle reads
     * sign in, and because mode is no longer SIGN_IN, the toggle's handler returns to sign-in.
     */
    private void showPasswordReset() {

        actionButton.setText(R.string.reset_password);
        loginModeButton.setText(R.string.sign_in);
        passwordContainer.setVisibility(View.GONE);
        forgotPasswordView.setVisibility(View.GONE);
        mode = RESET_PASSWORD;
        trackPage();
    }

    private void showSignIn() {

        actionButton.setText(R.string.sign_in);
        loginModeButton.setText(R.string.sign_up);
        passwordContainer.setVisibility(View.VISIBLE);
        forgotPasswordView.setVisibility(View.VISIBLE);
        mode = SIGN_IN;
        trackPage();
    }

    /**
     * readIntent passes false during onCreate because onResume calls trackPage right afterwards;
     * tracking here too would log the sign-up page twice.
     */
    private void showSignUp(final boolean track) {
        actionButton.setText(R.string.sign_up);
        loginModeButton.setText(R.string.sign_in);
        passwordContainer.setVisibility(View.VISIBLE);
        forgotPasswordView.setVisibility(View.GONE);
        mode = SIGN_UP;
        if (track) {
            trackPage();
        }
    }

    /**
     * The signIn flag only picks the fallback text shown when the server sent no message.
     */
    private void showError(final boolean signIn, final ResponseError error) {

        // Use the error message from the server if it's available.
        String errorText = error.getMessage();
        if (TextUtils.isEmpty(errorText)) {
            errorMessage.setText((signIn) ? R.string.sign_in_failed : R.string.sign_up_failed);
        } else {
            errorMessage.setText(errorText);
        }
        errorMessage.setVisibility(View.VISIBLE);
    }

    /**
     * A password passes only if it has at least 8 chars, at least one letter, at least one digit
     * and at least one of the eight listed symbols. Other chars such as spaces or '-' are allowed
     * but count toward nothing. For example, "abc12345" fails because it has no symbol, while
     * "abc1234!" passes.
     */
    private boolean isValidPassword(final String text) {

        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // length counts UTF-16 chars, so a surrogate pair counts as two.
        if (text.length() < 8) {
            return false;
        }

        // Split into chararray to use Character.IsDigit
        boolean hasLetter = false;
        boolean hasNumber = false;
        boolean hasSpecial = false;
        char[] chars = text.toCharArray();

        for (final Character c : chars) {

            // isAlphabetic and isDigit accept any Unicode letter or digit, not only ASCII, and
            // each char sets at most one flag because of the else-if chain.
            if (Character.isAlphabetic(c)) {
                hasLetter = true;
            } else if (Character.isDigit(c)) {
                hasNumber = true;
            } else if( (c == '@') || (c == '$') || (c == '!') || (c == '%') ||
                       (c == '*') || (c == '#') || (c == '?') || (c == '&') ) {
                hasSpecial = true;
            }
        }

        return (hasLetter && hasNumber && hasSpecial);
    }

    /**
     * A non-empty refill ID opens the form in sign-up mode, so the sign-up request can carry that
     * ID; otherwise the mode stays SIGN_IN.
     */
    private void readIntent() {

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        submittedRefillId = intent.getStringExtra("rxpharmacy.refill.guest.EXTRA_SUBMITTED_REFILL_ID");
        if (!TextUtils.isEmpty(submittedRefillId)) {
            showSignUp(false);
        }
    }

    /**
     * Only the email is required here. On success it shows a snackbar and switches back to
     * sign-in; on failure it stays in reset mode with a fixed error text. Both outcomes log the
     * same analytics event.
     */
    private void resetPassword() {

        if (session == null) {
            return; // Session data hasn't loaded from database, yet
        }
        String pharmacyId = session.getPharmacyId();
        String email = emailField.getText().toString();
        // Check email address.
        if (TextUtils.isEmpty(email)) {
            errorMessage.setText(R.string.email_empty);
            errorMessage.setVisibility(View.VISIBLE);
            return;
        }
        errorMessage.setVisibility(View.GONE);

        // From here until a callback runs, submit ignores further clicks.
        loadingSpinner.setVisibility(View.VISIBLE);

        EmailPasswordResetRequest request = new EmailPasswordResetRequest(getApplicationContext(), pharmacyId,
                email, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onErrorResponse(final VolleyError e) {
                AnalyticsTracker.getInstance().trackAction(
                        NetworkEvent.EMAIL_REGISTRATION_FORGOT_PASSWORD);
                loadingSpinner.setVisibility(View.GONE);
                errorMessage.setText(R.string.reset_password_failure);
                errorMessage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResponse(final Void data) {
                AnalyticsTracker.getInstance().trackActionAsync(
                        NetworkEvent.EMAIL_REGISTRATION_FORGOT_PASSWORD);
                loadingSpinner.setVisibility(View.GONE);
                SnackbarUtils.showLong(RegistrationActivity.this, scrollView,
                        R.string.reset_password_success);
                // Restores the password field and forgot link and logs the sign-in page view.
                showSignIn();
            }
        });
        RequestManager.getInstance().addRequest(getApplicationContext(), request);
    }

    /**
     * Sends the email and password with the pharmacy ID. Within this file, success only logs the
     * event and hides the spinner; failure shows the server message or the sign-in fallback.
     */
    private void signIn() {

        if (session == null) {
            return; // Session data hasn't loaded from database, yet
        }
        String pharmacyId = session.getPharmacyId();
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        // Hide password rules
        passwordRules.setVisibility(View.GONE);

        // Check email and password
        if ((TextUtils.isEmpty(email)) || (TextUtils.isEmpty(password))) {
            errorMessage.setText(R.string.account_info_empty);
            errorMessage.setVisibility(View.VISIBLE);
            return;
        }
        errorMessage.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);

        SessionRequest request = new SessionRequest(this, pharmacyId, email, password,
                new ResponseListenerAdapter<Void>("SignInRequest", new ResponseErrorListener<Void>() {
            @Override
            public void onResponse(final Void data) {
                AnalyticsTracker.getInstance().trackActionAsync(
                        NetworkEvent.EMAIL_REGISTRATION_SIGN_IN);
                // INVISIBLE rather than GONE keeps the spinner's layout space; either value
                // re-enables submit.
                loadingSpinner.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onErrorResponse(final ResponseError error) {
                AnalyticsTracker.getInstance().trackAction(NetworkEvent.EMAIL_REGISTRATION_SIGN_IN);
                loadingSpinner.setVisibility(View.GONE);
                showError(true, error);
            }
        }));
        RequestManager.getInstance().addRequest(getApplicationContext(), request);
    }

    /**
     * Checks the fields in order: first that both are filled, then the password rules. Only after
     * both pass does it show the spinner and send the request with the refill ID.
     */
    private void signUp() {

        if (session == null) {
            return; // Session data hasn't loaded from database, yet
        }
        String pharmacyId = session.getPharmacyId();
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        // Check email and password
        if ((TextUtils.isEmpty(email)) || (TextUtils.isEmpty(password))) {
            errorMessage.setText(R.string.account_info_empty);
            // Hides the rules so only the empty-field message shows.
            passwordRules.setVisibility(View.GONE);
            errorMessage.setVisibility(View.VISIBLE);
            return;
        }
        boolean validPassword = isValidPassword(password);
        // The rules view is the only feedback for a weak password. The generic error is hidden in
        // either case, so a stale server error doesn't stay next to it.
        passwordRules.setVisibility((validPassword ? View.GONE : View.VISIBLE));
        errorMessage.setVisibility(View.GONE);
        if (!validPassword) {
            return;
        }
        loadingSpinner.setVisibility(View.VISIBLE);

        ParentLinkedRequest request = new ParentLinkedRequest(this, pharmacyId, email,
                password, submittedRefillId, new ResponseListenerAdapter<Void>("SignUpRequest",
                new ResponseErrorListener<Void>() {
            @Override
            public void onResponse(final Void data) {
                AnalyticsTracker.getInstance().trackActionAsync(
                        NetworkEvent.EMAIL_REGISTRATION_SIGN_UP);
                loadingSpinner.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onErrorResponse(final ResponseError error) {
                AnalyticsTracker.getInstance().trackAction(NetworkEvent.EMAIL_REGISTRATION_SIGN_UP);
                loadingSpinner.setVisibility(View.GONE);
                showError(false, error);
            }
        }));
        RequestManager.getInstance().addRequest(getApplicationContext(), request);
    }

    /**
     * Maps the current mode to its page name; the null check covers a mode outside the three
     * constants.
     */
    private void trackPage() {

        PageName pageName = null;
        switch (mode) {
            case SIGN_IN: pageName = PageName.PAGE_EMAIL_REGISTRATION_SIGN_IN; break;
            case SIGN_UP: pageName = PageName.PAGE_EMAIL_REGISTRATION_SIGN_UP; break;
            case RESET_PASSWORD: pageName = PageName.PAGE_EMAIL_REGISTRATION_PASSWORD_RESET; break;
        }
        if (pageName != null) {
            AnalyticsTracker.getInstance().trackPageView(pageName);
        }
    }

    /**
     * Applies the theme's button color, if one is set.
     */
    private void applyButtonColor() {

        Integer buttonColor = ThemeManager.getInstance().getButtonColor();
        if (buttonColor == null) {
            return;
        }
        actionButton.setBackgroundColor(buttonColor);
    }

    /**
     * Does nothing for a null account. Success queues a background conversation sync; failure does
     * not. With finishAfter set, the activity finishes either way once the request completes.
     */
    private void syncAccount(final Account account, final boolean finishAfter) {
        if (account == null) {
            return;
        }
        loadingSpinner.setVisibility(View.VISIBLE);
        ProfileRefreshRequest request = new ProfileRefreshRequest(this, account,
                new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                loadingSpinner.setVisibility(View.GONE);
                if (finishAfter) {
                    finish();
                }
            }
            @Override
            public void onResponse(final Void data) {
                loadingSpinner.setVisibility(View.INVISIBLE);
                GetConversationsIntentService.enqueueConversationSync(appContext);
                if (finishAfter) {
                    finish();
                }
            }
        });
        // Uses the application context captured in onCreate, so this request doesn't hold the
        // activity as its context.
        RequestManager.getInstance().addRequest(appContext, request);
    }

    /**
     * The order matters: appContext and the views must be set before applyButtonColor, readIntent
     * and the listeners, which all use them. The loader starts last, so its callback finds the
     * views and mode ready.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        setContentView(R.layout.activity_registration);
        // Debug builds lift the orientation lock so the screen can rotate.
        if (BuildInfo.isDebugBuild(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // Change to a theme-based color if one has been set.
        Integer statusBarColor = ThemeManager.getInstance().getStatusBarColor();
        if (statusBarColor != null) {
            getWindow().setStatusBarColor(statusBarColor);
        }

        // Find views
        scrollView = findViewById(R.id.scroll_view);
        logo = findViewById(R.id.logo);
        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);
        passwordContainer = findViewById(R.id.password_container);
        actionButton = findViewById(R.id.action_button);
        loginModeButton = findViewById(R.id.login_mode_button);
        forgotPasswordView = findViewById(R.id.forgot_password);
        passwordRules = findViewById(R.id.password_rules);
        errorMessage = findViewById(R.id.error_message);
        loadingSpinner = findViewById(R.id.loading_spinner);
        logoLoader = new LogoLoader(getApplicationContext(), logo);
        applyButtonColor();

        // Read the intent for a refill ID string
        readIntent();

        // Not yet redirected to the account info screen
        autoNavigated = false;

        //  Setup "Sign In" and forgot password handlers
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                submit();
            }
        });
        // Toggles between sign-in and sign-up. From reset mode it also leads to sign-in, because
        // any mode other than SIGN_IN goes there.
        loginModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                errorMessage.setVisibility(View.GONE);
                passwordRules.setVisibility(View.GONE);
                if (mode != SIGN_IN) {
                    showSignIn();
                } else {
                    showSignUp(true);
                }
            }
        });
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                errorMessage.setVisibility(View.GONE);
                passwordRules.setVisibility(View.GONE);
                showPasswordReset();
            }
        });

        // Handle keyboard events
        KeyboardUtils.setOnEnterListener(passwordField,
                new KeyboardUtils.AutoCompleteCallback() {
                    @Override
                    public void onEnter() {
                        submit();
                    }
                }
        );

        // Read current record from database
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<SessionData>() {
            @Override
            public Loader<SessionData> onCreateLoader(final int id, final Bundle args) {
                return new RxDataLoader(getApplicationContext());
            }
            @Override
            public void onLoadFinished(final Loader<SessionData> loader,
                                       final SessionData sessionData) {
                // Without a pharmacy, no request can be built, so the screen closes.
                session = sessionData.getPharmacy();
                if (session == null) {
                    finish();
                    return;
                }
                applyButtonColor(); // For a new pharmacy, may load a new button color
                Account account = sessionData.getAccount();

                // Register the account with analytics.
                AnalyticsTracker.getInstance().updateSettings(account);

                // With an account present (and not yet redirected), either refresh it and
                // finish(), or move on to the account info screen.
                if (autoNavigated || (account == null)) {
                    logoLoader.bindLogo(session);
                    applyButtonColor(); // For a new pharmacy, may load a new button color
                    // Tag notifications with this account, or clear the tag
                    NotificationHelper.setOrRemoveTag("AccountId",
                            (account == null) ? null : account.getAccountId());
                } else if (account.isVerified()) {
                    // A verified account is refreshed, then this activity finishes.
                    syncAccount(account, true);
                } else {
                    // Set before starting the next screen so a redelivery arriving before finish
                    // takes effect goes to the first branch.
                    autoNavigated = true;
                    AccountInfoActivity.start(RegistrationActivity.this, true);
                    finish();
                }
            }
            @Override
            public void onLoaderReset(final Loader<SessionData> loader) {
                // Do nothing
            }
        });
    }

    @Override
    protected void onResume() {
        // Logs a page view for whichever mode is showing each time the screen returns to the
        // foreground, including the first start.
        super.onResume();
        trackPage();
    }
}
