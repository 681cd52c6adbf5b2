/*
 * Hosts the account screen's layout under a toolbar titled with the account string, whose back
 * arrow simply finishes the activity.
 */
package com.teltarel.rxpharmacy.profile;

import android.os.Bundle;
import android.view.View;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;

public class ProfileActivity extends ThemedToolbarActivity {

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_profile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(R.string.my_account_title);
        toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
        // The back arrow calls finish, closing this activity rather than navigating to a parent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
