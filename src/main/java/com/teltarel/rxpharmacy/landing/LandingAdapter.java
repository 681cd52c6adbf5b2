package com.teltarel.rxpharmacy.landing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacyBanner;
import com.teltarel.rxpharmacy.model.TabInfo;

import java.util.ArrayList;

/**
 * This class is responsible for displaying a RecyclerView
 * where each item is a docking for a pharamcy feature.
 */
public class LandingAdapter
        extends BaseFeatureAdapter {

    /**
     * Active promotion to display.
     */
    private PharmacyBanner promotion;

    /**
     * Binding action used for pharmacy logo display.
     */
    private LogoViewHolder logoHolder;

    /**
     * Initial state data used for resetting and binding
     * logo properly.
     */
    private Bundle savedState;

    /**
     * Binds the promotion associated with the specified position.
     * @param holder Holder item to bind promotion information to
     * @param position Position of holder in adapter
     */
    private void bindPromotion(PromotionHolder holder, int position) {
        // The position is not used; there is at most one promotion, always at position 1.
        holder.bind(promotion);
    }

    /**
     * Stores the state of the view.
     * @param state State bundle to edit
     */
    public void saveState(Bundle state) {
        // Save state of the logo view
        if(logoHolder != null)
            logoHolder.saveState(state);
    }

    /**
     * Establish content for the current view.
     * @param pharmacy Pharmacy settings to use
     * @param activePromotion Promotion settings to use
     */
    public void setContent(Pharmacy pharmacy, PharmacyBanner activePromotion) {
        // Setting pharmacy enables icon tinting with its primary color in the base adapter.
        this.pharmacy = pharmacy;
        promotion = activePromotion;

        // Apply logo
        if(logoHolder != null)
            logoHolder.bindLogo(pharmacy);

        // Update the list
        notifyDataSetChanged();
    }

    /**
     * Retrieves the number of items available for display.
     * @return Size of item array
     */
    @Override
    public int getItemCount() {
        // Add extra space for the pharmacy logo
        int extra = 1;
        // With a promotion, two rows sit before the features: 3 features give 5 rows, without it
        // 4.
        if(promotion != null)
            extra++;

        // super.getItemCount() counts only the feature list.
        return super.getItemCount() + extra;
    }

    /**
     * Retrieves the view type corresponding to the specified position.
     * @param position Position of information in adapter
     * @return {@code ITEM_LOGO} for position 0, {@code ITEM_PROMOTION} for position
     * 1 if defined, {@code ITEM_FEATURE} otherwise
     */
    @Override
    public int getItemViewType(int position) {

        // If this is the first item,
        // we'll always show the logo
        if(position == 0)
            return LandingAdapter.ITEM_LOGO;

        // If this is the second item, we're either
        // expecting the promotion or the feature
        return (promotion != null && position == 1)?LandingAdapter.ITEM_PROMOTION: LandingAdapter.ITEM_FEATURE;
    }

    /**
     * Outfits the requested position with information
     * @param holder Empty view for binding
     * @param position Location of data in adapter
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Bind feature content if applicable
        super.onBindViewHolder(holder, position);

        // Determine which view we're going to update
        if (holder instanceof PromotionHolder) {
            // The base binding skips non-feature holders, so promotion rows are bound only here.
            bindPromotion((PromotionHolder)holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create the view used to display content
        Context context = parent.getContext();
        LayoutInflater inflater =
                LayoutInflater.from(context);
        View itemView = null;

        // Determine the resource to expand
        switch(viewType) {
            case ITEM_LOGO: {

                // Build logo view and restore any state that previously existed
                itemView = inflater.inflate(R.layout.landing_logo_item, parent, false);
                // The last created logo holder is kept for saveState and setContent; a recycled
                // replacement overwrites it.
                logoHolder = new LogoViewHolder(itemView);
                // State cached by restoreState is applied here in case the logo view did not exist
                // when state came in.
                logoHolder.restoreState(savedState);
                // The pharmacy may still be null, which clears the logo until setContent arrives.
                logoHolder.bindLogo(pharmacy);

                return logoHolder;
            }

            case ITEM_PROMOTION: {
                // Build the promotion for display
                itemView = inflater.inflate(R.layout.landing_promotion_item, parent, false);
                return new PromotionHolder(itemView);
            }
        }

        // Inflate the layout
        itemView = inflater.inflate(R.layout.landing_promoted_item, parent, false);
        // Every other view type, including ITEM_FEATURE, gets a promoted holder showing the main
        // icon and description.
        return new PromotedViewHolder(itemView);
    }

    /**
     * Converts the specified adapter position to one suitable
     * as an index to the backing items array list
     * @param position Adapter position
     * @return Corresponding items array list index
     */
    @Override
    protected int positionToIndex(int position) {
        // Position 0 is the logo, so position 1 maps to index 0 when no promotion is shown.
        int index = position - 1;

        // Take off an extra point if promotions
        // are showing below the logo
        if(promotion != null)
            index--;
        // With a promotion, position 2 maps to index 0.
        return index;
    }

    /**
     * Establish the initial collection of items to display.
     * This does not build the UI, just the model data backing the UI.
     * @return Collection of features to display
     */
    @Override
    protected ArrayList<TabInfo> createItems() {

        // Add promoted features to array
        ArrayList<TabInfo> features = new ArrayList<>();

        // Fixed set of promoted feature types
        features.add(new TabInfo(1));
        // Order here is display order after the logo and any promotion.
        features.add(new TabInfo(2));
        features.add(new TabInfo(4));
        return features;
    }

    /**
     * Attempts to restore the view state from the specified bundle.
     * Not all views will be created at the time this method is invoked,
     * so this method also caches the state for when the view is created.
     * @param state Bundle to read state info from
     */
    public void restoreState(Bundle state) {
        // Cache the state bundle in case the
        // view binds to this adapter later.
        savedState = state;

        // If the logo view has already been bound
        // then we can restore state to it immediately.
        if(logoHolder != null)
            logoHolder.restoreState(state);
    }

    /**
     * View for displaying the pharmacy logo.
     */
    public static final int ITEM_LOGO = 0;

    /**
     * View displays promotional content.
     */
    public static final int ITEM_PROMOTION = 1;

    /**
     * View that displays feature content.
     */
    public static final int ITEM_FEATURE = 2;
}
