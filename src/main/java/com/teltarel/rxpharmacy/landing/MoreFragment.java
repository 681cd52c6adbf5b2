package com.teltarel.rxpharmacy.landing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;

/**
 * This fragment is responsible for displaying all the
 * known app features to make them more discoverable.
 */
public class MoreFragment extends Fragment {

    /**
     * Recycler view used to display features.
     */
    private RecyclerView featureRecycler;

    /**
     * Adapter used to bind data to views.
     */
    private MoreAdapter moreAdapter;

    /**
     * Binds all of the views for the fragment when they
     * become available.
     * @param content Content view to find
     */
    private void bindViews(View content) {
        // Verify content
        if(content == null)
            return;

        // Locate significant views
        featureRecycler = content.findViewById(R.id.feature_recycler_view);
    }

    /**
     * Invoked to create fragment content.
     * @param layoutInflater Factory to use for expanding layout content
     * @param parent Item to dock content within
     * @param savedInstanceState Artifacts from previous instance if available
     * @return Content view for display to user
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        // Expand view content
        View content = layoutInflater.inflate(R.layout.fragment_more, parent, false);

        // Bind views for content
        bindViews(content);

        // Add the adapter to the recycler view
        moreAdapter = new MoreAdapter();
        // featureRecycler is used without a null check, so the layout must contain
        // feature_recycler_view.
        featureRecycler.setAdapter(moreAdapter);
        return content;
    }
}
