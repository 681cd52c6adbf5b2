/*
 * Backs the pharmacy location list, where a selected row shows its action and hours sections.
 * setLocations records the list's selected location and hands the building of the LocationItem
 * list to RxHelper.runSingle; the callback replaces locationItems and redraws. Each bind compares
 * the row's location with selectedLocation, then passes RxHelper an updateSelection action and a
 * holder bind. A tap on an unselected row deselects and collapses every other row in
 * selectLocation, then redraws all rows.
 */
package com.teltarel.rxpharmacy.location;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.LocationList;
import com.teltarel.rxpharmacy.rx.RxHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public class LocationAdapter extends RecyclerView.Adapter<LocationViewHolder> {
    private ArrayList<LocationItem> locationItems;
    private PharmacyLocation selectedLocation;

    /**
     * The background comes from CommonUtils.getListItemBackground, which is given the row count as
     * well as the position.
     */
    private void bindLocationItem(final LocationViewHolder holder, int position) {
        int background = CommonUtils.getListItemBackground(
            getItemCount(),
            position);

        holder.itemView.setBackgroundResource(background);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The position is read when the tap happens, because the bound position can be out
                // of date after the list changes. NO_POSITION means the row is no longer in the
                // adapter.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                LocationItem item = locationItems.get(position);
                // Tapping the row that is already selected does nothing.
                if (item.isSelected()) {
                    return;
                }

                item.setSelected(true);
                item.setExpanded(false);

                selectLocation(item, position);
            }
        });

        LocationItem locationItem = locationItems.get(position);
        // selected reflects the stored selected location, not the item's own flag. It drives the
        // holder's favorite check box, while the item's flag drives which sections show.
        boolean selected = isSelected(locationItem.getLocation());

        applySelection(holder, locationItem, position, selected);
    }

    /**
     * Does nothing when no selected location is stored. Otherwise the row is collapsed in every
     * case, so each rebind closes an expanded row.
     */
    private void updateSelection(boolean selected, int position) {
        if (selectedLocation == null) {
            return;
        }

        // An item becomes selected only when no other item already is.
        boolean isSelected = (selected && !hasOtherSelection(position)) ?
            true : locationItems.get(position).isSelected();
        locationItems.get(position).setSelected(isSelected);
        locationItems.get(position).setExpanded(false);
    }

    private void applySelection(
        final LocationViewHolder holder,
        final LocationItem locationItem,
        final int position,
        final boolean selected)
    {
        // holder.bind reads the item's selected and expanded flags, which updateSelection sets in
        // the first action.
        RxHelper.runCompletableThen(new Action() {
            @Override public void run() {
                updateSelection(selected, position);
            }
        }, new Action() {
            @Override public void run() {
                holder.bind(locationItem, selected);
            }
        });
    }

    private void selectLocation(final LocationItem item, final int position) {
        RxHelper.runCompletableThen(new Action() {
            @Override public void run() {
                // Every row is collapsed and only the tapped row stays selected. The whole list is
                // then redrawn, so the previously selected row closes as well.
                for (int i = 0; i < locationItems.size(); i++) {
                    LocationItem locationItem = null;

                    if (i == position) {
                        item.setSelected(true);
                        locationItem = item;
                    } else {
                        locationItems.get(i).setSelected(false);
                        locationItem = locationItems.get(i);
                    }

                    locationItem.setExpanded(false);
                }
            }
        }, new Action() {
            @Override public void run() {
                notifyDataSetChanged();
            }
        });
    }

    private ArrayList<LocationItem> buildLocationItems(LocationList locations) {
        ArrayList<LocationItem> items = new ArrayList<>();

        // A null list yields an empty item list, so the adapter then shows no rows rather than
        // keeping the old ones.
        if (locations != null) {
            List<PharmacyLocation> pharmacyLocations
                = locations.getLocations();

            for (PharmacyLocation pharmacyLocation : pharmacyLocations) {
                items.add(new LocationItem(pharmacyLocation));
            }
        }

        return items;
    }

    private void loadLocations(LocationList locationList) {
        RxHelper.runSingle(createLoadTask(locationList), createLoadCallback());
    }

    private Callable<ArrayList<LocationItem>> createLoadTask(
        final LocationList locationList)
    {
        return new Callable<ArrayList<LocationItem>>() {
            @Override public ArrayList<LocationItem> call() {
                return buildLocationItems(locationList);
            }
        };
    }

    private Consumer<ArrayList<LocationItem>> createLoadCallback() {
        return new Consumer<ArrayList<LocationItem>>() {
            @Override public void accept(ArrayList<LocationItem> value) {
                locationItems = value;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Returns true when the row's id equals the stored selected id, or when the list holds exactly
     * one row. Example: with one row whose id is B and a stored selected id A, the result is still
     * true. With no stored selection, or an empty selected id, it is false.
     */
    private boolean isSelected(PharmacyLocation currentLocation) {
        if (selectedLocation == null) {
            return false;
        }

        if (currentLocation == null) {
            return false;
        }

        String selectedLocationId = selectedLocation.getLocationId();
        if (TextUtils.isEmpty(selectedLocationId)) {
            return false;
        }

        String currentLocationId = currentLocation.getLocationId();
        boolean idMatch = selectedLocationId.equals(currentLocationId);

        boolean hasSingleItem =
            (!CommonUtils.isEmptyCollection(locationItems)) &&
                locationItems.size() == 1;

        return (idMatch || hasSingleItem);
    }

    /**
     * Scans every row except excludingPosition for a selected flag that is set.
     */
    private boolean hasOtherSelection(int excludingPosition) {
        for (int i = 0; i < locationItems.size(); i++) {
            if (i == excludingPosition) {
                continue;
            }

            LocationItem locationItem = locationItems.get(i);
            if (locationItem.isSelected()) {
                return true;
            }
        }

        return false;
    }

    @Override public void onBindViewHolder(
        LocationViewHolder holder,
        int position)
    {
        bindLocationItem(holder, position);
    }

    @Override public LocationViewHolder onCreateViewHolder(
        ViewGroup parent,
        int viewType)
    {
        View itemView = LayoutInflater
            .from(parent.getContext())
            .inflate(R.layout.location_item, parent, false);

        return new LocationViewHolder(itemView);
    }

    public void setLocations(LocationList locationList) {
        // The selected location is stored before the items are built, so the binds that follow the
        // reload compare against it.
        selectedLocation = (locationList == null ? null :
            locationList.getSelectedLocation());
        loadLocations(locationList);
    }

    @Override public int getItemCount() {
        return (locationItems == null ? 0 : locationItems.size());
    }

    /**
     * The fragment turns on stable ids, so each row's id comes from its location's hashCode. 0 is
     * returned while no list is loaded.
     */
    @Override public long getItemId(int position) {
        return (locationItems == null ? 0 :
            locationItems.get(position).getLocation().hashCode());
    }
}
