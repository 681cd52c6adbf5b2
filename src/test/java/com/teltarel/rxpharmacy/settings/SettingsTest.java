/*
 * Robolectric tests of the settings screens and of the screen a tapped push notification opens.
 * Each test drives real activities through helpers shared with RegistrationTest, then checks the
 * app's database, the RefillManager singleton or the local pharmacy server. The private tap helper
 * delivers one push and checks the single notification the app posts. It then starts MainActivity
 * with that notification's content intent and polls for the next activity it starts; the
 * notification and survey tests both build on it. startProcess repeats the installation-state
 * loading of a process start, so the legacy import can run twice in one JVM.
 */
package com.teltarel.rxpharmacy.settings;

import static com.teltarel.rxpharmacy.TestSupport.context;
import static com.teltarel.rxpharmacy.TestSupport.db;
import static com.teltarel.rxpharmacy.TestSupport.idleFor;
import static com.teltarel.rxpharmacy.TestSupport.idleUntil;
import static com.teltarel.rxpharmacy.registration.RegistrationTest.accept;
import static com.teltarel.rxpharmacy.registration.RegistrationTest.nextStarted;
import static com.teltarel.rxpharmacy.registration.RegistrationTest.open;
import static com.teltarel.rxpharmacy.registration.RegistrationTest.openSettings;
import static com.teltarel.rxpharmacy.registration.RegistrationTest.start;
import static com.teltarel.rxpharmacy.registration.RegistrationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationPayload;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.common.DeviceInstallation;
import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.NewsDao;
import com.teltarel.rxpharmacy.database.PharmacyDao;
import com.teltarel.rxpharmacy.faq.FAQActivity;
import com.teltarel.rxpharmacy.notification.RefillNotification;
import com.teltarel.rxpharmacy.refill.RefillManager;
import com.teltarel.rxpharmacy.registration.PhoneRegistrationActivity;
import com.teltarel.rxpharmacy.registration.RegistrationTest;
import com.teltarel.rxpharmacy.survey.SurveyActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    @After
    public void freshStart() throws Exception {
        RegistrationTest.freshProcess();
    }

    /** Settings shows the HIPAA policy; sign-out clears the account and the refill state, and sign-in is asked again. */
    @Test
    public void signOut() {
        TestSupport.signIn();
        // The refill state is set first so that the asserts after sign-out show it was cleared,
        // not that it was never set.
        RefillManager.getInstance().setSelectedProfileId("prof-1");
        RefillManager.getInstance().setPendingRefill(true);
        MainActivity main = start(MainActivity.class, null);
        SettingsActivity settings = openSettings(main);
        // idleUntil polls until the condition holds, so the clicks below act on the signed-in
        // layout rather than one still loading.
        idleUntil("signed-in rows", () -> settings.findViewById(R.id.sign_out_row).isShown());
        settings.findViewById(R.id.hippa).performClick();
        // The HIPAA row opens the policy dialog, which is accepted before sign-out is tried.
        accept(RegistrationTest.HIPAA);
        settings.findViewById(R.id.sign_out_row).performClick();
        // The asserts wait for settings to finish, so the account and refill state are read after
        // sign-out has cleared them.
        idleUntil("settings closes", settings::isFinishing);
        assertNull(AccountDao.getAccount(db()));
        assertNull(RefillManager.getInstance().getSelectedProfileId());
        assertEquals(false, RefillManager.getInstance().hasPendingRefill());
        // The next activity MainActivity started must be the phone registration screen, meaning
        // sign-in is asked for again.
        assertTrue(RegistrationTest.nextStarted(main, "sign-in").getComponent().getClassName().endsWith("PhoneRegistrationActivity"));
    }

    /** Contact shows the phone of the first profile's location, not the app's; About, Credits and the FAQ open and answer. */
    @Test
    public void contactAboutCreditsFaq() {
        PhoneRegistrationActivity login = RegistrationTest.phoneScreen("Oak Avenue");
        // Two submits: the phone number, expecting the password prompt next, then the password,
        // with 0 for no further prompt.
        RegistrationTest.submit(login, "5551230001", R.string.enter_password_prompt);
        RegistrationTest.submit(login, TestSupport.PASSWORD, 0);
        idleUntil("signed in by phone", () -> AccountDao.getAccount(db()) != null);
        SettingsActivity settings = openSettings(null);
        ContactPharmacyActivity contact = open(ContactPharmacyActivity.class, settings, R.id.contact_pharmacy_row);
        // The number loads asynchronously, so the test polls until it shows; it and the location
        // name come from the first profile's location.
        idleUntil("phone", () -> text(contact, R.id.phone_number).equals("(217) 555-0100"));
        assertTrue(text(contact, R.id.message).contains("Riverside Pharmacy - Main Street"));
        AboutActivity about = open(AboutActivity.class, settings, R.id.about_row);
        // Compared exactly, so this changes whenever the app's version name does.
        assertEquals("Version 4.0.1", text(about, R.id.version_name));
        // Credits is only opened; its content is not checked.
        open(CreditsActivity.class, about, R.id.credits_button);
        FAQActivity faq = open(FAQActivity.class, settings, R.id.tech_support_row);
        faq.findViewById(R.id.faq_reset_password_question).performClick();
        // The answer is shown only after its question is clicked.
        assertEquals(View.VISIBLE, faq.findViewById(R.id.faq_reset_password_answer).getVisibility());
    }

    /** A push of each navigation kind, tapped, opens its screen through MainActivity; others and a bad nav_to open nothing. */
    @Test
    public void notificationsOpenTheirScreens() throws Exception {
        TestSupport.signIn();
        // Each entry is "nav_to activity value : package.Class prefix"; for example news:news.News
        // expects com.teltarel.rxpharmacy.news.NewsActivity.
        for (String kind : new String[] {"reminder:reminder.Reminder", "news:news.News", "profiles:profile.Profile",
                "medications:medication.Medication", "order_history:orderhistory.OrderHistory", "faq:faq.FAQ", "settings:settings.Settings"}) {
            // With true, tap waits up to 15 s and fails the test if nothing opens.
            Intent opened = tap(new JSONObject().put("activity", kind.split(":")[0]), true);
            assertEquals("com.teltarel.rxpharmacy." + kind.split(":")[1] + "Activity", opened.getComponent().getClassName());
        }
        // org.json accepts the unquoted keys and values in these literals.
        Intent refill = tap(new JSONObject("{activity:refill,data:{patient_profile_id:prof-2}}"), true);
        assertTrue(refill.getComponent().getClassName().endsWith("RefillActivity"));
        // The profile id from the push's data must survive into the refill screen's intent.
        assertEquals("prof-2", RefillNotification.fromIntent2(refill).getPatientProfileId());
        // A later push of the same kind keeps the earlier notification's data, and a tap while the app runs still opens it.
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        // This is the refill notification from the previous tap; tap cancels notifications only
        // before it delivers, so this one is still posted.
        Notification earlier = shadowOf(manager).getAllNotifications().get(0);
        idleFor(50);
        OSNotificationPayload later = new OSNotificationPayload();
        later.title = "Later";
        later.additionalData = new JSONObject("{nav_to:{activity:refill,data:{patient_profile_id:prof-1}}}");
        assertTrue(NotificationExtenderService.deliver(context(), later));
        // Both stay posted: the later push is added rather than replacing the earlier one, so the
        // earlier one can still be tapped.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        // A MainActivity that is already set up and showing its bottom navigation models the app
        // running when the tap arrives, so the tap goes through newIntent instead of a new start.
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil("main screen", () -> running.get().findViewById(R.id.bottomNav).isShown());
        running.newIntent(shadowOf(earlier.contentIntent).getSavedIntent());
        // Expects prof-2 from the earlier push, not prof-1 from the later one.
        assertEquals("prof-2", RefillNotification.fromIntent2(nextStarted(running.get(), "refill")).getPatientProfileId());
        // Destroyed here so this activity does not stay alive through the taps that follow.
        running.destroy();
        Intent inbox = tap(new JSONObject("{activity:inbox,data:{patient_profile_id:prof-1,location_id:loc1,"
                + "inbox_conversation_id:conv-1,subject:s,web_url:'http://x'}}"), true);
        assertTrue(inbox.getComponent().getClassName().endsWith("InboxProfileListActivity"));
        // The coupons page URL ends with the pharmacy id; the opened intent carries it as its
        // data.
        assertTrue(tap(new JSONObject("{activity:coupons}"), true).getDataString().endsWith("/coupons/ph1001"));
        // With false, tap waits only 1.5 s and returns null when nothing opens. inbox_message, an
        // unknown activity and a nav_to with no activity must each open nothing.
        assertNull(tap(new JSONObject("{activity:inbox_message}"), false));
        assertNull(tap(new JSONObject("{activity:no_such_screen}"), false));
        assertNull(tap(new JSONObject("{data:{}}"), false));
    }

    /** A survey notification opens the survey; its page loads with the user token and its form's answers reach the pharmacy. */
    @Test
    public void surveyAnswersArePosted() throws Exception {
        TestSupport.signIn();
        // tap returns the intent MainActivity started for the survey push, and that intent starts
        // SurveyActivity directly.
        SurveyActivity survey = start(SurveyActivity.class, tap(new JSONObject(
                "{activity:survey,data:{content_id:survey-1,content_title:T,content_summary:S,account_message:M}}"), true));
        idleUntil("start button", () -> survey.findViewById(R.id.start_survey_button).isShown());
        survey.findViewById(R.id.start_survey_button).performClick();
        WebView web = survey.findViewById(R.id.webview);
        // Robolectric's WebView shadow records the last URL and extra headers the activity loaded.
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("/v1/content/survey-1?patientProfileIdentifier=prof-"));
        // The web view's part: load the page with the app's headers, fill in its form and send it.
        OkHttpClient http = new OkHttpClient();
        // The headers passed to loadUrl are sent along; the server answers 401 to this page
        // without the app and user tokens.
        String page = http.newCall(new Request.Builder().url(url).headers(Headers.of(shadowOf(web).getLastAdditionalHttpHeaders()))
                .build()).execute().body().string();
        // The form's action on the server's page is a relative /v1/content/ URL whose & is escaped
        // as &amp;.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        assertTrue(page, action.find());
        FormBody.Builder form = new FormBody.Builder();
        for (Matcher input = Pattern.compile("<input name=\"([^\"]+)\"").matcher(page); input.find(); ) {
            // Every input gets "yes " plus the URL's hash, a value tied to this run's URL, so the
            // assert cannot match an older answer.
            form.add(input.group(1), "yes " + url.hashCode());
        }
        // Unescaping &amp; before resolving makes both query parameters, profile and location,
        // reach the server.
        HttpUrl target = HttpUrl.get(url).resolve(action.group(1).replace("&amp;", "&"));
        // The post has no Authorization header; the server accepts survey answers without one.
        http.newCall(new Request.Builder().url(target).post(form.build()).build()).execute().close();
        // The last answer is read because the server is shared and may hold answers from earlier
        // tests; q2 is the second question's input name.
        List<JSONObject> answers = TestSupport.server().surveyAnswers();
        assertEquals("survey-1", answers.get(answers.size() - 1).getString("contentId"));
        assertEquals("yes " + url.hashCode(), answers.get(answers.size() - 1).getJSONObject("answers").getString("q2"));
    }

    /** The first start after the old app imports its pharmacy, user and reminders; a later start imports nothing again. */
    @Test
    public void legacyDataImportedOnce() throws Exception {
        new File(context().getCacheDir(), "ph").mkdirs();
        // The old app's files: the pharmacy in the cache directory, the user and preferred
        // location in the "preferences" shared preferences, and reminders in the files directory.
        write(new File(context().getCacheDir(), "ph/pharmacy.json"), "{'identifier':'ph1001'}");
        context().getSharedPreferences("preferences", 0).edit().putString("preferred_locations", "loc2").putString(
                "registered_user", "{\"UserToken\":\"old-token\",\"accountDetails\":{\"accountIdentifier\":\"acct-old\"}}").commit();
        // Two reminders: Lisinopril with two doses and refill enabled, and Vitamin D with one dose
        // and no Refill block, which the asserts expect to mean refill disabled.
        write(new File(context().getFilesDir(), "reminders.json"), "{'reminders':[{'Title':'Lisinopril','Schedule':"
                + "[{'Hour':8,'Minute':0},{'Hour':20,'Minute':30}],'Refill':{'IsEnabled':true,'Hour':9,'Minute':0,'Year':2030,"
                + "'Month':3,'Day':15,'DaysBefore':2,'DosesPerRefill':30}},{'Title':'Vitamin D','Schedule':[{'Hour':7,'Minute':15}]}]}");
        // true deletes the Installation file, which makes this the first start after the update.
        startProcess(true);
        idleUntil("reminders imported", () -> NewsDao.getReminders(db()).size() == 2);
        assertEquals("Lisinopril", NewsDao.getReminders(db()).get(0).getDoseMessage());
        assertEquals(2, NewsDao.getReminders(db()).get(0).getDoses().size());
        assertTrue(NewsDao.getReminders(db()).get(0).isRefillEnabled() && !NewsDao.getReminders(db()).get(1).isRefillEnabled());
        assertEquals("loc2", PharmacyDao.getPharmacy(db()).getDefaultLocationId());
        assertEquals("old-token", AccountDao.getAccount(db()).getUserToken());
        // The second start keeps the Installation file; after a second of idling there are still 2
        // reminders, so nothing was imported again.
        startProcess(false);
        idleFor(1000);
        assertEquals(2, NewsDao.getReminders(db()).size());
    }

    private static void write(File file, String json) throws Exception {
        // Lets the JSON literals use single quotes: every ' becomes ", so a value here cannot
        // contain an apostrophe. getBytes uses the platform charset.
        Files.write(file.toPath(), json.replace('\'', '"').getBytes());
    }

    /** What PocketRxApplication does at a process start; the first one after the update finds no installation file. */
    private static void startProcess(boolean firstAfterUpdate) throws Exception {
        // Clears DeviceInstallation's private static instance by reflection so that getInstance
        // builds a new one, as a new process would. Renaming that field makes this throw
        // NoSuchFieldException.
        Field instance = DeviceInstallation.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        if (firstAfterUpdate) {
            new File(context().getFilesDir(), "Installation").delete();
        }
        DeviceInstallation.getInstance().loadInstallationState(context());
    }

    /** Delivers a push with this nav_to through the stand-in, taps the notification the app posts; what MainActivity opens. */
    private static Intent tap(JSONObject navTo, boolean opens) throws Exception {
        OSNotificationPayload push = new OSNotificationPayload();
        // The title embeds the nav_to JSON, so each push's title is distinct and can be compared
        // with the posted notification.
        push.title = "Title " + navTo;
        push.body = "Text";
        push.additionalData = new JSONObject().put("nav_to", navTo);
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        // Clears earlier notifications so exactly one is posted by this delivery and get(0) is
        // that one.
        manager.cancelAll();
        // deliver returns the app's extender service's answer, true when the app showed the push
        // itself.
        assertTrue(NotificationExtenderService.deliver(context(), push));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification shown = posted.get(0);
        assertEquals("rxpharmacy.notification.MISCELLANEOUS_CHANNEL_ID", shown.getChannelId());
        assertEquals(push.title, shadowOf(shown).getContentTitle());
        assertEquals(push.body, shadowOf(shown).getContentText());
        // Starts MainActivity with the notification's content intent, as tapping the notification
        // would.
        MainActivity main = start(MainActivity.class, shadowOf(shown.contentIntent).getSavedIntent());
        // 15 s when a screen must open and 1.5 s when none should, so the negative cases end
        // sooner.
        long end = System.currentTimeMillis() + (opens ? 15000 : 1500);
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            idleFor(50);
            // Accepts the terms-of-service dialog once the main screen is shown and the pharmacy
            // has not recorded acceptance, so the dialog does not stay in front of the screen the
            // push should open.
            if (main.findViewById(R.id.bottomNav).isShown() && !PharmacyDao.getPharmacy(db()).isAcceptedTermsOfService()) {
                accept(main.getString(R.string.terms_of_service_dialog_title));
            }
            // getNextStartedActivity consumes the intent and stays null until MainActivity starts
            // something.
            next = shadowOf(main).getNextStartedActivity();
        }
        // Fails only when a screen was required; with opens false, a null return is the expected
        // result.
        assertTrue("nothing opened", next != null || !opens);
        return next;
    }
}
