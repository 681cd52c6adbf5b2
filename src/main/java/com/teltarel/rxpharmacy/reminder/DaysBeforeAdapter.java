/*
 * Fills a spinner with the whole numbers 0 through 7 and shows each one as localized "days before"
 * text. getView and getDropDownView both go through bindView, which differs only in the layout it
 * inflates and turns the item into text through getDaysBeforeText.
 */
package com.teltarel.rxpharmacy.reminder;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltarel.a1587993880.R;

import java.util.ArrayList;

public class DaysBeforeAdapter extends ArrayAdapter<Integer> {
    public DaysBeforeAdapter(Context context) {
        super(context, R.layout.rx_spinner_item, R.id.spinner_text, new ArrayList());
        setDropDownViewResource(R.layout.rx_spinner_dropdown_item);
        ArrayList arrayList = new ArrayList();
        // Eight entries, from 0 to 7 inclusive; each position equals its value, so position 3
        // holds 3.
        for (int i = 0; i < 8; i++) {
            arrayList.add(Integer.valueOf(i));
        }
        clear();
        addAll(arrayList);
        notifyDataSetChanged();
    }

    private View bindView(int position, View convertView, ViewGroup parent, int layout) {
        // A recycled row is reused as it is; only a new one is inflated, and the layout must
        // contain spinner_text.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }
        TextView textView = convertView.findViewById(R.id.spinner_text);
        Integer num = getItem(position);
        textView.setText(num == null ? "" : getDaysBeforeText(num.intValue()));
        return convertView;
    }

    private String getDaysBeforeText(int days) {
        Resources resources = getContext().getResources();
        // Zero gets its own string; any other count uses the plural resource with the count as
        // both quantity and format argument, so 3 picks the plural form for 3 and fills in 3.
        return days == 0 ? resources.getString(R.string.zero_days_before) : resources.getQuantityString(R.plurals.number_of_days_before, days, Integer.valueOf(days));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, R.layout.rx_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, R.layout.rx_spinner_item);
    }
}
