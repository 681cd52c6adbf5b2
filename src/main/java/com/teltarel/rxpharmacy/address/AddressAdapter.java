/*
 * RecyclerView adapter that shows a list of Address rows, one AddressViewHolder each. setAddresses
 * replaces the list and redraws every row. Each row's background is chosen from its position and
 * the total count.
 */
package com.teltarel.rxpharmacy.address;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.model.Address;

import java.util.ArrayList;

public class AddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Address> addresses;

    private void bindAddress(AddressViewHolder addressViewHolder, int i) {
        // The background resource depends on both the row count and this row's position, e.g.
        // first or last rows can differ from middle ones.
        int listItemBackground = CommonUtils.getListItemBackground(getItemCount(), i);
        addressViewHolder.itemView.setBackgroundResource(listItemBackground);
        addressViewHolder.bind(this.addresses.get(i));
    }

    @Override
    public int getItemCount() {
        // Before setAddresses is called, or after it is given null, the list shows zero rows.
        if (this.addresses == null) {
            return 0;
        }
        return this.addresses.size();
    }

    /**
     * The list fragment turns stable ids on, so each row is keyed by its address id.
     */
    @Override
    public long getItemId(int i) {
        // Two different address ids that happen to share a hashCode would get the same row id.
        return this.addresses.get(i).getAddressId().hashCode();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof AddressViewHolder) {
            bindAddress((AddressViewHolder) viewHolder, i);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new AddressViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.address_item, viewGroup, false));
    }

    public void setAddresses(ArrayList<Address> addresses) {
        this.addresses = addresses;
        // The whole list is redrawn, with no item-level change animations.
        notifyDataSetChanged();
    }
}
