/*
 * Tests the account and pharmacy DAOs, the theme the app takes from the pharmacy's data, and
 * requests sent through RequestManager, including the path from an expired user token to the
 * sign-in screen. Every test starts from TestSupport.freshApp, then reaches its state the way the
 * app does: a pharmacy search, a sign-in, or a launch of MainActivity. Each test then waits on the
 * main looper with idleUntil until the database or a singleton shows the result. The private send
 * helper turns one OrderHistoryRequest into the VolleyError it produced, so tests can compare the
 * 401 cases.
 */
package com.teltarel.rxpharmacy.database;

import static com.teltarel.rxpharmacy.TestSupport.context;
import static com.teltarel.rxpharmacy.TestSupport.db;
import static com.teltarel.rxpharmacy.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.OrderHistoryRequest;
import com.teltarel.rxpharmacy.network.ParseFailureError;
import com.teltarel.rxpharmacy.network.RequestManager;
import com.teltarel.rxpharmacy.registration.PhoneRegistrationActivity;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.teltarel.rxpharmacy.settings2.AppSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import pharmacy.PharmacyServer;

/** Issue 4: the DAOs, the theme from the pharmacy's data, requests through RequestManager, the login-expired path. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * Runs before each test, because the app's singletons, such as the database helper, the
     * request queue and the refill cart, would otherwise carry one test's state into the next.
     */
    @org.junit.Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
    }

    /** Sign-in stores the account with its active profiles (UserDataParser through AccountDao); AccountDao reads them back. */
    @Test
    public void signInStoresAccountWithItsProfiles() throws Exception {
        // Keeps the server handle so that the expected profiles can be read from the same account
        // data that sign-in is served.
        PharmacyServer server = TestSupport.server();
        TestSupport.signIn();

        Account account = AccountDao.getAccount(db());
        assertEquals(TestSupport.EMAIL, account.getEmail());
        // A profile counts as active when its "active" key is missing (optBoolean defaults to
        // true), so only profiles explicitly marked false are left out of the expected set.
        Set<String> expected = new HashSet<>();
        JSONArray profiles = server.account(TestSupport.EMAIL).getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            if (profiles.getJSONObject(i).optBoolean("active", true)) {
                expected.add(profiles.getJSONObject(i).getString("patientProfileIdentifier"));
            }
        }
        // Comparing sets ignores the order in which AccountDao returns profiles, but a stored
        // inactive profile or a missing active one still fails the test.
        Set<String> stored = new HashSet<>();
        for (Profile profile : AccountDao.getProfiles(db(), account)) {
            stored.add(profile.getProfileId());
        }
        assertEquals(expected, stored);
        assertEquals("Pat", AccountDao.getProfile(db(), "prof-1", false).getFirstName());
    }

    /** Saving an account whose id is stored updates that row; a field left null keeps its stored value. */
    @Test
    public void savingAStoredAccountUpdatesIt() {
        // Asks for the writable database, because saveAccount writes; TestSupport.db gives the
        // readable one.
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context()).getWritableDatabase();
        Account first = new Account("ph-core", "acct-core");
        first.setEmail("first@example.com");
        first.setUserToken("token-core");
        AccountDao.saveAccount(db, first);
        // Same pharmacy and account ids as the first save, but with no user token set, so the test
        // can check whether a null field overwrites the stored value.
        Account second = new Account("ph-core", "acct-core");
        second.setEmail("second@example.com");
        AccountDao.saveAccount(db, second);

        // Exactly one row for acct-core shows the second save updated the row instead of inserting
        // a new one.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "Account", "AccountId = ?", new String[] { "acct-core" }));
        Account stored = AccountDao.getAccount(db);
        assertEquals("second@example.com", stored.getEmail());
        // The token comes from the first save, because the second account left it null.
        assertEquals("token-core", stored.getUserToken());
    }

    /** The running app sends PharmacyInfoRequest for the chosen pharmacy: its tables and the theme take the stand-in's data. */
    @Test
    public void runningAppLoadsPharmacyInfoAndTheme() {
        // ThemeManager is a singleton that freshApp does not reset, so its colours are cleared
        // here; otherwise a colour left by an earlier test could satisfy the theme wait below.
        ThemeManager.getInstance().setPrimaryColor(null);
        ThemeManager.getInstance().setTitleColor(null);
        Pharmacy pharmacy = TestSupport.choosePharmacy("Riverside").getPharmacy();
        // Uses the package's launch intent, so MainActivity starts as it would from the launcher.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();

        idleUntil("promotions stored", () -> PharmacyDao.getActivePromotions(db(), pharmacy).size() == 2);
        // The hours are read without waiting, so they must already be stored once the two
        // promotions are.
        assertEquals(6, PharmacyDao.getHoursForLocation(db(), "loc2").size());
        idleUntil("theme set", () -> Integer.valueOf(Color.rgb(0, 105, 92)).equals(ThemeManager.getInstance().getPrimaryColor()));
        assertEquals(Integer.valueOf(Color.WHITE), ThemeManager.getInstance().getForegroundColor());
        assertEquals("Riverside Pharmacy", PharmacyDao.getPharmacy(db()).getPharmacyName());
    }

    /** A 401 on a request that carried a user token shows the login-expired dialog, whose button signs out and opens sign-in; without a token the 401 passes through. */
    @Test
    public void expiredUserTokenLeadsToSignIn() {
        PharmacyServer server = TestSupport.server();
        TestSupport.signIn();
        Account account = AccountDao.getAccount(db());
        // A plain activity serves as the context for the requests and as the owner of any dialog
        // they show.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Same ids as the signed-in account but with no user token, so the server answers 401
        // while no login-expired handling should start.
        Account noToken = new Account(account.getPharmacyId(), account.getAccountId());
        assertTrue(send(activity, noToken).networkResponse.statusCode == 401);
        assertNull(ShadowDialog.getLatestDialog());

        server.expireUserTokens();
        // Once the tokens are expired, the caller's onError receives a ParseFailureError instead
        // of the raw 401 error.
        assertTrue(send(activity, account) instanceof ParseFailureError);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AtomicReference<Intent> started = new AtomicReference<>();
        // getNextStartedActivity removes the intent it returns, so the first non-null one is kept
        // in started; compareAndSet only stores while the reference is still null, and the lambda
        // is true once a non-null intent has been stored.
        idleUntil("sign-in screen", () -> started.compareAndSet(null, shadowOf(activity).getNextStartedActivity()) && started.get() != null);
        // Which sign-in screen opens depends on the pharmacy's sign-in setting, which freshApp
        // switches off.
        Class<?> signIn = AppSettings.getInstance().isFeatureEnabled() ? PhoneRegistrationActivity.class : RegistrationActivity.class;
        assertEquals(signIn.getName(), started.get().getComponent().getClassName());
        assertNull(AccountDao.getAccount(db()));
    }

    /**
     * Sends one OrderHistoryRequest and idles until either callback fires; a success is recorded
     * as a VolleyError reading "no error", so the wait ends either way and the caller checks what
     * came back.
     */
    private static VolleyError send(Activity activity, Account account) {
        AtomicReference<VolleyError> error = new AtomicReference<>();
        RequestManager.getInstance().addRequest(activity, new OrderHistoryRequest(activity, account,
                new JsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        error.set(new VolleyError("no error"));
                    }

                    @Override
                    public void onError(VolleyError e) {
                        error.set(e);
                    }
                }));
        idleUntil("order history answer", () -> error.get() != null);
        return error.get();
    }
}
