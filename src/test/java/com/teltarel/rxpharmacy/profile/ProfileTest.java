/*
 * Drives family-profile and delivery-address screens of a signed-in app through Robolectric and
 * checks results in the list, in the PharmacyServer's stored account and in the local database. It
 * adds a profile through the form's validation messages, updates and deactivates a profile, and
 * adds then updates an address. Each test reaches a list screen through addProfile or addAddress,
 * which set the screen and list fields. openFab, openRow, profiles() and addresses() read those
 * fields, so one of the two must run first. The public static steps below also serve
 * MedicationTest. They launch the main screen, tap More-tab features and list rows, open started
 * intents, read row texts and snackbars, and query the server's stored account.
 */
package com.teltarel.rxpharmacy.profile;

import static com.teltarel.rxpharmacy.TestSupport.db;
import static com.teltarel.rxpharmacy.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.address.AddAddressActivity;
import com.teltarel.rxpharmacy.address.AddressActivity;
import com.teltarel.rxpharmacy.address.UpdateAddressActivity;
import com.teltarel.rxpharmacy.database.AccountDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** Family profiles and delivery addresses (issue 8), from the start. Also the steps MedicationTest shares. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The list screen opened last; openFab and openRow pick up the activity it starts.
     */
    private Activity screen;
    /**
     * The list that profiles(), addresses() and openRow read.
     */
    private RecyclerView list;

    @Before
    public void signIn() throws Exception {
        TestSupport.freshApp();
        TestSupport.signIn();
    }

    @Test
    public void addFamilyMemberShowsInListOnServerAndComesBackOnRefresh() throws Exception {
        // nanoTime makes the last name unique, so server lookups by lastName find only this run's
        // profile.
        String last = "Add" + System.nanoTime();
        // The last name starts empty, so the first save attempt hits the missing-last-name check.
        Activity add = addProfile("Alex", "", "03/04/2015");
        // The form's own checks stop the save: missing last name, a future or a missing birth date.
        String[][] cases = {{last, "12/31/2999"}, {last, ""}, {last, "03/04/2015"}};
        int[] messages = {R.string.last_name_missing, R.string.future_date_error, R.string.date_of_birth_missing};
        // Each round saves, checks the message, then types the next case: missing last name, then
        // the year-2999 birth date is refused as future, then the blank date is refused, and
        // finally the valid date is restored.
        for (int i = 0; i < cases.length; i++) {
            add.findViewById(R.id.edit_button).performClick();
            assertEquals(add.getString(messages[i]), snackbar(add));
            type(add, R.id.last_name, cases[i][0]);
            type(add, R.id.birthday, cases[i][1]);
        }
        // None of the refused saves reached the server.
        assertNull(server("profiles", "lastName", last));
        // The Rx number makes the server create a medication with the profile.
        type(add, R.id.rx_number, "7654321");
        add.findViewById(R.id.edit_button).performClick();
        // The list shows the birth date formatted as "Mar 04, 2015".
        idleUntil("new profile listed", () -> add.isFinishing() && profiles().contains("Alex " + last + " / Born on Mar 04, 2015"));
        JSONObject stored = server("profiles", "lastName", last);
        // With the location spinner untouched, the profile gets loc1.
        assertEquals("loc1", stored.getJSONObject("patient").getString("defaultLocationIdentifier"));
        // With an Rx number the screen refreshes the profiles: the medication the server made comes back with them.
        String id = stored.getString("patientProfileIdentifier");
        // Reads the local database: prescriptions grouped by profile id, taking the first one of
        // the new profile.
        assertEquals("7654321", AccountDao.getPrescriptionsByProfile(db(), AccountDao.getAccount(db())).get(id).get(0).getRxNumber());
    }

    @Test
    public void updatePhoneThenDeactivate() throws Exception {
        String last = "Upd" + System.nanoTime();
        // Index 1 on the location spinner picks the second location, loc2, which the update must
        // keep.
        Activity add = addProfile("Kim", last, "01/02/1990");
        ((Spinner) add.findViewById(R.id.location_spinner)).setSelection(1);
        add.findViewById(R.id.edit_button).performClick();
        idleUntil("added", () -> add.isFinishing() && profiles().contains("Kim " + last));

        // Opens the row whose name view shows first and last name.
        Activity update = openRow(R.id.name, "Kim " + last, UpdateProfileActivity.class);
        idleUntil("form filled", () -> text(update, R.id.last_name).equals(last));
        // Typed with formatting; the server stores the digits only, 5559876543.
        type(update, R.id.phone_number, "(555) 987-6543");
        update.findViewById(R.id.edit_button).performClick();
        idleUntil("update saved", update::isFinishing);
        JSONObject patient = server("profiles", "lastName", last).getJSONObject("patient");
        assertEquals("5559876543", patient.getString("phoneNumber"));
        assertEquals("the form kept the profile's location", "loc2", patient.getString("defaultLocationIdentifier"));

        Activity again = openRow(R.id.name, "Kim " + last, UpdateProfileActivity.class);
        idleUntil("form filled", () -> text(again, R.id.phone_number).equals("(555) 987-6543"));
        // Delete asks for confirmation; the positive button deactivates the profile.
        again.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("deactivated", () -> again.isFinishing() && !profiles().contains(last));
        // A deactivated profile stays on the server with active false.
        assertFalse(server("profiles", "lastName", last).getBoolean("active"));
    }

    @Test
    public void addThenUpdateAddress() throws Exception {
        String name = "Work" + System.nanoTime();
        // The address name starts empty, so the first save hits the missing-name check.
        Activity add = addAddress("", "1 Main St", "Springfield", "IL", "62701");
        add.findViewById(R.id.edit_button).performClick();
        assertEquals("the form's own check", add.getString(R.string.address_name_missing), snackbar(add));
        type(add, R.id.address_name, name);
        add.findViewById(R.id.edit_button).performClick();
        // The empty line two reads as an empty text between separators, hence the double space in
        // " /  / ".
        idleUntil("address listed", () -> add.isFinishing() && addresses().contains(name + " / 1 Main St /  / Springfield, IL 62701"));
        assertEquals("62701", server("addresses", "addressName", name).getString("postalCode"));

        Activity update = openRow(R.id.address_name, name, UpdateAddressActivity.class);
        idleUntil("form filled", () -> text(update, R.id.address_line_one).equals("1 Main St"));
        type(update, R.id.address_line_one, "2 Oak Ave");
        type(update, R.id.address_line_two, "Suite 5");
        update.findViewById(R.id.edit_button).performClick();
        // The updated row must show line two as "Suite 5".
        idleUntil("updated address listed", () -> update.isFinishing() && addresses().contains(name + " / 2 Oak Ave / Suite 5 /"));
        assertEquals("Suite 5", server("addresses", "addressName", name).getString("address2"));
    }

    /** More tab, My account, then its add button, with the form filled. */
    private Activity addProfile(String first, String last, String birthday) {
        // Sets screen and list for the steps that follow.
        screen = open(openFromMore(launchMain(), R.string.profiles_title), ProfileActivity.class);
        list = screen.findViewById(R.id.recycler_view);
        idleUntil("profile list", () -> profiles().contains("Pat Jones"));
        // The add screen loads locations asynchronously, so the wait below needs at least one
        // before typing.
        Activity add = openFab(AddProfileActivity.class);
        idleUntil("locations", () -> ((Spinner) add.findViewById(R.id.location_spinner)).getCount() > 0);
        type(add, R.id.first_name, first);
        type(add, R.id.last_name, last);
        type(add, R.id.birthday, birthday);
        return add;
    }

    /** Refills tab, "manage addresses", then the add button, with the form filled. */
    private Activity addAddress(String... values) {
        // The values fill, in order: address name, line one, city, state and zip code.
        MainActivity main = launchMain();
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.menuRefills);
        // The Refills tab view exists only after the tab switch, so the wait below polls for the
        // manage-addresses button.
        idleUntil("Refills tab", () -> main.findViewById(R.id.manage_addresses_button) != null);
        main.findViewById(R.id.manage_addresses_button).performClick();
        screen = open(shadowOf(main).getNextStartedActivity(), AddressActivity.class);
        list = screen.findViewById(R.id.recycler_view);
        // A seed address in the list shows that it has loaded.
        idleUntil("address list", () -> addresses().contains("12 Elm Street"));
        Activity add = openFab(AddAddressActivity.class);
        int[] fields = {R.id.address_name, R.id.address_line_one, R.id.city, R.id.state, R.id.zip_code};
        for (int i = 0; i < fields.length; i++) {
            type(add, fields[i], values[i]);
        }
        return add;
    }

    private Activity openFab(Class<? extends Activity> type) {
        // Clicks the list screen's add button and opens the activity it started as the expected
        // type.
        screen.findViewById(R.id.add_button).performClick();
        return open(shadowOf(screen).getNextStartedActivity(), type);
    }

    private Activity openRow(int viewId, String text, Class<? extends Activity> type) {
        // Clicks the matching row, then opens the activity that screen started.
        clickRow(list, viewId, text);
        return open(shadowOf(screen).getNextStartedActivity(), type);
    }

    private String profiles() {
        // Joins each row's name and birth date.
        return rowTexts(list, R.id.name, R.id.dateOfBirth);
    }

    private String addresses() {
        // Joins each row's name and three address lines.
        return rowTexts(list, R.id.address_name, R.id.address_line_one, R.id.address_line_two, R.id.address_line_three);
    }

    /** The seed account's stored entry of the list (profiles: also by a field of its patient) with this value, or null. */
    public static JSONObject server(String list, String key, String value) throws Exception {
        // Throws if the account has no such list.
        JSONArray all = TestSupport.server().account(TestSupport.EMAIL).getJSONArray(list);
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            JSONObject patient = entry.optJSONObject("patient");
            // && binds tighter than ||, so the patient field is compared only when a patient
            // object exists; the first matching entry is returned.
            if (value.equals(entry.optString(key)) || patient != null && value.equals(patient.optString(key))) {
                return entry;
            }
        }
        return null;
    }

    // ---- steps shared with MedicationTest ----

    /** The app's start as Android launches it (the manifest's launcher activity). */
    public static MainActivity launchMain() {
        // Builds the main screen from the package's launch intent, so it starts exactly as a tap
        // on the launcher icon would.
        Intent launch = TestSupport.context().getPackageManager().getLaunchIntentForPackage(TestSupport.context().getPackageName());
        return open(launch, MainActivity.class);
    }

    /** Taps the More tab, then its feature with this title; returns the intent that starts. */
    public static Intent openFromMore(MainActivity main, int titleRes) {
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.menuMore);
        // The More tab's list exists only after the tab switch.
        idleUntil("More tab", () -> main.findViewById(R.id.feature_recycler_view) != null);
        // Clicks the feature whose title view shows the string, then returns the intent that click
        // started.
        clickRow(main.findViewById(R.id.feature_recycler_view), R.id.title, main.getString(titleRes));
        return shadowOf(main).getNextStartedActivity();
    }

    public static <T extends Activity> T open(Intent intent, Class<T> type) {
        // Fails unless the intent targets the expected class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start, resume and visible.
        T opened = Robolectric.buildActivity(type, intent).setup().get();
        // The 100 ms idle gives asynchronous loads time to start before the caller waits on them.
        TestSupport.idleFor(100);
        return opened;
    }

    /** One line per row of the list, each scrolled into view: the views' texts joined by " / ". */
    public static String rowTexts(RecyclerView list, int... viewIds) {
        StringBuilder text = new StringBuilder();
        // For example, two rows with ids name and dateOfBirth give "Pat Jones / Born on … / \n"
        // plus a second such line.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            for (int id : viewIds) {
                text.append(rowText(list, i, id)).append(" / ");
            }
            text.append('\n');
        }
        return text.toString();
    }

    /** Clicks the first row whose view shows the text. */
    public static void clickRow(RecyclerView list, int viewId, String text) {
        // Throws an AssertionError naming the text when no row matches.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (text.equals(rowText(list, i, viewId))) {
                // rowText has just scrolled this position into view, so its view holder is bound.
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static String rowText(RecyclerView list, int position, int viewId) {
        // Scrolling binds the row, so a holder exists for positions beyond the visible part.
        list.scrollToPosition(position);
        TestSupport.idleFor(40); // rows may bind off the main thread (RxHelper)
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A missing holder, a missing view or a view that is not a TextView all give "".
        View view = holder == null ? null : holder.itemView.findViewById(viewId);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /**
     * The view must be an EditText, or the cast throws.
     */
    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String snackbar(Activity screen) {
        // Waits 100 ms so that a snackbar shown by the click is in the window; returns null when
        // none is shown.
        TestSupport.idleFor(100);
        TextView text = screen.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
