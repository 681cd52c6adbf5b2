/*
 * Turns a pharmacy's list of StoreHours into the rows of a weekly hours list. setHours passes
 * RxHelper.runSingle a task that groups the schedules by day of week and wraps each entry in an
 * HoursItem. The callback then replaces hoursItems and refreshes the whole list. Until that first
 * callback, hoursItems is null and the list shows no rows.
 */
package com.teltarel.rxpharmacy.location;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.model.StoreHours;
import com.teltarel.rxpharmacy.rx.RxHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import io.reactivex.functions.Consumer;

public class HoursAdapter extends RecyclerView.Adapter<HoursViewHolder> {
    private ArrayList<HoursItem> hoursItems;

    /**
     * Swaps in the built list and redraws every row; no finer-grained change notifications are
     * sent.
     */
    private Consumer<ArrayList<HoursItem>> createUpdateCallback() {
        return new Consumer<ArrayList<HoursItem>>() {
            @Override public void accept(ArrayList<HoursItem> value) {
                hoursItems = value;
                notifyDataSetChanged();
            }
        };
    }

    private void bindHoursItem(HoursViewHolder holder, int position) {
        holder.bind(hoursItems.get(position));
    }

    /**
     * Rows follow the key iteration order of the map from CommonUtils.groupByDayOfWeek, with each
     * day's entries kept in list order. A key whose list is null is skipped.
     */
    private ArrayList<HoursItem> buildHoursItems(ArrayList<StoreHours> schedules) {
        ArrayList<HoursItem> items = new ArrayList<>();
        HashMap<Integer, ArrayList<StoreHours>> hoursMap = CommonUtils.groupByDayOfWeek(schedules);

        for (Integer day : hoursMap.keySet()) {
            ArrayList<StoreHours> hoursList = hoursMap.get(day);
            if (hoursList == null) {
                continue;
            }

            for (int i = 0; i < hoursList.size(); i++) {
                StoreHours storeHours = hoursList.get(i);
                HoursItem hoursItem = new HoursItem(storeHours);

                // With several entries for a day, the last one hides its day label.
                if (hoursList.size() > 1) {
                    // Example: with three entries for a day, the first two keep the visible flag
                    // set by the HoursItem constructor, and only the third is set hidden.
                    boolean hideItem = (i == hoursList.size() - 1);
                    if (hideItem) {
                        hoursItem.setVisible(false);
                    }
                } else {
                    hoursItem.setVisible(true);
                }

                items.add(hoursItem);
            }
        }

        return items;
    }

    private void loadHours(ArrayList<StoreHours> hours) {
        RxHelper.runSingle(createHoursTask(hours), createUpdateCallback());
    }

    private Callable<ArrayList<HoursItem>> createHoursTask(final ArrayList<StoreHours> hours) {
        return new Callable<ArrayList<HoursItem>>() {
            @Override public ArrayList<HoursItem> call() {
                return buildHoursItems(hours);
            }
        };
    }

    @Override public void onBindViewHolder(
        HoursViewHolder holder,
        int position)
    {
        bindHoursItem(holder, position);
    }

    @Override public HoursViewHolder onCreateViewHolder(
        ViewGroup parent,
        int viewType)
    {
        View view = LayoutInflater
            .from(parent.getContext())
            .inflate(R.layout.hours_item, parent, false);

        return new HoursViewHolder(view);
    }

    public void setHours(ArrayList<StoreHours> hours) {
        loadHours(hours);
    }

    @Override public int getItemCount() {
        // Reports zero rows while hoursItems is still null, before the first build has arrived.
        return (hoursItems == null ? 0 : hoursItems.size());
    }
}
