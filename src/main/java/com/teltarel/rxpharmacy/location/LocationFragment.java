/*
 * Shows the pharmacy locations list. onAttach keeps the application context, onCreateView creates
 * the LocationAdapter with stable ids, and onActivityCreated starts a loader whose
 * LocationListLoader result goes to adapter.setLocations. The fragment lifecycle runs these in
 * that order, so both the context and the adapter exist before any load result arrives. Each
 * resume records a page view for the locations page.
 */
package com.teltarel.rxpharmacy.location;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.model.LocationList;
import com.teltarel.rxpharmacy.database.loader.LocationListLoader;

public class LocationFragment extends Fragment {
    private RecyclerView locationList;
    private LocationAdapter adapter;
    private Context appContext;

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses an existing loader with this id, so a recreated fragment gets the last
        // result again instead of starting a new load.
        getLoaderManager().initLoader(9, null, new LoaderManager.LoaderCallbacks<LocationList>() {
            @Override public Loader<LocationList> onCreateLoader(
                int id,
                Bundle args)
            {
                return new LocationListLoader(appContext);
            }

            @Override public void onLoadFinished(
                Loader<LocationList> loader,
                LocationList result)
            {
                adapter.setLocations(result);
            }

            // Nothing is released on reset, because the adapter keeps its own built item list.
            @Override public void onLoaderReset(Loader<LocationList> loader) {}
        });
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);

        appContext = context.getApplicationContext();
    }

    @Override public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        View view = inflater.inflate(
            R.layout.fragment_location,
            container,
            false);

        locationList = view.findViewById(R.id.location_list);
        adapter = new LocationAdapter();
        // Stable ids must be set before the adapter is attached to the RecyclerView, which rejects
        // the change once observers are registered.
        adapter.setHasStableIds(true);
        locationList.setAdapter(adapter);

        return view;
    }

    @Override public void onResume() {
        super.onResume();

        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_LOCATIONS);
    }
}
