package com.teltarel.rxpharmacy.location;

import static com.teltarel.rxpharmacy.TestSupport.idleUntil;
import static com.teltarel.rxpharmacy.landing.MainScreenTest.findText;
import static com.teltarel.rxpharmacy.landing.MainScreenTest.open;
import static com.teltarel.rxpharmacy.landing.MainScreenTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.landing.MainScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.Socket;
import java.util.Calendar;

import pharmacy.PharmacyServer;

/**
 * The pharmacy's locations with today's hours. CommonUtils is instrumented so that the "today" it reads
 * from System.currentTimeMillis() is Robolectric's clock, which the test sets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp", instrumentedPackages = "com.teltarel.rxpharmacy.common.CommonUtils")
public class LocationTest {

    @Test
    public void aLocationShowsTodaysHoursOrClosedAtAFixedClock() throws Exception {
        TestSupport.freshApp();
        Calendar sunday = Calendar.getInstance();
        // clear() drops every field of the current time first, so the clock lands exactly on the
        // hour set next, with zero seconds and milliseconds.
        sunday.clear();
        sunday.set(2030, Calendar.JANUARY, 6, 10, 0);
        // The clock is set before the app starts, so the "today" behind the shown hours is the day
        // set above.
        SystemClock.setCurrentTimeMillis(sunday.getTimeInMillis());
        // This class runs in a sandbox of its own: a stand-in another sandbox started is used as it is.
        try (Socket probe = new Socket("127.0.0.1", PharmacyServer.PORT)) {
            // Only the connection matters. If it succeeds, a server already listens on PORT and is
            // used as it is.
            probe.getPort();
        } catch (IOException notRunning) {
            // Nothing answered on the port, so a server is started for this class.
            TestSupport.server();
        }
        MainActivity main = MainScreenTest.launch();
        MainScreenTest.choose(MainScreenTest.openSearch(main), "Riverside", "Riverside Pharmacy - Main Street");
        MainScreenTest.awaitMyPharmacy(main);
        LocationActivity locations = open(MainScreenTest.openFromMore(main, "Locations"), LocationActivity.class);

        // The chosen store has no Sunday hours.
        idleUntil("Main Street closed", () -> findText(locations, "Riverside Pharmacy - Main Street") != null
                && "Closed today".equals(currentHours(locations, "Main Street")));
        // The chosen store is ticked as the default location.
        assertTrue(((CheckBox) row(findText(locations, "Main Street")).findViewById(R.id.favorite_box)).isChecked());
        // Clicking the row selects it. The wait below expects hours for Oak Avenue only after
        // this.
        row(findText(locations, "Riverside Pharmacy - Oak Avenue")).performClick();
        idleUntil("Oak Avenue open", () -> "Open today: 10:00 AM - 4:00 PM".equals(currentHours(locations, "Oak Avenue")));

        // A dialer is installed: the call button dials the selected store.
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        // The filter has to match the intent the call button starts: ACTION_DIAL, the default
        // category and a tel: URI. Otherwise no activity resolves for it.
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(locations.getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(locations.getPackageManager()).addIntentFilterForActivity(dialer, dial);
        row(findText(locations, "Oak Avenue")).findViewById(R.id.callButtonLayout).performClick();
        // The number dialed is Oak Avenue's, the row clicked last, not the default store's.
        assertEquals("tel:(217) 555-0200", shadowOf(locations).getNextStartedActivity().getDataString());
    }

    /** Today's hours shown in the row of the location, or null when they are not shown. */
    private static String currentHours(LocationActivity locations, String name) {
        // Null while the name is not on screen yet, so idleUntil keeps polling.
        TextView nameView = findText(locations, name);
        if (nameView == null) {
            return null;
        }
        View row = row(nameView);
        TextView hours = row.findViewById(R.id.current_hours);
        // The text counts only while its container is visible. A hidden container gives null,
        // whatever text it still holds.
        return row.findViewById(R.id.pharmacy_location_current_hours).getVisibility() == View.VISIBLE
                ? hours.getText().toString() : null;
    }
}
