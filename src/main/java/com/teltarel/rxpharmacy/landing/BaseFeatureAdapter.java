package com.teltarel.rxpharmacy.landing;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.TabInfo;

import java.util.ArrayList;

/**
 * This class is responsible for displaying a RecyclerView
 * where each item is a docking for a pharamcy feature.
 */
public abstract class BaseFeatureAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Collection of features to display.
     */
    protected ArrayList<TabInfo> items;

    /**
     * Pharmacy used to draw icons with dynamic color change.
     */
    protected Pharmacy pharmacy;

    /**
     * Flag to indicate whether to highlight various features as unread.
     */
    private boolean highlightUnread = false;

    /**
     * Default constructor. Sets the initial feature items.
     */
    public BaseFeatureAdapter() {
        // createItems is abstract and runs here, before any subclass field initializers, so
        // overrides must not read subclass fields.
        super();

        // Establish content
        items = createItems();
        // setItems also notifies observers; none are attached yet during construction.
        setItems(items);
    }

    /**
     * Bind the feature found at the specified position.
     * @param holder View holder to bind information too
     * @param position Feature position to lookup
     */
    private void bindItem(FeatureViewHolder holder, int position) {

        // Check if a pharmacy is set
        Pharmacy pharm = pharmacy;
        // A null pharmacy yields a null color, which leaves the icon tint unchanged.
        Integer primary = (pharm != null)? pharm.getPrimaryColor(): null;

        // Identify feature being described
        TabInfo feature = items.get(positionToIndex(position));

        // Bind info into holder
        holder.bind(feature, primary, highlightUnread);
    }

    /**
     * Converts the specified adapter position to one suitable
     * as an index to the backing items array list
     * @param position Adapter position
     * @return Corresponding items array list index
     */
    protected abstract int positionToIndex(int position);

    /**
     * Establish the initial collection of items to display.
     * This does not build the UI, just the model data backing the UI.
     * @return Collection of features to display
     */
    protected abstract ArrayList<TabInfo> createItems();

    /**
     * Retrieves the number of items available for display.
     * @return Size of item array
     */
    @Override
    public int getItemCount() {
        // A null list is reported as zero items rather than failing.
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

    /**
     * Assigns a new collection of features to the adapter.
     * @param newFeatures New features to associate with current view
     */
    public void setItems(ArrayList<TabInfo> newFeatures) {
        items = newFeatures;
        // A full data change is signalled because the whole list reference is replaced, not
        // edited.
        notifyDataSetChanged();
    }
}
