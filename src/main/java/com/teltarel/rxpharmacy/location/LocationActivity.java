/*
 * Hosts the pharmacy locations screen. It supplies the activity_location layout through
 * getLayoutRes, sets the screen title and gives the toolbar a back arrow that finishes the
 * activity.
 */
package com.teltarel.rxpharmacy.location;

import android.os.Bundle;
import android.view.View;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;

public class LocationActivity extends ThemedToolbarActivity {
    @Override protected int getLayoutRes() { return R.layout.activity_location; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.pharmacy_locations_screen_title);
        toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
    }
}
