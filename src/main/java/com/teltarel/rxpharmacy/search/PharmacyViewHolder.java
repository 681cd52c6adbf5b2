/*
 * Shows one pharmacy location from a search result and turns a tap on it into choosing that
 * pharmacy. In test builds the tap selects at once; in other builds a confirmation dialog titled
 * with the location name has to be confirmed first. Selecting sets the analytics user id to the
 * pharmacy id and records the select-location event with the location id. It also switches the
 * tracker's debug flag on and runs SaveAccountTask on the result. bind must run before any tap,
 * because the click handler reads the pharmacy field.
 */
package com.teltarel.rxpharmacy.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.contexts.LocationContext;
import com.teltarel.rxpharmacy.analytics.AppEvent;
import com.teltarel.rxpharmacy.common.BuildInfo;
import com.teltarel.rxpharmacy.common.PressFeedback;
import com.teltarel.rxpharmacy.db.asynctask.SaveAccountTask;
import com.teltarel.rxpharmacy.model.PharmacySearchResult;
import com.teltarel.rxpharmacy.model.PharmacyLocation;

public class PharmacyViewHolder extends RecyclerView.ViewHolder {

    private Context context;

    private TextView name;
    private TextView distance;
    private TextView address;
    private TextView phone;

    private PharmacySearchResult pharmacy;

    public PharmacyViewHolder(View itemView) {
        super(itemView);

        // The application context is used for string formatting and for SaveAccountTask; the
        // dialog instead uses the Activity taken from the clicked view.
        this.context = itemView.getContext().getApplicationContext();

        this.name = itemView.findViewById(R.id.location_name);
        this.distance = itemView.findViewById(R.id.distance);
        this.address = itemView.findViewById(R.id.address);
        this.phone = itemView.findViewById(R.id.phone);

        PressFeedback.attachPressFeedback(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BuildInfo.isTestBuild()) {
                    selectPharmacy();
                }
                else {
                    Context c = v.getContext();
                    if ( !(c instanceof Activity) ) return;

                    Activity activity = (Activity)c;
                    if (activity.isFinishing()) return;

                    // Reads the bound result directly, which relies on bind having run for this
                    // row.
                    String locationName = pharmacy.getLocation().getLocationName();

                    // Uses the framework AlertDialog, with the Material Light dialog theme applied
                    // by wrapping the activity in a ContextThemeWrapper.
                    AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Material_Light_Dialog));
                    // The title string resource takes the location name as its format argument.
                    b.setTitle(context.getString(R.string.confirm_pharmacy_selection_dialog_title, locationName));
                    b.setMessage(R.string.confirm_pharmacy_selection_dialog_message);
                    b.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectPharmacy();
                        }
                    });
                    // The handler is empty; the button press dismisses the dialog, so cancelling
                    // simply leaves nothing selected.
                    b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    AlertDialog dialog = b.create();
                    dialog.show();
                }
            }
        });
    }

    private void selectPharmacy() {
        // Returns early when no result is bound, so a tap before bind does nothing in test builds.
        if (pharmacy == null) return;

        String pharmacyId = pharmacy.getPharmacy().getPharmacyId();
        String locationId = pharmacy.getLocation().getLocationId();

        AnalyticsTracker.getInstance().setUserId(pharmacyId);
        LocationContext locationContext = new LocationContext();
        locationContext.setLocationId(locationId);
        AnalyticsTracker.getInstance().trackTimingWithContexts(AppEvent.SEARCH_SELECT_LOCATION, locationContext);
        // SearchActivity.onResume reads this flag and skips its page-view tracking once it is set.
        AnalyticsTracker.getInstance().setDebugEnabled(true);

        SaveAccountTask saveAccount = new SaveAccountTask(context);
        saveAccount.execute(pharmacy);
    }

    /**
     * Fills the row from the result's location; the result and its location must be non-null.
     */
    public void bind(int index, PharmacySearchResult pharmacy, int count) {
        this.pharmacy = pharmacy;

        PharmacyLocation location = pharmacy.getLocation();

        String locationName = location.getLocationName();
        String addressLine1 = location.getAddressLine1();
        Double distance = location.getDistance();
        String distanceText = null;
        // The distance is shown only when it is positive; for example 2.5 is formatted through
        // distance_miles with 2.5 as the argument, while null or 0 leaves the text null and the
        // view hidden.
        if (distance != null && distance > 0) {
            distanceText = context.getResources().getString(R.string.distance_miles, distance);
        }
        String addressLine2 = location.getAddressLine2();
        String addressText = addressLine1;
        if ( !TextUtils.isEmpty(addressLine2) ) addressText += "\n" + addressLine2;
        String city = location.getCity();
        String state = location.getState();
        String zipCode = location.getZipCode();
        addressText += "\n" + city + ", " + state + " " + zipCode;
        String phone = location.getPhoneNumber();

        this.name.setText(locationName);
        this.distance.setText(distanceText);
        this.address.setText(addressText);
        this.phone.setText(phone);
        this.distance.setVisibility(TextUtils.isEmpty(distanceText) ? View.GONE : View.VISIBLE);
    }
}
