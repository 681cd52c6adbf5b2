/*
 * Lets the user search pharmacy locations by text and pick one from the results. performSearch
 * runs from the search button or keyboard completion: it shows a spinner, sends a LocationsRequest
 * through RequestManager, then loads the reply into PharmacyAdapter. On success the header
 * switches from logo and greeting to the results title; on error a network-error message is shown.
 * updateResultsVisibility chooses between the list and the empty-state label using only the
 * adapter's item count. At start-up a loader reads SessionData and closes this screen if a
 * pharmacy with an id is already stored.
 */
package com.teltarel.rxpharmacy.search;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.contexts.FindPharmacyContext;
import com.teltarel.rxpharmacy.analytics.NetworkEvent;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.common.BuildInfo;
import com.teltarel.rxpharmacy.common.KeyboardUtils;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacySearchResult;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.LocationsRequest;
import com.teltarel.rxpharmacy.network.RequestManager;

import java.util.ArrayList;

public class SearchActivity extends AppCompatActivity {

    private RecyclerView locationList;
    private TextView emptyState;
    private View loadingSpinner;
    private View logo;
    private View greetingLabel;
    private View resultsTitle;
    private EditText searchInput;
    private View searchButton;
    private PharmacyAdapter adapter;

    /**
     * Hides the old results and the empty state and shows the spinner before anything else, so
     * stale content never shows while a request is pending.
     */
    private void performSearch() {
        emptyState.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);
        locationList.setVisibility(View.GONE);

        // Hide the keyboard
        KeyboardUtils.hideKeyboard(this, searchInput);

        String searchText = searchInput.getText().toString();
        // Empty input sends no request: the list is cleared and the no-results label is shown, and
        // the logo and greeting are left as they were.
        if (TextUtils.isEmpty(searchText)) {
            loadingSpinner.setVisibility(View.GONE);
            adapter.setPharmacies(null);
            updateResultsVisibility(false);
        }
        else {
            // Declared final because the anonymous listener captures it, and both outcomes report
            // the same search text.
            final FindPharmacyContext findPharmacyContext = new FindPharmacyContext();
            findPharmacyContext.setSearchText(searchText);

            JsonRequest.ResponseListener<ArrayList<PharmacySearchResult>> listener = new JsonRequest.ResponseListener<ArrayList<PharmacySearchResult>>() {
                @Override
                public void onResponse(ArrayList<PharmacySearchResult> items) {
                    AnalyticsTracker.getInstance().trackActionAsyncWithContexts(NetworkEvent.SEARCH_LOCATIONS, findPharmacyContext);

                    loadingSpinner.setVisibility(View.GONE);
                    // An empty or null reply gives the adapter a count of 0, so the call below
                    // shows the no-results label instead of the list.
                    adapter.setPharmacies(items);

                    updateResultsVisibility(false);
                    // The header switches to the results title only on a reply, even an empty one;
                    // the error path leaves the header alone.
                    logo.setVisibility(View.GONE);
                    greetingLabel.setVisibility(View.GONE);
                    resultsTitle.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(VolleyError error) {
                    AnalyticsTracker.getInstance().trackActionWithContexts(NetworkEvent.SEARCH_LOCATIONS, findPharmacyContext);

                    loadingSpinner.setVisibility(View.GONE);
                    // Clearing the adapter makes the count 0, so updateResultsVisibility(true)
                    // hides the list and shows the network-error text instead of stale results.
                    adapter.setPharmacies(null);
                    updateResultsVisibility(true);
                }
            };

            RequestManager manager = RequestManager.getInstance();
            LocationsRequest request = new LocationsRequest(getApplicationContext(), searchText, listener);
            manager.addRequest(getApplicationContext(), request);
        }
    }

    /**
     * The label text is set even when the label stays hidden; for example, 3 items with false
     * shows the list and hides the no-results text, while 0 items with true hides the list and
     * shows the network-error text.
     */
    private void updateResultsVisibility(boolean showNetworkError) {
        int size = adapter.getItemCount();
        boolean hasResults = size > 0;
        int emptyVis = hasResults ? View.GONE : View.VISIBLE;
        int listVis = hasResults ? View.VISIBLE : View.GONE;
        int errorTextId = showNetworkError ? R.string.search_network_error : R.string.search_no_results;
        emptyState.setText(errorTextId);
        emptyState.setVisibility(emptyVis);
        locationList.setVisibility(listVis);
    }

    @Override
    public void onBackPressed() {
        // Back moves the whole task to the background instead of finishing, so this screen stays
        // on the stack.
        moveTaskToBack(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Only debug builds set the orientation to unspecified here; other builds keep whatever
        // orientation was already requested.
        if (BuildInfo.isDebugBuild(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        this.locationList = findViewById(R.id.location_list);
        this.emptyState = findViewById(R.id.empty_state);
        this.loadingSpinner = findViewById(R.id.loading_spinner);
        this.logo = findViewById(R.id.logo);
        this.greetingLabel = findViewById(R.id.greeting_label);
        this.resultsTitle = findViewById(R.id.results_title);
        this.searchInput = findViewById(R.id.input);
        this.searchButton = findViewById(R.id.search_button);

        // A vertical list in normal top-to-bottom order.
        locationList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new PharmacyAdapter();
        locationList.setAdapter(adapter);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });

        KeyboardUtils.setAutoCompleteCallback(searchInput, new KeyboardUtils.AutoCompleteCallback() {
            @Override
            public void onAutoComplete() {
                performSearch();
            }
        });

        // Touching the list only hides the keyboard; returning false lets the list still handle
        // scrolling and taps.
        locationList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardUtils.hideKeyboard(SearchActivity.this, searchInput);
                return false;
            }
        });

        LoaderManager loaderManager = getSupportLoaderManager();
        LoaderManager.LoaderCallbacks<SessionData> callbacks = new LoaderManager.LoaderCallbacks<SessionData>() {
            @Override
            public Loader<SessionData> onCreateLoader(int id, Bundle args) {
                return new RxDataLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(Loader<SessionData> loader, SessionData data) {
                // Missing session data or a missing pharmacy leaves the search screen open.
                if (data == null) return;

                Pharmacy profile = data.getPharmacy();
                if (profile == null) return;

                // A pharmacy is already selected, so searching is not needed
                String pharmacyId = profile.getPharmacyId();
                if (pharmacyId != null) finish();
            }

            @Override
            public void onLoaderReset(Loader<SessionData> loader) {
            }
        };

        // The loader has id 0 and takes no arguments; initLoader reuses an existing loader with
        // that id instead of creating a new one.
        loaderManager.initLoader(0, null, callbacks);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page view is recorded only while the tracker's debug flag is off, and
        // PharmacyViewHolder.selectPharmacy switches that flag on.
        if (!AnalyticsTracker.getInstance().getDebugEnabled()) {
            AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_SEARCH);
        }
    }
}
