package com.teltarel.rxpharmacy.location;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.model.LocationList;
import com.teltarel.rxpharmacy.database.loader.LocationListLoader;

/**
 * Fragment showing the pharmacy locations, filled from a loader into LocationAdapter.
 */
public class LocationFragment extends b.k.a.d_2 {
    private RecyclerView locationList;
    private LocationAdapter adapter;
    private Context appContext;

    @Override public void X(Bundle savedInstanceState) {
        super.X(savedInstanceState);

        // Loader id 9 identifies this locations loader; its result replaces the adapter's whole
        // list.
        y().c(9, null, new b.n.a.a_2.a_3<LocationList>() {
            @Override public b.n.b.b_2<LocationList> b(
                int id,
                Bundle args)
            {
                // appContext is set in the attach callback, which the fragment lifecycle calls
                // before this creation callback.
                return new LocationListLoader(appContext);
            }

            @Override public void a(
                b.n.b.b_2<LocationList> loader,
                LocationList result)
            {
                // The adapter is created in the view callback; a result delivered before the view
                // exists would find it null.
                adapter.setLocations(result);
            }

            @Override public void c(b.n.b.b_2<LocationList> loader) {}
        });
    }

    @Override public void a0(Context context) {
        super.a0(context);

        appContext = context.getApplicationContext();
    }

    @Override public View h0(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        View view = inflater.inflate(
            R.layout.fragment_location,
            container,
            false);

        locationList = (RecyclerView) view.findViewById(R.id.location_list);
        adapter = new LocationAdapter();
        // Stable ids are on, so the adapter's id method must return a consistent value per
        // location.
        adapter.s(true);
        locationList.setAdapter(adapter);

        return view;
    }

    @Override public void x0() {
        super.x0();

        // A page view is recorded each time the fragment comes back to the foreground, not only on
        // first display.
        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_LOCATIONS);
    }
}
