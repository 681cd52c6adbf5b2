/*
 * Runs after a fresh app start and checks what application start-up set up: crash reporting, the
 * Branch session, the device id, the dose reminder notification channel and the push tags. It then
 * checks that the crash reporter, the remote logger and the push-tag helper deliver to the
 * in-process PharmacyServer. Each test triggers work and then polls with idleUntil, because
 * delivery is asynchronous and lands in the server's recorded lists. The tags helper pulls push
 * tags through OneSignal's callback. findEvent picks one tracker event out of the server's list
 * and returns its context payload as JSON text.
 */
package com.teltarel.rxpharmacy.logging;

import static com.teltarel.rxpharmacy.TestSupport.context;
import static com.teltarel.rxpharmacy.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.onesignal.OneSignal;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.common.DeviceInstallation;
import com.teltarel.rxpharmacy.notification.NotificationHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import io.branch.referral.Branch;
import io.sentry.Sentry;
import pharmacy.PharmacyServer;

/** Issue 5: what PocketRxApplication.onCreate sets going, and the services the screens call through it. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

    /**
     * Runs before every test, so each test starts from a reset application and server state; the
     * seed tags and start-up services checked below depend on that.
     */
    @org.junit.Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
    }

    /**
     * onCreate has set up every service; the launcher's Branch session answers with an error (no network here),
     * which the app handles by tracking the open with its Branch context, sent to the stand-in's HTTPS collector.
     */
    @Test
    public void appStartSetsUpServicesAndTracksTheOpen() throws Exception {
        PharmacyServer server = TestSupport.server();
        assertNotNull(Sentry.getStoredClient());
        assertNotNull(Branch.getInstance());
        assertNotNull(DeviceInstallation.getInstance().getDeviceId());
        NotificationManager notifications = context().getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("rxpharmacy.reminder.DOSE_REMINDER_CHANNEL_ID"));
        JSONObject tags = tags();
        // Start-up writes the application id into the AppId tag and the app_name string resource
        // into the AppName tag.
        assertEquals("com.teltarel.a1587993880", tags.optString("AppId"));
        assertEquals(context().getString(com.teltarel.a1587993880.R.string.app_name), tags.optString("AppName"));

        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // Counting events before the launch lets findEvent skip anything start-up already sent, so
        // only the open caused by this launch can match.
        int before = server.trackerEvents().size();
        // A device's network has a type name, which Snowplow's mobile context reads; Robolectric's default has none.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // newInstance takes no type name, so the private field is set by reflection before the
        // network is made active.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        // setup drives create, start, resume and visible, which is where the launcher screen opens
        // its Branch session and the open gets tracked.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Tracker delivery is asynchronous, so the test polls until the event reaches the server
        // instead of waiting a fixed time.
        idleUntil("app-open event at the collector", () -> findEvent(server.trackerEvents(), before, "app-open") != null);
        // findEvent runs again because the lambda above keeps no result; "data" holds the array of
        // context entries attached to the event.
        JSONArray contexts = new JSONObject(findEvent(server.trackerEvents(), before, "app-open")).getJSONArray("data");
        JSONObject branch = null;
        for (int i = 0; i < contexts.length(); i++) {
            // Only the context with this schema is kept; if several match, the last one wins, and
            // if none matches, branch stays null and the next line throws.
            if ("iglu:com.teltarel/mobile_branch/jsonschema/1-0-0".equals(contexts.getJSONObject(i).getString("schema"))) {
                branch = contexts.getJSONObject(i).getJSONObject("data");
            }
        }
        // branchOpen false is how the tracked context records that the session answered with an
        // error rather than an opened link.
        assertFalse(branch.getBoolean("branchOpen"));
    }

    /** CrashReporter sends through the real Sentry client to the stand-in's store path, with the extras init attached. */
    @Test
    public void crashReportReachesStandIn() throws Exception {
        PharmacyServer server = TestSupport.server();
        // The random UUID makes the message unique, so a report left from another run cannot
        // satisfy the search.
        String message = "crash " + UUID.randomUUID();
        CrashReporter.getInstance().report(new IllegalStateException(message));

        AtomicReference<JSONObject> report = new AtomicReference<>();
        // Each poll scans every stored report and keeps the last one whose JSON text contains the
        // message; polling stops once one is found.
        idleUntil("crash report at the stand-in", () -> {
            for (JSONObject each : server.crashReports()) {
                if (each.toString().contains(message)) {
                    report.set(each);
                }
            }
            return report.get() != null;
        });
        // The report's JSON must contain the simple name ReportedException somewhere, and the
        // extras attached during initialization must carry "dynamic" as the Build Flavor.
        assertTrue(report.get().toString().contains(ReportedException.class.getSimpleName()));
        assertEquals("dynamic", report.get().getJSONObject("extra").getString("Build Flavor"));
    }

    /** RemoteLogger uploads through LogRequest to the stand-in's log. */
    @Test
    public void remoteLogReachesStandIn() {
        PharmacyServer server = TestSupport.server();
        String message = "log " + UUID.randomUUID();
        // The server is expected to store this as the message "Tag: " plus the text, with logLevel
        // "Warn", which is exactly what the match below looks for.
        RemoteLogger.getInstance().logWarning("Tag", message);
        idleUntil("log at the stand-in", () -> server.logs().stream().anyMatch(
                log -> ("Tag: " + message).equals(log.optString("message")) && "Warn".equals(log.optString("logLevel"))));
    }

    /** Stale tags are deleted, the reserved ones stay; an empty value removes a tag. */
    @Test
    public void notificationTagsFollowTheRules() {
        // PharmacyId is a reserved tag and FavoriteColor is not, so registering the handler must
        // delete only FavoriteColor, keep PharmacyId and add VersionName.
        OneSignal.sendTag("PharmacyId", "ph1001");
        OneSignal.sendTag("FavoriteColor", "green");
        NotificationHelper.registerNotificationHandler();
        JSONObject tags = tags();
        assertEquals("ph1001", tags.optString("PharmacyId"));
        assertTrue(tags.has("VersionName"));
        assertFalse(tags.has("FavoriteColor"));

        // A non-empty value writes the tag; the empty string two lines down deletes it instead of
        // storing an empty value.
        NotificationHelper.setOrRemoveTag("AccountId", "acct-1");
        assertEquals("acct-1", tags().optString("AccountId"));
        NotificationHelper.setOrRemoveTag("AccountId", "");
        assertFalse(tags().has("AccountId"));
    }

    /**
     * OneSignal.getTags answers through a callback; the AtomicReference carries the result out of
     * the lambda, and idleUntil waits until the callback has run.
     */
    private static JSONObject tags() {
        AtomicReference<JSONObject> tags = new AtomicReference<>();
        OneSignal.getTags(tags::set);
        idleUntil("tags", () -> tags.get() != null);
        return tags.get();
    }

    /** The decoded contexts of the first structured event with this action received after the first {@code from}, or null. */
    private static String findEvent(List<JSONObject> events, int from, String action) {
        // Only events at index from and later are checked; for example, with 3 events before the
        // launch and 5 now, indexes 3 and 4 are scanned.
        for (JSONObject event : events.subList(from, events.size())) {
            if (action.equals(event.optString("se_ac"))) {
                // cx holds the contexts Base64-encoded; when it is empty, the plain co field is
                // returned unchanged.
                String cx = event.optString("cx");
                // Mapping '+' to '-' and '/' to '_' lets the URL-safe decoder accept either Base64
                // alphabet before the bytes are read as UTF-8.
                return cx.isEmpty() ? event.optString("co")
                        : new String(Base64.getUrlDecoder().decode(cx.replace('+', '-').replace('/', '_')), StandardCharsets.UTF_8);
            }
        }
        // No event with the action after from gives null, which the idleUntil condition treats as
        // not yet arrived.
        return null;
    }
}
