/*
 * Row view for one Address in the address list. bind fills the name and up to three address lines
 * and hides the name and second line when they are empty. Tapping the row opens
 * UpdateAddressActivity for whichever address was last bound.
 */
package com.teltarel.rxpharmacy.address;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.Address;

public class AddressViewHolder extends RecyclerView.ViewHolder {
    private Address address;
    private TextView line1View;
    private TextView line2View;
    private TextView line3View;
    private TextView nameView;

    public AddressViewHolder(View view) {
        super(view);
        this.nameView = view.findViewById(R.id.address_name);
        this.line1View = view.findViewById(R.id.address_line_one);
        this.line2View = view.findViewById(R.id.address_line_two);
        this.line3View = view.findViewById(R.id.address_line_three);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (!activity.isFinishing()) {
                        // The address is read when the tap happens, so a recycled row opens the
                        // address it currently shows; a null address is ignored by start.
                        UpdateAddressActivity.start(activity, AddressViewHolder.this.address);
                    }
                }
            }
        });
    }

    public void bind(Address address2) {
        String line2;
        String line1;
        String name;
        String line3;
        this.address = address2;
        if (address2 != null) {
            String addressName = address2.getAddressName();
            String addressLine1 = address2.getAddressLine1();
            String addressLine2 = address2.getAddressLine2();
            String cityLine = null;
            String city = address2.getCity();
            String state = address2.getState();
            String zipCode = address2.getZipCode();
            // The third line is shown only when city, state and zip code are all present.
            if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(state) && !TextUtils.isEmpty(zipCode)) {
                // For example city "Austin", state "TX" and zip "78701" give "Austin, TX 78701".
                cityLine = city + ", " + state + " " + zipCode;
            }
            line1 = addressLine1;
            line2 = addressLine2;
            name = addressName;
            line3 = cityLine;
        } else {
            // A null address clears every line, so a recycled row shows none of its old text.
            line2 = null;
            line1 = null;
            name = null;
            line3 = null;
        }
        // 8 is View.GONE and 0 is View.VISIBLE; line one and the city line are never hidden and
        // only get empty text.
        this.nameView.setVisibility(TextUtils.isEmpty(name) ? 8 : 0);
        this.line2View.setVisibility(TextUtils.isEmpty(line2) ? 8 : 0);
        this.nameView.setText(name);
        this.line1View.setText(line1);
        this.line2View.setText(line2);
        this.line3View.setText(line3);
    }
}
