package com.teltarel.rxpharmacy.landing;

import static com.teltarel.rxpharmacy.TestSupport.context;
import static com.teltarel.rxpharmacy.TestSupport.db;
import static com.teltarel.rxpharmacy.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.database.PharmacyDao;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import io.branch.referral.Branch;
import pharmacy.PharmacyServer;

/** Issue 15: a Branch link carrying a pharmacy opens that pharmacy (MainActivity's Branch callback). */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        // Branch's API address, here the stand-in's (Branch takes only an HTTPS address).
        Branch.setAPIUrl("https://127.0.0.1:" + PharmacyServer.COLLECTOR_TLS_PORT + "/branch/");
    }

    @After
    public void tearDown() {
        // Back to Branch's own (unreachable) address and an unlinked session for the tests after this one.
        Branch.setAPIUrl(null);
        AnalyticsTracker.getInstance().setSessionActive(false);
    }

    /** With no pharmacy chosen, a link carrying one loads and saves it instead of opening the search. */
    @Test
    public void linkCarryingAPharmacyOpensIt() throws Exception {
        PharmacyServer server = TestSupport.server();
        String url = "https://rxpharmacy.app.link/" + UUID.randomUUID();
        // The random path makes the link unique to this test.
        server.addBranchLink(url, new JSONObject().put("PharmacyId", "ph2002"));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url), context(), MainActivity.class);
        // The intent names MainActivity and carries the link as its data, as a tapped link would
        // arrive.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        // The link is resolved and the pharmacy saved asynchronously, so the saved pharmacy is
        // polled for.
        idleUntil("linked pharmacy saved", () -> PharmacyDao.getPharmacy(db()) != null);
        assertEquals("ph2002", PharmacyDao.getPharmacy(db()).getPharmacyId());
        // Its info is loaded and shown (its colour on the toolbar) in place of the search.
        idleUntil("linked pharmacy shown", () -> main.findViewById(R.id.loading_spinner).getVisibility() == View.GONE
                && ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor() == Color.rgb(63, 81, 181));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottomNav).getVisibility());
        // No screen was started, so the link took the place of the search.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
