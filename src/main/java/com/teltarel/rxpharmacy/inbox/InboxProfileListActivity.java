/*
 * Shows the inbox profile list screen with a themed toolbar title. When the launching intent
 * carries inbox navigation data, it hands off to the inbox at once through openInbox.
 */
package com.teltarel.rxpharmacy.inbox;

import android.os.Bundle;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;
import com.teltarel.rxpharmacy.model.InboxProfileNavigation;

public class InboxProfileListActivity extends ThemedToolbarActivity {

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_profile_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.inbox_profile_list_title);

        InboxProfileNavigation data = InboxProfileNavigation.fromIntent(getIntent());
        // Without navigation data the activity just stays on the profile list.
        if (data == null) {
            return;
        }

        data.openInbox(this);
    }
}
