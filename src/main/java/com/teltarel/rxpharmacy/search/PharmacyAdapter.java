/*
 * Feeds a list of pharmacy search results into a RecyclerView, inflating search_location_item for
 * every row and binding it through PharmacyViewHolder. setPharmacies swaps the list reference and
 * redraws the whole list, and null is treated as an empty list.
 */
package com.teltarel.rxpharmacy.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.PharmacySearchResult;

import java.util.ArrayList;

public class PharmacyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is held by reference, not copied; when it is null, getItemCount reports 0.
     */
    private ArrayList<PharmacySearchResult> pharmacies;

    @Override
    public int getItemCount() {
        return pharmacies == null ? 0 : pharmacies.size();
    }

    private void bindItem(PharmacyViewHolder holder, int index) {
        PharmacySearchResult pharmacy = pharmacies.get(index);
        int count = getItemCount();
        holder.bind(index, pharmacy, count);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever creates PharmacyViewHolder, so every holder bound here
        // passes this check.
        if (holder instanceof PharmacyViewHolder) {
            PharmacyViewHolder pharmacyHolder = (PharmacyViewHolder)holder;
            bindItem(pharmacyHolder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = R.layout.search_location_item;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new PharmacyViewHolder(view);
    }

    public void setPharmacies(ArrayList<PharmacySearchResult> pharmacies) {
        this.pharmacies = pharmacies;
        notifyDataSetChanged();
    }
}
