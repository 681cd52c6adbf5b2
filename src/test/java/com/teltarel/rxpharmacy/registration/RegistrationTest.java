/*
 * Robolectric tests of signing up and signing in through the phone and e-mail screens, checked
 * both in the account the app stores through AccountDao and in what the test PharmacyServer
 * recorded. Activities are built with start, which records each controller in STARTED so that
 * freshProcess can tear them down before and after every test. open, opened and nextStarted follow
 * the intent an activity launches into the next screen, and submit drives the single-input phone
 * screen one step at a time by waiting for the next prompt. call talks to the server directly with
 * OkHttp to set up an existing phone account. The helpers are public static for use elsewhere.
 */
package com.teltarel.rxpharmacy.registration;

import static com.teltarel.rxpharmacy.TestSupport.EMAIL;
import static com.teltarel.rxpharmacy.TestSupport.db;
import static com.teltarel.rxpharmacy.TestSupport.idleFor;
import static com.teltarel.rxpharmacy.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.settings.SettingsActivity;
import com.teltarel.rxpharmacy.settings2.AppSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import pharmacy.PharmacyServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Controllers of every activity start has built, shared by all tests of the class and emptied
     * by freshProcess; activities built any other way are not in it.
     */
    static final List<ActivityController<?>> STARTED = new ArrayList<>();
    /**
     * Dialog title that accept matches exactly to find the privacy consent dialog.
     */
    public static final String HIPAA = "HIPAA Notice of Privacy Practices";
    /**
     * The test pharmacy server the tests read sent codes, e-mail tokens and stored accounts from.
     */
    final PharmacyServer server = TestSupport.server();

    /**
     * Running both before and after each test keeps activities started here from running on into
     * the next test.
     */
    @Before
    @After
    public void freshStart() throws Exception {
        freshProcess();
    }

    /**
     * Besides TestSupport.freshApp: the platform destroys activities with their app (Robolectric does not, and
     * their loaders would go on reloading and sending requests), and AppSettings keeps the last pharmacy's phone sign-up.
     */
    public static void freshProcess() throws Exception {
        // Each controller goes through pause, stop and destroy in lifecycle order.
        for (ActivityController<?> controller : STARTED) {
            controller.pause().stop().destroy();
        }
        STARTED.clear();
        TestSupport.freshApp();
        AppSettings.getInstance().setFeatureEnabled(false);
    }

    /** From the start of a phone sign-up pharmacy: number, code, e-mail, password, HIPAA consent; saved with its token. */
    @Test
    public void phoneSignUp() {
        PhoneRegistrationActivity screen = phoneScreen("Riverside");
        // nextInt(8999999) gives 0 to 8999998, so the suffix is a seven-digit number from 1000000
        // to 9999998, making a number that the shared server is unlikely to know already.
        String phone = "312" + (1000000 + new Random().nextInt(8999999));
        submit(screen, phone, R.string.phone_verification_code_prompt);
        // The server records the last code it sent to each number, so the test reads the code from
        // there.
        submit(screen, server.lastPhoneCode(phone), R.string.add_email_prompt);
        submit(screen, "p" + phone + "@example.com", R.string.create_password_prompt);
        // No further prompt is awaited after the password; success shows as the account stored
        // locally.
        submit(screen, "Abc123", 0);
        idleUntil("account saved", () -> AccountDao.getAccount(db()) != null);
        JSONObject stored = server.account(phone);
        // The locally stored account id must be the one the server assigned to this number.
        assertEquals(stored.optString("accountIdentifier"), AccountDao.getAccount(db()).getAccountId());
        assertEquals("p" + phone + "@example.com", stored.optString("email"));
        // Accepting the HIPAA policy is a request that carries the new user token.
        accept(HIPAA);
        // The server account's promptHipaaConsent flag turns false once the consent request
        // arrives.
        idleUntil("consent kept", () -> !stored.optBoolean("promptHipaaConsent"));
        idleUntil("registration done", screen::isFinishing);
    }

    /** An empty number is refused; a forgotten password is reset with the code sent (a wrong one refused) and signs in. */
    @Test
    public void phonePasswordReset() throws Exception {
        String phone = "217" + (1000000 + new Random().nextInt(8999999));
        // Authorization value as comma-separated key=value pairs: the app token from resources and
        // the pharmacy id, then the sign-up token returned for the phone number, so the next two
        // calls act within that sign-up.
        String auth = "AppToken=" + TestSupport.context().getString(R.string.default_app_token) + ",PharmacyId=ph1001";
        auth += ",LoginSignupToken=" + call("POST", "/v1/user/phone", auth, "phone", phone).getString("LoginSignupToken");
        // Verifying the sent code and setting a password creates an account with the old password
        // before the app is opened.
        call("PATCH", "/v1/user/phone", auth, "verificationCode", server.lastPhoneCode(phone));
        call("POST", "/v1/user", auth, "password", "Old123");

        PhoneRegistrationActivity screen = phoneScreen("Riverside");
        // An empty number is refused in place, so no next prompt is awaited.
        submit(screen, "", 0);
        idleUntil("empty refused", () -> shows(screen.getWindow().getDecorView(), screen.getString(R.string.phone_number_empty)));
        // A number the server knows leads to the password prompt rather than to a verification
        // code.
        submit(screen, phone, R.string.enter_password_prompt);
        screen.findViewById(R.id.forgot_password).performClick();
        idleUntil("reset code", () -> text(screen, R.id.prompt).equals(screen.getString(R.string.phone_verification_code_prompt)));
        String code = server.lastPhoneCode(phone);
        // A code that cannot be the real one: 111111 when the sent code happens to be 999999, and
        // 999999 otherwise.
        submit(screen, code.equals("999999") ? "111111" : "999999", 0);
        idleUntil("wrong code", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.getString(R.string.verify_phone_failure_message)));
        // The refusal comes in a dialog, which is dismissed before the real code is entered.
        ShadowDialog.getLatestDialog().dismiss();
        submit(screen, code, R.string.update_password_prompt);
        submit(screen, "New456", 0);
        idleUntil("signed in", () -> AccountDao.getAccount(db()) != null);
        // The server now holds the new password for the number.
        assertEquals("New456", server.account(phone).optString("password"));
    }

    /** From Settings: empty fields refused, a reset e-mail sent, a wrong password shows the server's message, the right one signs in. */
    @Test
    public void emailSignIn() {
        TestSupport.choosePharmacy("Hillside");
        RegistrationActivity screen = open(RegistrationActivity.class, openSettings(null), R.id.account_info_row);
        TextView error = screen.findViewById(R.id.error_message);
        // With both fields empty the error text is set on the tap itself, so it is read without
        // waiting.
        screen.findViewById(R.id.action_button).performClick();
        assertEquals(screen.getString(R.string.account_info_empty), error.getText().toString());

        // In forgot-password mode the action button sends the reset e-mail; the button reading
        // Sign in again marks that the request finished.
        screen.findViewById(R.id.forgot_password).performClick();
        type(screen, R.id.email, EMAIL);
        screen.findViewById(R.id.action_button).performClick();
        idleUntil("reset e-mail sent", () -> text(screen, R.id.action_button).equals(screen.getString(R.string.sign_in)));

        type(screen, R.id.password, "Wrong999");
        screen.findViewById(R.id.action_button).performClick();
        // This text comes from the server's response, not from the app's string resources.
        idleUntil("error", () -> error.getText().toString().equals("Incorrect sign-in details"));
        assertNull(AccountDao.getAccount(db()));
        type(screen, R.id.password, TestSupport.PASSWORD);
        screen.findViewById(R.id.action_button).performClick();
        idleUntil("signed in", () -> AccountDao.getAccount(db()) != null);
        assertEquals(server.account(EMAIL).optString("accountIdentifier"), AccountDao.getAccount(db()).getAccountId());
        idleUntil("screen closes", screen::isFinishing);
    }

    /** A weak password shows the rules; the new account verifies its e-mail (after a resend) in AccountInfoActivity. */
    @Test
    public void emailSignUpAndVerify() {
        TestSupport.choosePharmacy("Hillside");
        RegistrationActivity screen = open(RegistrationActivity.class, openSettings(null), R.id.account_info_row);
        String email = "new" + System.nanoTime() + "@example.com";
        // Switches the screen from signing in to signing up.
        screen.findViewById(R.id.login_mode_button).performClick();
        type(screen, R.id.email, email);
        type(screen, R.id.password, "abc12345");
        // abc12345 is refused on the tap, before any request, and the password rules are shown;
        // abc1234!, with a symbol added, is accepted.
        screen.findViewById(R.id.action_button).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.password_rules).getVisibility());
        type(screen, R.id.password, "abc1234!");
        // With the accepted password, the action button signs up and opens AccountInfoActivity.
        AccountInfoActivity info = open(AccountInfoActivity.class, screen, R.id.action_button);
        idleUntil("verify shown", () -> info.findViewById(R.id.verify_button_layout).isShown());
        assertEquals(email, text(info, R.id.emailTextInput));

        // Keeping the first token lets the wait tell when the resend produced a new one, and the
        // spinner check waits until its request has finished.
        String first = server.lastEmailToken(email);
        info.findViewById(R.id.resend_button).performClick();
        idleUntil("resent", () -> !first.equals(server.lastEmailToken(email))
                && info.findViewById(R.id.loading_spinner).getVisibility() != View.VISIBLE);
        type(info, R.id.verification_code, server.lastEmailToken(email));
        info.findViewById(R.id.verify_button).performClick();
        // Both the local account and the server account must record the verified e-mail.
        idleUntil("verified", () -> AccountDao.getAccount(db()).isEmailVerified() && server.account(email).optBoolean("emailVerified"));
        accept(HIPAA);
        idleUntil("done", info::isFinishing);
    }

    /** The phone sign-in that MainActivity opens for a pharmacy with phone sign-up (the location searched for). */
    public static PhoneRegistrationActivity phoneScreen(String location) {
        // The pharmacy must be chosen first: MainActivity opens the phone screen at start for it,
        // and opened asserts the launched class is PhoneRegistrationActivity.
        TestSupport.choosePharmacy(location);
        return opened(PhoneRegistrationActivity.class, start(MainActivity.class, null));
    }

    /** Enters the text, taps next and waits for the next step's prompt (0: no wait). */
    public static void submit(PhoneRegistrationActivity screen, String text, int nextPrompt) {
        type(screen, R.id.input, text);
        screen.findViewById(R.id.next_fab).performClick();
        // With nextPrompt 0 the call returns right after the tap, for steps whose outcome the
        // caller checks its own way.
        if (nextPrompt != 0) {
            idleUntil(screen.getString(nextPrompt), () -> text(screen, R.id.prompt).equals(screen.getString(nextPrompt)));
        }
    }

    /**
     * Sends a JSON body holding one key and value to the web service URL from resources,
     * synchronously on the test thread. It fails the test unless the status is 2xx and returns the
     * body parsed as a JSON object; try-with-resources closes the response.
     */
    private static JSONObject call(String method, String path, String auth, String key, String value) throws Exception {
        okhttp3.Request request = new okhttp3.Request.Builder().url(TestSupport.context().getString(R.string.rx_webservice_url) + path)
                .header("Authorization", auth).method(method, okhttp3.RequestBody.create(
                        okhttp3.MediaType.parse("application/json"), new JSONObject().put(key, value).toString())).build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            assertTrue(path, response.isSuccessful());
            return new JSONObject(response.body().string());
        }
    }

    /** The More tab's Settings entry of MainActivity (a new one when null), as a user goes. */
    public static SettingsActivity openSettings(MainActivity main) {
        MainActivity shown = main != null ? main : start(MainActivity.class, null);
        // The idles let the bottom bar and then the feature list load and lay out before they are
        // used.
        idleFor(1000);
        ((BottomNavigationView) shown.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.menuMore);
        idleFor(300);
        RecyclerView features = shown.findViewById(R.id.feature_recycler_view);
        // A RecyclerView only has children for items in view, so the list is scrolled to its end
        // before its children are searched.
        features.scrollToPosition(features.getAdapter().getItemCount() - 1);
        idleFor(100);
        // Clicks each child that shows the settings title; the activity it starts is then taken
        // from MainActivity's started intents.
        for (int i = 0; i < features.getChildCount(); i++) {
            if (shows(features.getChildAt(i), shown.getString(R.string.settings_title))) {
                features.getChildAt(i).performClick();
            }
        }
        return start(SettingsActivity.class, nextStarted(shown, "settings"));
    }

    /** Taps the view and starts the activity it opens, which must be of the type. */
    public static <T extends Activity> T open(Class<T> type, Activity from, int viewId) {
        // The 300 ms idle lets the screen finish pending work before the view is tapped.
        idleFor(300);
        from.findViewById(viewId).performClick();
        return opened(type, from);
    }

    /**
     * Waits for the activity's next started intent, asserts it names the exact class, starts it
     * through start so it is torn down later, and idles 300 ms for it to load.
     */
    public static <T extends Activity> T opened(Class<T> type, Activity from) {
        Intent next = nextStarted(from, type.getSimpleName());
        assertEquals(type.getName(), next.getComponent().getClassName());
        T opened = start(type, next);
        idleFor(300);
        return opened;
    }

    /** Starts the activity as the platform does; it is destroyed when the test ends. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // Recorded before setup, which runs create, start, postCreate, resume and visible, so it
        // is torn down even if setup throws.
        STARTED.add(controller);
        return controller.setup().get();
    }

    public static Intent nextStarted(Activity activity, String what) {
        // A one-element array lets the lambda keep the intent it found. getNextStartedActivity
        // removes the intent it returns, so the first non-null result must be kept.
        Intent[] found = new Intent[1];
        idleUntil(what, () -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return found[0];
    }

    /** Waits for the showing html_dialog with the title and taps its positive button. */
    public static void accept(String title) {
        // Searches every dialog Robolectric has shown, skipping those no longer showing, for one
        // whose title view reads the title exactly. The last match is kept, and it must be an
        // AndroidX AlertDialog for the cast to succeed.
        AlertDialog[] found = new AlertDialog[1];
        idleUntil(title, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView view = dialog.isShowing() ? dialog.findViewById(R.id.title) : null;
                if (view != null && title.contentEquals(view.getText())) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        found[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether a shown TextView under the view reads the text. */
    public static boolean shows(View view, String text) {
        // Depth-first like GuestRefillTest.hasText, but only shown TextViews count and the whole
        // text must match, not a substring.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
