/*
 * Renders one fulfillment group as a list of medication rows plus a recipient line. The
 * constructor inflates the layout and caches the two child views. Each bind call clears any
 * earlier rows before adding one inflated row per item, so the same instance can be rebound
 * safely.
 */
package com.teltarel.rxpharmacy.orderhistory;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.Fulfillment;

public class OrderDetailView extends RelativeLayout {
    private LinearLayout medicationList;
    private TextView recipientView;

    public OrderDetailView(final Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.order_detail_item, this);

        medicationList = findViewById(R.id.medicationListLinearLayout);
        recipientView = findViewById(R.id.orderRecipient);
    }

    /**
     * Rebuilds the rows from the group's items in order, then sets the recipient text from the
     * group's name.
     */
    public void bind(final Fulfillment.FulfillmentGroup profile) {
        if (medicationList.getChildCount() > 0) {
            // Reset view
            medicationList.removeAllViews();
        }

        for (Fulfillment.FulfillmentItem medication : profile.getItems()) {
            // The row is inflated with a null parent and attached afterwards with addView, so each
            // row is a separate view added to the list.
            View v = inflate(getContext(), R.layout.order_detail_med_list_item, null);

            TextView medicationNameView = v.findViewById(R.id.medicationName);
            // A name counts as missing when it is empty or holds the literal string "null"; the
            // row then shows the Rx number instead.
            boolean hasName = TextUtils.isEmpty(medication.getRxName()) == false
                    && medication.getRxName().equals("null") == false;
            medicationNameView.setText(hasName ? medication.getRxName() :
                    medication.getRxNumber());

            Context context = getContext().getApplicationContext();
            // Checked items use the normal form text color and unchecked items use the error
            // color.
            medicationNameView.setTextColor(androidx.core.content.ContextCompat.getColor(context,
                    medication.isChecked() ? R.color.form_text : R.color.form_error));

            medicationList.addView(v);
        }

        Context context = getContext().getApplicationContext();
        recipientView.setText(context.getString(R.string.number_of_order_recipients_single_profile,
                profile.getName()));
    }
}
