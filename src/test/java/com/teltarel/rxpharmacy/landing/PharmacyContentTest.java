/*
 * Checks the chosen pharmacy's news, coupons and promotions screens, reached from My Pharmacy and
 * the More menu. Screens are opened with MainScreenTest's helpers: startWithPharmacy,
 * openFromMore, open, findText and row. Each list is awaited with idleUntil before its rows are
 * read. The titles helper reads only the RecyclerView's attached rows, so every expected row must
 * fit the configured screen height.
 */
package com.teltarel.rxpharmacy.landing;

import static com.teltarel.rxpharmacy.TestSupport.context;
import static com.teltarel.rxpharmacy.TestSupport.idleUntil;
import static com.teltarel.rxpharmacy.landing.MainScreenTest.findText;
import static com.teltarel.rxpharmacy.landing.MainScreenTest.open;
import static com.teltarel.rxpharmacy.landing.MainScreenTest.openFromMore;
import static com.teltarel.rxpharmacy.landing.MainScreenTest.row;
import static com.teltarel.rxpharmacy.landing.MainScreenTest.startWithPharmacy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.coupon.CouponActivity;
import com.teltarel.rxpharmacy.news.NewsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** News, coupons and promotions of the chosen pharmacy, reached from My Pharmacy and More. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PharmacyContentTest {

    /**
     * Resets the app's statics before each test.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
    }

    @Test
    public void newsListsCategoriesAndTheirArticlesAndAnArticleOpens() {
        // openFromMore gives the intent started from More, and open starts the given activity
        // class with it.
        NewsActivity news = open(openFromMore(startWithPharmacy(), "Health News"), NewsActivity.class);
        RecyclerView list = news.findViewById(R.id.article_list);
        // The stand-in's news stories; its video is not a supported type.
        idleUntil("articles", () -> list.getAdapter().getItemCount() == 3);
        // All three articles must be attached rows, not only counted by the adapter.
        assertEquals(3, titles(list, R.id.title).size());

        // The filter menu item is clicked again on each poll until the latest dialog is a showing
        // AlertDialog with a list, since the menu or dialog may not exist on the first try.
        idleUntil("category dialog", () -> {
            shadowOf(news).clickMenuItem(R.id.action_filter);
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null && dialog.isShowing();
        });
        ListView categories = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ArrayList<Object> names = new ArrayList<>();
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            names.add(categories.getAdapter().getItem(i));
        }
        assertEquals(Arrays.asList("All", "Health", "Wellness"), names);
        // Position 2 in the list ["All", "Health", "Wellness"] is "Wellness", which should leave
        // one article.
        categories.performItemClick(null, 2, 2);
        idleUntil("Wellness articles", () -> titles(list, R.id.title).equals(Arrays.asList("Five minutes of stretching")));

        row(findText(news, "Five minutes of stretching")).performClick();
        Intent article = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, article.getAction());
        // The article address is rx_news_url, then the article's slug, then the hideBanner=true
        // query parameter.
        assertEquals(context().getString(R.string.rx_news_url) + "/five-minutes-of-stretching?hideBanner=true",
                article.getDataString());
    }

    @Test
    public void couponsShowThePharmacyCouponPage() {
        MainActivity main = startWithPharmacy();
        // The coupon page address is rx_webservice_url followed by /coupons/ and the pharmacy id
        // ph1001.
        String couponUrl = context().getString(R.string.rx_webservice_url) + "/coupons/ph1001";
        // Coupons is opened only once getPatientName returns non-null; the test treats that as the
        // point where the coupon address is ready.
        idleUntil("coupon url", () -> main.getPatientName() != null);
        // Here openFromMore's intent is checked directly, as a VIEW intent for the coupon page,
        // instead of being opened as an activity.
        Intent coupons = openFromMore(main, "Coupons");
        assertEquals(Intent.ACTION_VIEW, coupons.getAction());
        assertEquals(couponUrl, coupons.getDataString());

        // The coupon screen shows the same page.
        CouponActivity screen = Robolectric.buildActivity(CouponActivity.class).setup().get();
        WebView web = screen.findViewById(R.id.webview);
        // Waits until the WebView's last loaded URL is the same coupon address.
        idleUntil("coupon page", () -> couponUrl.equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void promotionsListOnlyTheActiveOnes() {
        MainActivity main = startWithPharmacy();
        // Tapping a promotion on the main screen starts PromotionsActivity, whose intent is taken
        // from the main activity's started activities.
        row(findText(main, "Flu shots are here")).performClick();
        PromotionsActivity promotions = open(shadowOf(main).getNextStartedActivity(), PromotionsActivity.class);
        RecyclerView list = promotions.findViewById(R.id.promotion_recycler_view);
        idleUntil("promotions", () -> list.getAdapter().getItemCount() > 0);
        // Not the ended, the not yet started nor the switched-off one.
        assertEquals(Arrays.asList("Flu shots are here", "Free delivery"), titles(list, R.id.display_text));
        // "Summer sale" is one of the promotions that must not appear.
        assertNull(findText(promotions, "Summer sale"));
    }

    /** The first line of the given text view of each shown row. */
    private static ArrayList<String> titles(RecyclerView list, int id) {
        // Takes only the first line of each text, so "Free delivery\nDetails" gives "Free
        // delivery"; only rows currently attached as children are read, in screen order.
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString().split("\n")[0]);
        }
        return titles;
    }
}
