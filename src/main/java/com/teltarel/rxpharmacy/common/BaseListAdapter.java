/*
 * Generic RecyclerView adapter base. It inflates one item layout per row, can set a background
 * chosen by position, and hands each list element to subclasses for binding. setItems replaces the
 * list and refreshes the whole view.
 */
package com.teltarel.rxpharmacy.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class BaseListAdapter<VH extends RecyclerView.ViewHolder, D> extends RecyclerView.Adapter<VH> {

    /**
     * Held by reference and not copied. Null counts as zero items, and changes made to the list
     * outside setItems send no notification.
     */
    protected List<D> items;

    /**
     * Return a view holder for the given inflated item view.
     */
    protected abstract VH createViewHolder(View convertView);

    /**
     * Return the resource id for the item layout for this adapter.
     */
    protected abstract int getLayoutRes();

    @Override
    public int getItemCount(){
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Stops binding when the list is null or empty.
        if(CommonUtils.isEmptyCollection(items)){
            return;
        }

        if (shouldShowBackground()) {
            // The background depends on both the total count and the row position, so each row's
            // choice uses the current size.
            int backgroundRes = CommonUtils.getListItemBackground(getItemCount(), position);
            holder.itemView.setBackgroundResource(backgroundRes);
        }

        D item = items.get(position);
        bindItem(item, holder);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext())
                .inflate(getLayoutRes(), parent, false);
        return createViewHolder(convertView);
    }

    protected abstract void bindItem(D item, VH holder);

    protected abstract boolean shouldShowBackground();

    public void setItems(List<D> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
