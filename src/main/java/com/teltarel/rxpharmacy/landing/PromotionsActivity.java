package com.teltarel.rxpharmacy.landing;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;
import com.teltarel.rxpharmacy.database.loader.PromotionListLoader;
import com.teltarel.rxpharmacy.model.PharmacyBanner;

import java.util.ArrayList;

/**
 * This activity displays all the promotions available
 * from the current pharmacy.
 */
public class PromotionsActivity extends ThemedToolbarActivity {

    /**
     * Adapter for displaying promotions.
     */
    private PromotionsAdapter promotionsAdapter;

    /**
     * Recycler view to use to display promotions.
     */
    private RecyclerView promotionsRecycler;

    /**
     * Retrieves the layout resource id associated with this activity
     * @return View resource id
     */
    @Override
    protected int getLayoutRes() {
        // The layout must contain a view with id promotion_recycler_view, which onCreate looks up
        // and uses without a null check.
        return R.layout.activity_promotions;
    }

    @Override
    protected void onCreate(Bundle savedState) {
        // The base class is called first so the layout from getLayoutRes is in place before
        // findViewById runs below.
        super.onCreate(savedState);

        // Bind views
        promotionsRecycler = findViewById(R.id.promotion_recycler_view);

        // Add the adapter to the recycler view
        // and setup the display layout
        Context context = getApplicationContext();
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        promotionsRecycler.setLayoutManager(layoutManager);

        // Add the adapter after setting the layout
        promotionsAdapter = new PromotionsAdapter();
        // Until the loader delivers, the adapter has no list, so it reports zero items and the
        // screen starts empty.
        promotionsRecycler.setAdapter(promotionsAdapter);

        // Update action bar title
        setActionBarTitle(R.string.promotions_title);

        // Set the loader callback for loading promotions
        LoaderManager.LoaderCallbacks<ArrayList<PharmacyBanner>> loaderCallbacks =
                new LoaderManager.LoaderCallbacks<ArrayList<PharmacyBanner>>() {

            /**
             * Creates a new loader for loading pharmacy promotions
             * @param loaderId Identifier of loader to create
             * @param bundle Optional data to pass to loader
             * @return Loader to execute
             */
            @Override
            public Loader<ArrayList<PharmacyBanner>> onCreateLoader(int loaderId, Bundle bundle) {

                Context context = getApplicationContext();
                // Loader id 0 from the launch below maps to this single loader type; the id and
                // bundle are not consulted.
                return new PromotionListLoader(context);
            }

            /**
             * Invoked when loader has finished loading promotions
             * @param loader Loader that has finished loading
             * @param bannerArrayList Resulting promotions for pharmacy
             */
            @Override
            public void onLoadFinished(
                    Loader<ArrayList<PharmacyBanner>> loader,
                    ArrayList<PharmacyBanner> bannerArrayList) {

                // Bind promotions to adapter
                promotionsAdapter.setItems(bannerArrayList);
            }

            /**
             * Invoked to reset loader data back to empty state
             * @param loader Loader to release data for
             */
            @Override
            public void onLoaderReset(Loader<ArrayList<PharmacyBanner>> loader) {
                // Nothing to do
            }
        };

        // Launch the loader
        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    /**
     * The page view is recorded on every resume, not only on creation, so returning to this screen
     * counts again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Record page view
        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_PROMOTIONS);
    }
}
