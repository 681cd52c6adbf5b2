package com.teltarel.rxpharmacy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.PharmacyDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.asynctask.SaveAccountTask;
import com.teltarel.rxpharmacy.model.PharmacySearchResult;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.LocationsRequest;
import com.teltarel.rxpharmacy.network.RequestManager;
import com.teltarel.rxpharmacy.network.ResponseErrorListener;
import com.teltarel.rxpharmacy.network.ResponseError;
import com.teltarel.rxpharmacy.network.ResponseListenerAdapter;
import com.teltarel.rxpharmacy.network.SessionRequest;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import pharmacy.PharmacyServer;

/** Shared steps of the tests: the stand-in server, waiting for the app's background work, a chosen pharmacy, a signed-in user. */
public final class TestSupport {
    /** The seed account of stubs/pharmacy/seed.json. */
    public static final String EMAIL = "pat@example.com";
    public static final String PASSWORD = "Secret123";

    private TestSupport() {
    }

    /**
     * Each test gets a fresh app, but the app's statics outlive it: the database helper, queued requests and Volley's
     * response cache, the refill cart, the pharmacy's sign-in setting, the job schedulers of JobIntentService, the snackbar queue.
     */
    public static void freshApp() throws Exception {
        // Requests are cancelled first, and the looper runs for 300 ms so their remaining
        // deliveries finish before the cache is cleared.
        RequestManager.getInstance().cancelAll(context());
        idleFor(300);
        RequestManager.getInstance().getRequestQueue(context()).getCache().clear();
        java.lang.reflect.Field helper = RxDatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        // Clearing the static instance keeps the next test from reusing the previous app's
        // database helper.
        helper.set(null, null);
        com.teltarel.rxpharmacy.refill.RefillManager.getInstance().cancelRefills(null);
        // This turns the flag off. CoreTest picks the sign-in screen it expects from this flag.
        com.teltarel.rxpharmacy.settings2.AppSettings.getInstance().setFeatureEnabled(false);
        // JobIntentService keeps the first app's job scheduler per service class
        java.lang.reflect.Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
        // the snackbar queue would keep an earlier screen's snackbar as the one showing
        java.lang.reflect.Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        // Nulling the static drops the snackbar queue of the previous app.
        snackbars.set(null, null);
    }

    public static PharmacyServer server() {
        return PharmacyServer.start();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (Volley's and the loaders' deliveries) until the condition holds; fails after 15 s. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        // The 15 s limit is wall-clock time. A condition that already holds returns after one idle
        // pass, without sleeping.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // idle only runs the main looper; the sleep gives the background threads time to post
            // their results.
            sleep(20);
        }
    }

    /** Runs the main looper for a while, for work that has no visible end. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        // One last pass runs work that was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the stand-in's pharmacy the way SearchActivity does: LocationsRequest, then SaveAccountTask. */
    public static PharmacySearchResult choosePharmacy(String name) {
        server();
        AtomicReference<ArrayList<PharmacySearchResult>> found = new AtomicReference<>();
        RequestManager.getInstance().addRequest(context(), new LocationsRequest(context(), name,
                new JsonRequest.ResponseListener<ArrayList<PharmacySearchResult>>() {
                    @Override
                    public void onSuccess(ArrayList<PharmacySearchResult> response) {
                        found.set(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // An error becomes an empty list, so the wait ends and the assertion below
                        // names the pharmacy instead of timing out.
                        found.set(new ArrayList<>());
                    }
                }));
        idleUntil("pharmacy search", () -> found.get() != null);
        assertTrue("no pharmacy named " + name, !found.get().isEmpty());
        // If several pharmacies match the name, the first in the response is used.
        PharmacySearchResult pharmacy = found.get().get(0);
        new SaveAccountTask(context()).execute(pharmacy);
        // SaveAccountTask runs in the background, so the test waits until the pharmacy row is
        // readable.
        idleUntil("pharmacy saved", () -> PharmacyDao.getPharmacy(db()) != null);
        return pharmacy;
    }

    /** Signs the seed account in the way RegistrationActivity does, after choosing its pharmacy. */
    public static void signIn() {
        PharmacySearchResult pharmacy = choosePharmacy("Riverside");
        AtomicReference<Object> done = new AtomicReference<>();
        // SessionRequest is given an Activity, so a bare one is built to host it.
        android.app.Activity host = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        RequestManager.getInstance().addRequest(context(), new SessionRequest(host,
                pharmacy.getPharmacy().getPharmacyId(), EMAIL, PASSWORD,
                new ResponseListenerAdapter<Void>("SignInRequest", new ResponseErrorListener<Void>() {
                    @Override
                    public void onResponse(Void data) {
                        done.set(Boolean.TRUE);
                    }

                    @Override
                    public void onErrorResponse(ResponseError error) {
                        // The error itself is stored so the failed assertion prints it.
                        done.set(error);
                    }
                })));
        idleUntil("sign-in", () -> done.get() != null);
        assertTrue("sign-in failed: " + done.get(), Boolean.TRUE.equals(done.get()));
        // The listener's answer and the stored account row are waited for separately.
        idleUntil("account saved", () -> AccountDao.getAccount(db()) != null);
    }

    public static android.database.sqlite.SQLiteDatabase db() {
        // Once freshApp has cleared the helper, this asks for one bound to the current
        // application.
        return RxDatabaseHelper.getInstance(context()).getReadableDatabase();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
