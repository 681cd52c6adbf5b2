package com.teltarel.rxpharmacy.landing;

import android.view.View;
import android.widget.TextView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.TabInfo;

/**
 * This view holder displays information about a promoted feature.
 * This implementation uses the feature's main icon resource
 * instead of the alternate icon, and adds a description.
 */
public class PromotedViewHolder extends FeatureViewHolder {

    /**
     * Textual view for describing the feature at a greater level of
     * detail.
     */
    private TextView descriptionView;

    /**
     * Creates a new promoted feature view.
     * @param itemView Content view
     */
    public PromotedViewHolder(View itemView) {
        // The base constructor sets the click handler, so promoted rows navigate the same way.
        super(itemView);

        // Find representative views
        descriptionView = itemView.findViewById(R.id.description);
    }

    /**
     * Determines the resource id of the art asset that represents the
     * feature associated with this holder.
     * @return art asset resource id if available, 0 if currently unavailable
     */
    @Override
    protected int resolveIconRes(TabInfo feature) {
        // Unlike the base holder, promoted rows use the main icon.
        return feature.getIconRes();
    }

    /**
     * Outfits the view associated with this holder with information.
     * @param feature Information describing feature
     * @param unreadColor Color to tint the icon with, or null to leave it unchanged
     * @param highlightUnread Whether to highlight items as unread, set to false to ignore unread state
     */
    @Override
    public void bind(TabInfo feature, Integer unreadColor, boolean highlightUnread) {
        // Bind basic data using the super's type
        super.bind(feature, unreadColor, highlightUnread);

        // Now handle the additional description
        if(feature == null)
            return;

        // Erase description
        descriptionView.setText(null);

        // Verify display resources are available and set
        // visibility
        int descRes = feature.getDescriptionRes();
        // A zero or negative id means there is no description to show.
        boolean hasDescription = (descRes > 0);
        int visibleDescription = View.GONE;
        if(hasDescription) {
            descriptionView.setText(descRes);
            visibleDescription = View.VISIBLE;
        }
        // GONE collapses the space when there is no description.
        descriptionView.setVisibility(visibleDescription);
    }
}
