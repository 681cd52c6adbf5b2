package com.teltarel.rxpharmacy.landing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.SessionData;

/**
 * This fragment displays the landing page for a pharmacy.
 */
public class LandingFragment extends Fragment {

    /**
     * Application context stored for loading data.
     */
    private Context appContext;

    /**
     * Adapter for displaying feature icons.
     */
    private LandingAdapter landingAdapter;

    /**
     * Recycler view to use to display promoted features.
     */
    private RecyclerView promotedRecycler;

    /**
     * Establishes the view content associated with the specified session data.
     * @param sessionData Session data to present
     */
    private void bindContent(SessionData sessionData) {
        // Check session data and pharmacy to
        // see if information can be updated
        if(sessionData == null)
            return;
        // A session without a pharmacy leaves the current content untouched rather than clearing
        // it.
        Pharmacy ph = sessionData.getPharmacy();
        if(ph == null)
            return;

        // The session's active promotion is passed as the banner shown under the logo.
        landingAdapter.setContent(ph, sessionData.getBanner());
    }

    /**
     * Invoked to restore any data from the specified saved state.
     * @param savedState Previously saved state
     */
    @Override
    public void onActivityCreated(Bundle savedState) {
        // Ensure base class onActivityCreated is invoked first
        super.onActivityCreated(savedState);

        // Restore any adapter data
        landingAdapter.restoreState(savedState);

        // Establish the callback for handling loader events
        LoaderManager.LoaderCallbacks<SessionData> loaderCallbacks =
                new LoaderManager.LoaderCallbacks<SessionData>() {

            /**
             * Initializes a new loader for retrieving active session
             * data for contents of landing page.
             * @param loaderId Identifier of loader to create
             * @param optionalData Optional data to pass to loader for processing
             * @return Loader to use to load session data
             */
            @Override
            public Loader<SessionData> onCreateLoader(int loaderId, Bundle optionalData) {
                // appContext comes from onAttach, which runs before this callback, so it is set.
                return new RxDataLoader(appContext);
            }

            /**
             * Invoked after data has been loaded from database.
             * @param loader Loader responsible for the loading operation
             * @param sessionData Resulting session data
             */
            @Override
            public void onLoadFinished(Loader<SessionData> loader, SessionData sessionData) {
                bindContent(sessionData);
            }

            /**
             * Invoked to release data bound by loader.
             * @param loader Loader to release resources for
             */
            @Override
            public void onLoaderReset(Loader<SessionData> loader) {
                // Nothing to do
            }
        };

        // Initialize all the loaders and begin the prime content loading process
        LoaderManager loaderManager = getLoaderManager();
        // Id 0 reuses an existing loader across recreation, so data is delivered again instead of
        // reloaded.
        loaderManager.initLoader(0, null, loaderCallbacks);
    }

    /**
     * Invoked to capture context for this fragment.
     * @param context Context to capture
     */
    @Override
    public void onAttach(Context context) {
        // The application context is kept instead of the activity so the loader does not hold the
        // activity.
        super.onAttach(context);

        // Save the application context for the loader
        appContext = context.getApplicationContext();
    }

    /**
     * Invoked to create landing fragment content.
     * @param layoutInflater Factory to use for expanding layout content
     * @param parent Item to dock content within
     * @param savedInstanceState Artifacts from previous instance if available
     * @return Content view for display to user
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        // Expand view content
        View content = layoutInflater.inflate(R.layout.fragment_landing, parent, false);

        // Setup promoted recycler startup conditions
        promotedRecycler = content.findViewById(R.id.promoted_recycler_view);

        // Add the adapter to the recycler view
        // and setup the display layout
        Context context = appContext;
        // This uses appContext captured in onAttach, which must run before onCreateView.
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        promotedRecycler.setLayoutManager(layoutManager);

        // Add the adapter after setting the layout
        landingAdapter = new LandingAdapter();
        // landingAdapter is created here, so onActivityCreated, which restores state into it,
        // must run after onCreateView.
        promotedRecycler.setAdapter(landingAdapter);

        return content;
    }

    /**
     * Invoked to save fragment state previously bound in {@link #onActivityCreated(Bundle)}
     * @param outState Bundle to save artifacts to
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // landingAdapter is assumed to exist; saving before onCreateView has run would fail.
        super.onSaveInstanceState(outState);

        // Save any adapter content to bundle
        landingAdapter.saveState(outState);
    }
}
