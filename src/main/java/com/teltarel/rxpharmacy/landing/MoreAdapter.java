package com.teltarel.rxpharmacy.landing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.TabInfo;

import java.util.ArrayList;

/**
 * Adapter displays the less common features available for
 * navigation.
 */
public class MoreAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Collection of features to display.
     */
    protected ArrayList<TabInfo> items;

    /**
     * Default constructor. Sets the initial feature items.
     */
    public MoreAdapter() {
        // createItems runs first so setItems receives the fixed list.
        super();

        // Establish content
        items = createItems();
        setItems(items);
    }

    /**
     * Bind the feature found at the specified position.
     * @param holder View holder to bind information too
     * @param position Feature position to lookup
     */
    private void bindItem(FeatureViewHolder holder, int position) {

        // Identify feature being described
        TabInfo feature = items.get(position);

        // Bind info into holder
        holder.bind(feature, null, false);
    }

    /**
     * Retrieves the number of items available for display.
     * @return Size of item array
     */
    @Override
    public int getItemCount() {
        return (items == null)? 0: items.size();
    }

    /**
     * Outfits the requested position with information
     * @param holder Empty view for binding
     * @param position Location of data in adapter
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Make sure the ViewHolder type is what we expect
        if(!(holder instanceof FeatureViewHolder))
            return;

        // Cast to the appropriate view holder
        FeatureViewHolder featureHolder = (FeatureViewHolder) holder;

        // Bind information to the specified item
        bindItem(featureHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder
    onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater =
                LayoutInflater.from(context);
        View featureView =
                inflater.inflate(R.layout.sidebar_feature_item, parent, false);
        // Every row uses the sidebar layout and a plain FeatureViewHolder, so the alternate icon
        // is shown.
        return new FeatureViewHolder(featureView);
    }

    /**
     * Establish the initial collection of items to display.
     * This does not build the UI, just the model data backing the UI.
     * @return Collection of features to display
     */
    protected ArrayList<TabInfo> createItems() {

        // Add more features to array
        ArrayList<TabInfo> features = new ArrayList<>();

        // Fixed set of feature types
        features.add(new TabInfo(4));
        // Type 5 here opens the coupon link from the tap handler, not CouponActivity.
        features.add(new TabInfo(7));
        features.add(new TabInfo(5));
        features.add(new TabInfo(6));
        features.add(new TabInfo(3));
        features.add(new TabInfo(10));
        features.add(new TabInfo(9));

        // Order here is display order.
        return features;
    }

    /**
     * Assigns a new collection of features to the adapter.
     * @param newFeatures New features to associate with current view
     */
    public void setItems(ArrayList<TabInfo> newFeatures) {
        // Replacing the list refreshes the whole view.
        items = newFeatures;
        notifyDataSetChanged();
    }
}
