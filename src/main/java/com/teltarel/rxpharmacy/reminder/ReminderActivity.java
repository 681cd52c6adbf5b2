package com.teltarel.rxpharmacy.reminder;

import android.os.Bundle;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;

/**
 * The reminders list on a screen of its own, as opened from a medication and from a reminder
 * notification.
 */
public class ReminderActivity extends ThemedToolbarActivity {

    @Override
    protected int getLayoutRes() {
        // The layout must hold R.id.fragment_container, where onCreate adds the list.
        return R.layout.activity_reminder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(R.string.reminders_title);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // Adding again after recreation would stack a second list over the restored one.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new ReminderFragment())
                    .commit();
        }
    }
}
