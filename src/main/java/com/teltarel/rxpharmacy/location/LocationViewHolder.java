/*
 * Draws one pharmacy location row and handles its buttons. bind stores the LocationItem in
 * location, fills the name and passes the schedule to a nested HoursAdapter for the weekly list.
 * It also asks RxHelper to build today's hours text, which the callback writes into
 * currentHoursView. The item's selected flag shows the action and current-hours sections, and its
 * expanded flag shows the weekly list. The call, maps, favorite and expand handlers all read the
 * stored location, so they act on the row bound most recently.
 */
package com.teltarel.rxpharmacy.location;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.model.StoreHours;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.db.asynctask.UpdateAccountTask;
import com.teltarel.rxpharmacy.notification.NotificationHelper;
import com.teltarel.rxpharmacy.rx.RxHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import io.reactivex.functions.Consumer;

public class LocationViewHolder extends RecyclerView.ViewHolder {
    private FloatingActionButton callButton;
    private FloatingActionButton mapsButton;
    private CheckBox favoriteBox;
    private TextView nameView;
    private TextView currentHoursView;
    private AppCompatImageView expandIcon;
    private RecyclerView hoursList;
    private View callButtonLayout;
    private View mapsButtonLayout;
    private View favoriteView;
    private View expandButton;
    private View actionLayout;
    private View currentHoursLayout;
    private final Context appContext;
    private HoursAdapter hoursAdapter;
    private LocationItem location;

    /**
     * Views must be found before tinting and before the hours list gets its adapter, because both
     * use the fields that bindViews fills.
     */
    public LocationViewHolder(View itemView) {
        super(itemView);
        appContext = itemView.getContext().getApplicationContext();
        bindViews(itemView);
        applyTint();
        setupHoursList();
    }

    /**
     * Clears old text so a recycled row shows nothing from its previous location until new values
     * are set.
     */
    private void clearText() {
        currentHoursView.setText("");
        nameView.setText("");
    }

    /**
     * A checked box means this row matches the list's stored selected location, so only the
     * message is shown. Otherwise, when the location has a non-empty id, the account update task
     * is started, the message is shown and the id is passed to NotificationHelper under the
     * AppLocationId tag.
     */
    private void onFavoriteClick(View view) {
        Context context = view.getContext();

        if (favoriteBox.isChecked()) {
            showDefaultMessage(context);
            return;
        }

        if (location.getLocation() == null) {
            return;
        }

        String locationId = location.getLocation().getLocationId();
        if (TextUtils.isEmpty(locationId)) {
            return;
        }

        UpdateAccountTask task = new UpdateAccountTask(context);
        task.execute(locationId);
        showDefaultMessage(context);
        NotificationHelper.setOrRemoveTag("AppLocationId", locationId);
    }

    /**
     * Builds the current-hours line from today's entries, as picked by CommonUtils.getTodaysItems.
     * Example: two entries give the first hours text, then the separator string, then the second,
     * and this is formatted with the today label into the current-hours string. A null result
     * gives the closed label, while an empty list still gives the current-hours label with no
     * hours in it.
     */
    private String buildHoursText(ArrayList<StoreHours> schedules) {
        HashMap<Integer, ArrayList<StoreHours>> hoursMap
            = CommonUtils.groupByDayOfWeek(schedules);
        ArrayList<StoreHours> hours = CommonUtils.getTodaysItems(hoursMap);

        if (hours != null) {
            String today = appContext.getString(
                R.string.pharmacy_locations_today_open_label);
            String openHours = "";

            for (int i = 0; i < hours.size(); i++) {
                StoreHours currentHours = hours.get(i);
                openHours += currentHours.getHoursText(appContext);

                boolean showSeparatorText = hours.size() > 1 &&
                    i < hours.size() - 1;
                if (showSeparatorText) {
                    openHours += appContext.getString(
                        R.string.todays_hours_separator_text);
                }
            }

            return appContext.getString(
                R.string.pharmacy_locations_current_hours_label,
                today,
                openHours);
        }

        return appContext.getString(R.string.pharmacy_locations_today_closed_label);
    }

    private Callable<String> createHoursTextTask(
        final ArrayList<StoreHours> hours)
    {
        return new Callable<String>() {
            @Override public String call() {
                return buildHoursText(hours);
            }
        };
    }

    /**
     * The callback only sets the text; the current-hours section's visibility is handled in
     * updateVisibility.
     */
    private Consumer<String> createHoursTextCallback() {
        return new Consumer<String>() {
            @Override public void accept(String value) {
                currentHoursView.setText(value);
            }
        };
    }

    /**
     * Does nothing without a location, or when the view's context is not an Activity, which
     * CommonUtils.dialPhone needs.
     */
    private void onCallClick(View view) {
        if (location.getLocation() == null) {
            return;
        }

        Context context = view.getContext();
        if (!(context instanceof Activity)) {
            return;
        }

        String number = location.getLocation().getPhoneNumber();
        Activity activity = (Activity) context;
        CommonUtils.dialPhone(activity, number);
    }

    /**
     * Hands the location's latitude, longitude and name to CommonUtils.openMap, using the tapped
     * view's context.
     */
    private void onMapsClick(View view) {
        if (location.getLocation() == null) {
            return;
        }

        PharmacyLocation pharmacyLocation = location.getLocation();
        CommonUtils.openMap(
            view.getContext(),
            pharmacyLocation.getLatitude(),
            pharmacyLocation.getLongitude(),
            pharmacyLocation.getLocationName());
    }

    private void setupHoursList() {
        hoursAdapter = new HoursAdapter();
        hoursList.setAdapter(hoursAdapter);
    }

    private void loadHoursText(ArrayList<StoreHours> schedule) {
        RxHelper.runSingle(createHoursTextTask(schedule), createHoursTextCallback());
    }

    /**
     * The click listeners go on the layouts around the call and maps buttons and on the favorite
     * container, not on the buttons or the check box themselves.
     */
    private void bindViews(View itemView) {
        nameView = itemView.findViewById(R.id.location_name);
        actionLayout = itemView.findViewById(R.id.pharmacy_location_action_layout);
        currentHoursLayout = itemView.findViewById(R.id.pharmacy_location_current_hours);
        hoursList = itemView.findViewById(R.id.hours_list);
        favoriteView = itemView.findViewById(R.id.favorite);
        favoriteBox = itemView.findViewById(R.id.favorite_box);
        currentHoursView = itemView.findViewById(R.id.current_hours);
        expandIcon = itemView.findViewById(R.id.expandedIcon);

        expandButton = itemView.findViewById(R.id.expandableButton);
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                toggleExpanded();
            }
        });

        callButtonLayout = itemView.findViewById(R.id.callButtonLayout);
        callButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onCallClick(v);
            }
        });
        mapsButtonLayout = itemView.findViewById(R.id.mapsButtonLayout);
        mapsButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onMapsClick(v);
            }
        });
        mapsButton = itemView.findViewById(R.id.mapsButton);
        callButton = itemView.findViewById(R.id.callButton);

        favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onFavoriteClick(view);
            }
        });
    }

    private void showDefaultMessage(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) context;
        SnackbarUtils.showShort(
            activity,
            nameView,
            R.string.update_default_location_message);
    }

    /**
     * Flips the stored item's expanded flag and redraws only this row's arrow and hours list,
     * without notifying the adapter.
     */
    private void toggleExpanded() {
        boolean isExpanded = location.isExpanded();
        location.setExpanded(!isExpanded);
        updateExpandState();
    }

    /**
     * Without a theme primary color nothing is tinted, not even the favorite box, whose tint is a
     * fixed color that does not depend on the theme.
     */
    private void applyTint() {
        ThemeManager manager = ThemeManager.getInstance();
        Integer primaryColor = manager.getPrimaryColor();
        if (primaryColor == null) {
            return;
        }

        callButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
        mapsButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));

        ColorStateList stateList = ColorStateList.valueOf(0xFFE53935);
        favoriteBox.setBackgroundTintList(stateList);
    }

    /**
     * The arrow points up while expanded, and the weekly hours list is GONE while collapsed so it
     * takes no space.
     */
    private void updateExpandState() {
        int resId = (location.isExpanded() ?
            R.drawable.vector_icon_arrow_up_black :
            R.drawable.vector_icon_arrow_down_black);
        expandIcon.setImageResource(resId);

        int visibility = (location.isExpanded() ?
            View.VISIBLE :
            View.GONE);
        hoursList.setVisibility(visibility);
    }

    /**
     * Selection shows both the action buttons and today's hours; the weekly list depends only on
     * the expanded flag.
     */
    private void updateVisibility() {
        int selectedVisibility = (location.isSelected() ?
            View.VISIBLE :
            View.GONE);
        int expandVisibility = (location.isExpanded() ?
            View.VISIBLE :
            View.GONE);

        actionLayout.setVisibility(selectedVisibility);
        currentHoursLayout.setVisibility(selectedVisibility);
        hoursList.setVisibility(expandVisibility);
    }

    /**
     * A null item only clears the text and leaves the previously stored location in place for the
     * click handlers.
     */
    public void bind(LocationItem locationItem, boolean selected) {
        clearText();

        if (locationItem == null) {
            return;
        }

        location = locationItem;
        ArrayList<StoreHours> schedule = null;
        PharmacyLocation pharmacyLocation = locationItem.getLocation();
        String locationName = null;

        // Without a location, the name is hidden, the weekly list gets a null schedule and the
        // current-hours text stays cleared.
        if (pharmacyLocation != null) {
            schedule = pharmacyLocation.getSchedules();
            loadHoursText(schedule);
            locationName = pharmacyLocation.getLocationName();
        }

        // currentHoursView is set visible on each bind with an item; the separate
        // currentHoursLayout is what updateVisibility hides for unselected rows.
        currentHoursView.setVisibility(View.VISIBLE);
        nameView.setVisibility(TextUtils.isEmpty(locationName) ?
            View.GONE :
            View.VISIBLE);
        nameView.setText(locationName);
        hoursAdapter.setHours(schedule);
        favoriteBox.setChecked(selected);
        // Visibility and expand state are applied last, after location has been stored, because
        // both read it.
        updateVisibility();
        updateExpandState();
    }
}
