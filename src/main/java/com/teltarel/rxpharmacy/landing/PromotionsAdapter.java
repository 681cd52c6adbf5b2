package com.teltarel.rxpharmacy.landing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.PharmacyBanner;

import java.util.ArrayList;

/**
 * This adapter displays all the promotions available for the customer.
 */
public class PromotionsAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * List of available promotions loaded from pharmacy database.
     */
    private ArrayList<PharmacyBanner> promotions;

    /**
     * Binds the promotion associated with the specified position.
     * @param holder Holder item to bind promotion information to
     * @param position Position of holder in adapter
     */
    private void bindItem(PromotionHolder holder, int position) {
        // The list must be non-null here; a zero count keeps this from being called while it is
        // null.
        holder.bind(promotions.get(position));
    }

    /**
     * Computes the number of promotions available for customer.
     * @return Count of available promotions
     */
    @Override
    public int getItemCount() {
        // A null list, before the loader delivers, shows as empty.
        return (promotions == null)? 0: promotions.size();
    }

    /**
     * Invoked to bind promotion item.
     * @param holder Holder to bind information to
     * @param position Position of holder in adapter
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Determine which view we're going to update
        if (!(holder instanceof PromotionHolder))
            return;

        // Bind
        bindItem((PromotionHolder)holder, position);
    }

    /**
     * Invoked to create a new holder for a position.
     * @param parent Item to dock view within
     * @param viewType Type of view to create
     * @return PromotionHolder instance for rendering promotions
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Establish base context for view creation
        LayoutInflater inflater =
                LayoutInflater.from(parent.getContext());

        // Inflate the layout
        View itemView =
                inflater.inflate(R.layout.landing_promotion_item, parent, false);
        // The second argument differs from the single-argument constructor the landing adapter
        // uses for its promotion row.
        return new PromotionHolder(itemView, false);
    }

    /**
     * Establishes promotions to display in adapter.
     * @param newPromotions Promotions to display
     */
    public void setItems(ArrayList<PharmacyBanner> newPromotions) {
        promotions = newPromotions;
        // The list reference is kept, not copied, so later changes by the caller show on the next
        // refresh.
        notifyDataSetChanged();
    }
}
