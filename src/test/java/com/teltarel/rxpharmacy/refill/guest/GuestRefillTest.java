/*
 * Robolectric tests that drive the guest refill flow through its real screens, from the signed-out
 * Refills tab to the request the test server receives and the confirmation screen it leads to.
 * Each test starts from TestSupport.freshApp and opens the flow with openGuestRefill. Pages are
 * filled by finding each page's fragment by its tag and typing into its views. After each tap of
 * the bottom button, next idles briefly and asserts which pager page is current, so a refused page
 * shows up as the pager staying put, while shows waits for the refusal's snackbar text. hasText
 * and shows are public static and reused by ReminderTest.
 */
package com.teltarel.rxpharmacy.refill.guest;

import static com.teltarel.rxpharmacy.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.db.asynctask.SignOutHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GuestRefillTest {

    @org.junit.Before
    public void freshApp() throws Exception {
        com.teltarel.rxpharmacy.TestSupport.freshApp();
    }
    /**
     * Fragment tags that page looks up the pager's pages by; a tag that matches no fragment makes
     * page throw a NullPointerException on getView.
     */
    private static final String PROFILE = "rxpharmacy.refill.guest.PROFILE_FRAG_TAG";
    private static final String MEDICATION = "rxpharmacy.refill.guest.MEDICATION_FRAG_TAG";

    /** From the start with no one signed in: Refills tab, "refill as guest", the four pages, submit, confirmation. */
    @Test
    public void guestRefillWithTwoRxNumbersAndPickupReachesTheServer() throws Exception {
        GuestRefillActivity activity = openGuestRefill();
        // System.nanoTime makes the last name unique, so this test's request can be picked out of
        // all those the shared server has recorded, and the review page can be checked for it.
        String lastName = "Guest" + System.nanoTime();
        fillProfile(activity, lastName);
        // Reaching page 1 means the profile page's checks passed with the values fillProfile
        // entered.
        next(activity, 1);

        text(activity, MEDICATION, R.id.rx_number, "7001001");
        text(activity, MEDICATION, R.id.rx_name, "Lisinopril");
        page(activity, MEDICATION).findViewById(R.id.add_button).performClick();
        // Waiting for the first number to be listed keeps the second from being typed into the
        // field before the add has taken the first.
        idleUntil("first medication listed", () -> hasText(page(activity, MEDICATION), "7001001"));
        // The second Rx number stays typed: leaving the page adds it.
        text(activity, MEDICATION, R.id.rx_number, "7001002");
        next(activity, 2);

        String delivery = "rxpharmacy.refill.guest.DELIVERY_FRAG_TAG";
        // The delivery page has no constant field, so its tag is written out here.
        Spinner options = page(activity, delivery).findViewById(R.id.delivery_spinner);
        // The spinner fills asynchronously, so the search below waits until it holds more than one
        // item.
        idleUntil("pickup offered", () -> options.getCount() > 1);
        // The items are Integer values; the loop selects the one equal to 0, which the assertions
        // below expect to reach the server as deliveryType Pickup. If no item matches, the
        // selection stays as it was.
        for (int i = 0; i < options.getCount(); i++) {
            if (Integer.valueOf(0).equals(options.getItemAtPosition(i))) {
                options.setSelection(i);
            }
        }
        text(activity, delivery, R.id.email, "robin@example.com");
        next(activity, 3);
        // On the last page the bottom button reads Submit instead of moving to another page.
        assertEquals(activity.getString(R.string.submit), ((TextView) activity.findViewById(R.id.next_button)).getText());
        idleUntil("review shows the guest", () -> hasText(page(activity, "rxpharmacy.refill.guest.REVIEW_FRAG_TAG"), lastName));

        // The activity finishes once submitting has opened the confirmation, which is what the
        // wait below watches for.
        activity.findViewById(R.id.next_button).performClick();
        idleUntil("confirmation opened", activity::isFinishing);
        JSONObject body = null;
        // The server keeps every guest refill it received; the loop keeps the last one carrying
        // this test's unique last name.
        for (JSONObject sent : TestSupport.server().guestRefills()) {
            if (lastName.equals(sent.getJSONObject("patient").getString("lastName"))) {
                body = sent;
            }
        }
        assertEquals("Robin", body.getJSONObject("patient").getString("firstName"));
        assertEquals("03/14/1980", body.getJSONObject("patient").getString("dateOfBirth"));
        JSONArray items = body.getJSONArray("refillItems");
        // Two items: 7001001, listed with its name by the add button, and 7001002, which was only
        // typed and was added when the page was left.
        assertEquals(2, items.length());
        assertEquals("7001001", items.getJSONObject(0).getString("rxNumber"));
        assertEquals("Lisinopril", items.getJSONObject(0).getString("rxName"));
        assertEquals("7001002", items.getJSONObject(1).getString("rxNumber"));
        assertEquals("loc1", body.getString("locationIdentifier"));
        assertEquals("Pickup", body.getString("deliveryType"));
        assertEquals("robin@example.com", body.getString("emailAddress"));
        // With pickup chosen, the request carries no address key at all.
        assertFalse(body.has("address"));

        // The confirmation intent must carry the id the server recorded for this refill;
        // Robolectric does not start it, so it is built by hand to check that it lists the
        // numbers.
        Intent confirmation = shadowOf(activity).getNextStartedActivity();
        assertEquals(body.getString("submittedRefillIdentifier"),
                confirmation.getStringExtra("rxpharmacy.refill.guest.EXTRA_SUBMITTED_REFILL_ID"));
        Activity shown = Robolectric.buildActivity(GuestRefillConfirmationActivity.class, confirmation).setup().get();
        idleUntil("confirmed medications listed", () -> hasText(shown.getWindow().getDecorView(), "7001002"));
    }

    /** Each page checks its required fields before the pager may move on. */
    @Test
    public void pageWithARequiredFieldLeftEmptyDoesNotAdvance() {
        GuestRefillActivity activity = openGuestRefill();
        // Every other profile field is filled, so only the last-name check can refuse the page.
        fillProfile(activity, "");
        next(activity, 0);
        shows(activity, R.string.last_name_missing);
        text(activity, PROFILE, R.id.last_name, "Stone");
        // With the last name now set, clearing only the year leads to the date-of-birth message
        // instead.
        text(activity, PROFILE, R.id.year, "");
        next(activity, 0);
        shows(activity, R.string.date_of_birth_missing);
        text(activity, PROFILE, R.id.year, "1980");
        next(activity, 1);

        // Leaving the medication page with nothing added and nothing typed is refused with the
        // no-medications message.
        next(activity, 1);
        shows(activity, R.string.medications_not_found_message);
        // A name typed without an Rx number is refused with the missing-number message rather than
        // being added when the page is left.
        text(activity, MEDICATION, R.id.rx_name, "Metformin");
        next(activity, 1);
        shows(activity, R.string.rx_number_missing);
        // Skipping ahead by the tabs is held back as well.
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3, false);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    /**
     * Reaches the guest flow the way a user does: sign out, choose the Riverside pharmacy, start
     * MainActivity, wait for the bottom bar, pick Refills and tap the guest button. Robolectric
     * only records the intent the tap starts, so the activity is built from it by hand. It returns
     * once the profile page's location spinner has items, because the profile checks need a
     * location.
     */
    private static GuestRefillActivity openGuestRefill() {
        // No one signed in: a user another test signed in (the app database outlives a test) signs out as Settings does.
        new SignOutHelper(TestSupport.context()).signOut();
        idleUntil("signed out", () -> AccountDao.getAccount(TestSupport.db()) == null);
        TestSupport.choosePharmacy("Riverside");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = main.findViewById(R.id.bottomNav);
        idleUntil("tabs shown", () -> nav.getVisibility() == View.VISIBLE);
        nav.setSelectedItemId(R.id.menuRefills);
        // The guest button may not exist until the Refills content is inflated, hence the null
        // check before isShown.
        idleUntil("guest button", () -> main.findViewById(R.id.guest_button) != null && main.findViewById(R.id.guest_button).isShown());
        main.findViewById(R.id.guest_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        GuestRefillActivity activity = Robolectric.buildActivity(GuestRefillActivity.class, intent).setup().get();
        Spinner locations = page(activity, PROFILE).findViewById(R.id.location_spinner);
        idleUntil("locations loaded", () -> locations.getCount() > 0);
        return activity;
    }

    /**
     * Fills every profile field so that a test can blank one and have just that check refuse the
     * page; an empty lastName leaves that field empty from the start.
     */
    private static void fillProfile(GuestRefillActivity activity, String lastName) {
        text(activity, PROFILE, R.id.first_name, "Robin");
        text(activity, PROFILE, R.id.last_name, lastName);
        // Position 3 of the month spinner is March (position 0 is the blank entry).
        ((Spinner) page(activity, PROFILE).findViewById(R.id.month_spinner)).setSelection(3);
        text(activity, PROFILE, R.id.day, "14");
        text(activity, PROFILE, R.id.year, "1980");
    }

    /** Taps the bottom bar's button and checks the page the pager then shows. */
    private static void next(GuestRefillActivity activity, int expectedPage) {
        activity.findViewById(R.id.next_button).performClick();
        // 100 ms lets the click's posted work and the page change run before the pager is read.
        TestSupport.idleFor(100);
        assertEquals(expectedPage, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    /** The message comes up in a snackbar (after the one before it has animated away). */
    public static void shows(Activity activity, int message) {
        String text = activity.getString(message);
        // Polls at most 50 times with 100 ms of main-looper idling each, so about 5 seconds, then
        // fails with the expected text as the assertion message.
        for (int i = 0; i < 50 && !hasText(activity.getWindow().getDecorView(), text); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(text, hasText(activity.getWindow().getDecorView(), text));
    }

    private static View page(GuestRefillActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void text(GuestRefillActivity activity, String page, int id, String value) {
        ((TextView) page(activity, page).findViewById(id)).setText(value);
    }

    /**
     * Depth-first search of the view tree for a TextView whose text contains the string. Unlike
     * RegistrationTest.shows it matches substrings and ignores visibility, so hidden views count
     * too.
     */
    public static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
