/*
 * Draws one HoursItem as a day label and a time text. The label is hidden when the item says so,
 * and both texts are bold when CommonUtils.isDayOfWeek accepts the entry's day.
 */
package com.teltarel.rxpharmacy.location;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.model.StoreHours;

public class HoursViewHolder extends RecyclerView.ViewHolder {
    private TextView dayView;
    private TextView timeView;
    private Context appContext;

    public HoursViewHolder(View itemView) {
        super(itemView);
        appContext = itemView.getContext().getApplicationContext();

        dayView = itemView.findViewById(R.id.day);
        timeView = itemView.findViewById(R.id.time);
    }

    public void bind(HoursItem hoursItem) {
        StoreHours hours = hoursItem.getHours();
        String day = null;
        String hoursText = null;

        // Typefaces are reset on every bind because a recycled row may still be bold from an
        // earlier entry.
        dayView.setTypeface(Typeface.DEFAULT);
        timeView.setTypeface(Typeface.DEFAULT);
        // INVISIBLE rather than GONE keeps the label's space, so the time text keeps its position.
        dayView.setVisibility(hoursItem.isVisible() ? View.VISIBLE : View.INVISIBLE);

        // With null hours, both texts are set to null.
        if (hours != null) {
            day = hours.getDayName();
            hoursText = hours.getHoursText(appContext);

            if (CommonUtils.isDayOfWeek(hours.getDayOfWeek())) {
                dayView.setTypeface(Typeface.DEFAULT_BOLD);
                timeView.setTypeface(Typeface.DEFAULT_BOLD);
            }
        }

        dayView.setText(day);
        timeView.setText(hoursText);
    }
}
