/*
 * Checks the app's start: MainActivity's five bottom tabs and the fragment each one shows, and,
 * with no pharmacy chosen, the search that picks one and how the choice shows on My Pharmacy. Each
 * test resets the app first, and the class runs at the screen size its configuration sets. The
 * public static steps build screens from intents, wait for My Pharmacy, choose a pharmacy through
 * the search, and find views and their list rows by text, so code outside this class can call them
 * too.
 */
package com.teltarel.rxpharmacy.landing;

import static com.teltarel.rxpharmacy.TestSupport.context;
import static com.teltarel.rxpharmacy.TestSupport.db;
import static com.teltarel.rxpharmacy.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.PocketRxApplication;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.database.PharmacyDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.inbox.InboxProfileListFragment;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.refill.RefillFragment;
import com.teltarel.rxpharmacy.reminder.ReminderFragment;
import com.teltarel.rxpharmacy.search.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** The start: MainActivity with its tabs, and choosing a pharmacy through the search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
    }

    @Test
    public void theStartShowsFiveTabsAndEachOpensItsFragment() {
        // Riverside is already chosen, so the launch goes straight to My Pharmacy.
        MainActivity main = startWithPharmacy();
        // PocketRxApplication.onCreate ran: it is the application and made its notification channels.
        assertTrue(context() instanceof PocketRxApplication);
        assertNotNull(context().getSystemService(NotificationManager.class)
                .getNotificationChannel("rxpharmacy.reminder.DOSE_REMINDER_CHANNEL_ID"));

        BottomNavigationView nav = main.findViewById(R.id.bottomNav);
        assertEquals(View.VISIBLE, nav.getVisibility());
        idleUntil("inbox tab", () -> nav.getMenu().findItem(R.id.menuInbox).isVisible());
        ArrayList<String> tabs = new ArrayList<>();
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items go in as null, so a hidden tab or an extra visible one makes the list
            // comparison fail.
            tabs.add(menu.getItem(i).isVisible() ? menu.getItem(i).getTitle().toString() : null);
        }
        assertEquals(Arrays.asList("My Pharmacy", "Refills", "Reminders", "Inbox", "More"), tabs);

        // Parallel arrays: the id at each index must show the fragment class at the same index.
        // Ending on My Pharmacy returns to the tab the start shows.
        int[] ids = {R.id.menuRefills, R.id.menuReminders, R.id.menuInbox, R.id.menuMore, R.id.menuMyPharmacy};
        Class<?>[] fragments = {RefillFragment.class, ReminderFragment.class, InboxProfileListFragment.class,
                MoreFragment.class, LandingFragment.class};
        for (int i = 0; i < ids.length; i++) {
            nav.setSelectedItemId(ids[i]);
            Class<?> type = fragments[i];
            idleUntil(type.getSimpleName(), () -> type.isInstance(shownFragment(main)));
            // The action bar title follows the title of the selected tab.
            assertEquals(menu.findItem(ids[i]).getTitle(), main.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void withoutPharmacyTheStartOpensSearchAndTheChosenOneShowsOnMyPharmacy() {
        TestSupport.server();
        // With no pharmacy chosen, the launch starts the search, which openSearch picks up.
        MainActivity main = launch();
        SearchActivity search = openSearch(main);

        // An empty term sends nothing and shows the no-results text.
        search.findViewById(R.id.search_button).performClick();
        TextView empty = search.findViewById(R.id.empty_state);
        // The empty state shows the no-results string, and the result list is hidden.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(search.getString(R.string.search_no_results), empty.getText().toString());
        assertEquals(View.GONE, search.findViewById(R.id.location_list).getVisibility());

        choose(search, "Riverside", "Riverside Pharmacy - Main Street");
        awaitMyPharmacy(main);
        assertTrue(shownFragment(main) instanceof LandingFragment);
        assertEquals("My Pharmacy", main.getSupportActionBar().getTitle());
        // The chosen pharmacy is stored in the database and read back through PharmacyDao.
        assertEquals("Riverside Pharmacy", PharmacyDao.getPharmacy(db()).getPharmacyName());
        // The pharmacy's primary colour on the toolbar and its logo from the stand-in.
        assertEquals(Color.rgb(0, 105, 92), ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
        // The URL is the rx_webservice_url resource followed by "/files/logo-ph1001.png"; the logo
        // view records the URL it loaded under its url_key tag.
        String logoUrl = context().getString(R.string.rx_webservice_url) + "/files/logo-ph1001.png";
        ImageView logo = main.findViewById(R.id.logo);
        idleUntil("logo", () -> logoUrl.equals(logo.getTag(R.id.url_key)));

        // Once the pharmacy's logo URL is empty, the shown logo is cleared.
        Pharmacy pharmacy = PharmacyDao.getPharmacy(db());
        // Saving an empty logo URL and then refreshing all loaders pushes the change to the open
        // screen.
        pharmacy.setLogoUrl("");
        PharmacyDao.savePharmacy(context(), RxDatabaseHelper.getInstance(context()).getWritableDatabase(), pharmacy);
        RxDataLoader.refreshAll(context());
        idleUntil("logo cleared", () -> logo.getTag(R.id.url_key) == null);
        // Once the tag is gone, the view's drawable is cleared as well.
        assertNull(logo.getDrawable());
    }

    // ---- steps shared with the other screen tests ----

    public static MainActivity launch() {
        // Checks that the launcher entry for the app's package is MainActivity, then builds it
        // from that same intent.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    public static MainActivity startWithPharmacy() {
        TestSupport.choosePharmacy("Riverside");
        MainActivity main = launch();
        awaitMyPharmacy(main);
        return main;
    }

    /** Waits until loading is over and the pharmacy info (its promotion) is shown. */
    public static void awaitMyPharmacy(MainActivity main) {
        // The promotion text is the sign that the pharmacy info has loaded, and the spinner must
        // also be gone.
        idleUntil("My Pharmacy", () -> main.findViewById(R.id.loading_spinner).getVisibility() == View.GONE
                && findText(main, "Flu shots are here") != null);
    }

    public static SearchActivity openSearch(MainActivity main) {
        // peek waits without consuming the intent; the next line then takes it.
        idleUntil("search opened", () -> shadowOf(main).peekNextStartedActivity() != null);
        return open(shadowOf(main).getNextStartedActivity(), SearchActivity.class);
    }

    /** Searches for the term, taps the location and confirms, as a user chooses a pharmacy. */
    public static void choose(SearchActivity search, String term, String location) {
        ((EditText) search.findViewById(R.id.input)).setText(term);
        search.findViewById(R.id.search_button).performClick();
        idleUntil("search results", () -> findText(search, location) != null);
        // row climbs from the matched text to its list row, and that row takes the click.
        row(findText(search, location)).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The title reads, for example, "Choose Riverside Pharmacy - Main Street?".
        assertEquals("Choose " + location + "?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming closes the search, so the wait ends once it is finishing.
        idleUntil("search closes", search::isFinishing);
    }

    /** Taps the More tab's entry with this title and returns the intent it starts. */
    public static Intent openFromMore(MainActivity main, String title) {
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.menuMore);
        idleUntil("More", () -> findText(main, title) != null);
        row(findText(main, title)).performClick();
        // The intent is returned without being built, so the caller decides which screen to open
        // from it.
        return shadowOf(main).getNextStartedActivity();
    }

    public static <T extends Activity> T open(Intent intent, Class<T> type) {
        // Fails early when the intent targets another activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The first shown TextView whose text holds the part, or null. */
    public static TextView findText(Activity activity, String part) {
        return findText(activity.getWindow().getDecorView(), part);
    }

    public static TextView findText(View view, String part) {
        // A view that is not VISIBLE hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are searched in order, so the first match in depth-first order wins.
                TextView found = findText(((ViewGroup) view).getChildAt(i), part);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row that holds the view. */
    public static View row(View view) {
        // Climbs until the parent is a RecyclerView; the view must sit inside one, or the climb
        // leaves the view tree.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static Fragment shownFragment(MainActivity main) {
        // The fragment currently held in the frag_content container.
        return main.getSupportFragmentManager().findFragmentById(R.id.frag_content);
    }
}
