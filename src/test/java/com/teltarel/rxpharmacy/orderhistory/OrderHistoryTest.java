/*
 * Exercises the order history reached from the More tab: list order, statuses and details,
 * clearing on sign-out, and an order sent through the refill request showing up first. Each screen
 * is built directly with Robolectric from the intent the previous screen started. rows builds
 * every row with the list's own adapter rather than reading attached views, and for the history
 * list it waits until every row's status text is filled. indexOf and text then read those rows by
 * their status text.
 */
package com.teltarel.rxpharmacy.orderhistory;

import static com.teltarel.rxpharmacy.TestSupport.idleUntil;
import static com.teltarel.rxpharmacy.refill.guest.GuestRefillTest.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.db.asynctask.SignOutHelper;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.model.RefillDraft;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.RefillRequest;
import com.teltarel.rxpharmacy.network.RequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTest {

    @org.junit.Before
    public void freshApp() throws Exception {
        // Each test starts from the app state that freshApp sets up.
        com.teltarel.rxpharmacy.TestSupport.freshApp();
    }

    /**
     * Signed in, More tab, Order history: the stand-in's orders newest first with their statuses; one opens with its
     * medications. A status code the app does not know takes the code's Unknown entry, which hides the status.
     */
    @Test
    public void historyListsOrdersNewestFirstAndOpensOne() {
        TestSupport.signIn();
        Activity history = openHistory();
        List<View> rows = rows(history, R.id.recycler_view);
        // indexOf returns the first row whose status text equals the given one, or -1; both orders
        // must be found, with Ready before Picked up.
        int ready = indexOf(rows, "Ready");
        int pickedUp = indexOf(rows, "Picked up");
        assertTrue("newest first: " + ready + " < " + pickedUp, ready >= 0 && ready < pickedUp);
        assertEquals(View.VISIBLE, rows.get(ready).findViewById(R.id.orderStatus).getVisibility());
        // The Ready order holds two medications for two people, summed up in its row.
        assertEquals("2 medications", text(rows.get(ready), R.id.orderDescription));
        assertEquals("For 2 people", text(rows.get(ready), R.id.orderRecipient));
        assertEquals("Lisinopril 10mg", text(rows.get(pickedUp), R.id.orderDescription));

        View details = openDetails(history, rows.get(ready));
        idleUntil("medications shown", () -> hasText(details, "Metformin 500mg") && hasText(details, "Amoxicillin 250mg"));
        assertTrue(hasText(details, "For Sam Jones"));
        assertEquals("Ready", text(details, R.id.orderStatus));
        assertEquals(history.getString(R.string.order_status_ready_details), text(details, R.id.orderStatusDetails));
        assertEquals("Pick up at Riverside Pharmacy", text(details, R.id.orderDeliveryLocation));
        assertEquals("100 Main Street", text(details, R.id.orderDeliveryLocationAddress1));

        // The Unknown entry's text is still set on the status view, so it can be found by text
        // while the view itself is hidden.
        int unknown = indexOf(rows, history.getString(R.string.order_status_contact_unknown));
        assertTrue(unknown > pickedUp);
        assertEquals(View.GONE, rows.get(unknown).findViewById(R.id.orderStatus).getVisibility());
        View other = openDetails(history, rows.get(unknown));
        idleUntil("order shown", () -> hasText(other, "Lisinopril 10mg"));
        assertEquals(View.GONE, other.findViewById(R.id.orderStatus).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.orderStatusDetails).getVisibility());
        // Mail without a delivery address falls back to the "no address" text.
        assertEquals(history.getString(R.string.order_summary_delivery_address_not_provided_delivery),
                text(other, R.id.addressNotFoundDeliveryType));

        // A sign-out over this screen (the expired-login dialog's) leaves no order of the account in its list.
        new SignOutHelper(history).signOut();
        // Reads the live list's adapter rather than the rows built earlier, so it sees the cleared
        // data.
        RecyclerView list = history.findViewById(R.id.recycler_view);
        idleUntil("orders gone", () -> list.getAdapter().getItemCount() == 0);
    }

    /** A refill sent through the app's refill request heads the history as a processing order. */
    @Test
    public void refillSubmittedInThisRunAppearsInTheHistory() {
        TestSupport.signIn();
        // A bare Activity is the host that the request manager and the request are given.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // loadInBackground is called directly on the test thread to read the session stored for
        // the signed-in account.
        SessionData session = new RxDataLoader(TestSupport.context()).loadInBackground();
        Profile profile = session.getProfiles().get(0);
        RefillDraft draft = new RefillDraft(session.getAccount());
        draft.setPharmacy(profile);
        draft.setMedication(session.getPrimaryLocation());
        // Only the first item of the first profile is ordered, copied into a new list.
        draft.setOptions(new ArrayList<>(session.getItemsByKey(profile.getProfileId()).subList(0, 1)));
        draft.setQuantity(0);
        // Holds TRUE on success or the VolleyError on failure, so a failed refill shows its error
        // in the assertion below.
        AtomicReference<Object> done = new AtomicReference<>();
        RequestManager.getInstance().addRequest(host, new RefillRequest(host, session.getAccount(), draft,
                new JsonRequest.ResponseListener<String>() {
                    @Override
                    public void onSuccess(String response) {
                        done.set(Boolean.TRUE);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        done.set(error);
                    }
                }));
        idleUntil("refill sent", () -> done.get() != null);
        assertEquals(Boolean.TRUE, done.get());

        List<View> rows = rows(openHistory(), R.id.recycler_view);
        // The new order heads the list, so newest first puts it at index 0.
        assertEquals("Processing", text(rows.get(0), R.id.orderStatus));
        assertEquals(draft.getOptions().get(0).getRxName(), text(rows.get(0), R.id.orderDescription));
    }

    private static Activity openHistory() {
        // Built without an intent, unlike the launcher path in the other screen tests.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = main.findViewById(R.id.bottomNav);
        idleUntil("tabs shown", () -> nav.getVisibility() == View.VISIBLE);
        nav.setSelectedItemId(R.id.menuMore);
        String title = main.getString(R.string.order_history_title);
        idleUntil("More tab", () -> main.findViewById(R.id.feature_recycler_view) != null);
        // These rows are fresh copies bound by the adapter, so a click works only through a
        // listener the adapter sets while binding; every row holding the title is clicked.
        for (View row : rows(main, R.id.feature_recycler_view)) {
            if (hasText(row, title)) {
                row.performClick();
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity history = Robolectric.buildActivity(OrderHistoryActivity.class, intent).setup().get();
        RecyclerView list = history.findViewById(R.id.recycler_view);
        // The screen is handed back only once at least three orders are loaded and the list is
        // visible.
        idleUntil("orders loaded", () -> list.getAdapter().getItemCount() >= 3 && list.getVisibility() == View.VISIBLE);
        return history;
    }

    /** Every row of the screen's list, bound by the list's own adapter (rows below the fold too). */
    @SuppressWarnings("unchecked")
    private static List<View> rows(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder for every position, so rows below the visible area are built too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        // Order rows are read off the cursor in the background, then bound on the main thread.
        if (activity instanceof OrderHistoryActivity) {
            // indexOf with an empty status finds a row whose status is not filled yet; the wait
            // ends once no such row is left.
            idleUntil("rows bound", () -> indexOf(rows, "") < 0);
        }
        return rows;
    }

    private static View openDetails(Activity history, View row) {
        // The row click starts the details screen, and its decor view is returned so text can be
        // searched across the whole window.
        row.performClick();
        Intent intent = shadowOf(history).getNextStartedActivity();
        return Robolectric.buildActivity(OrderHistoryDetailsActivity.class, intent).setup().get().getWindow().getDecorView();
    }

    private static int indexOf(List<View> rows, String status) {
        for (int i = 0; i < rows.size(); i++) {
            if (status.equals(text(rows.get(i), R.id.orderStatus))) {
                return i;
            }
        }
        return -1;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
