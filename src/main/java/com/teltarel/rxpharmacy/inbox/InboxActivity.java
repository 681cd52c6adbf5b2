package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;

// Shows the conversations of one profile.
public class InboxActivity extends ThemedToolbarActivity {
    /**
     * Key of the profile id extra, read back in showInbox.
     */
    private static final String EXTRA_PROFILE_ID = "rxpharmacy.inbox.PROFILE_ID";

    // Returns null without an activity or a profile id; launchers skip a null intent.
    public static Intent newIntent(Activity activity, String profileId) {
        if (activity == null || TextUtils.isEmpty(profileId)) {
            return null;
        }
        // Only reached with an activity and a non-empty profile id.
        Intent inboxIntent = new Intent(activity, InboxActivity.class);
        inboxIntent.putExtra(EXTRA_PROFILE_ID, profileId);
        return inboxIntent;
    }

    // Launches the InboxActivity; does nothing without an activity or a profile id.
    public static void start(Activity activity, String profileId) {
        Intent inboxIntent = newIntent(activity, profileId);
        if (inboxIntent == null) {
            return;
        }
        activity.startActivity(inboxIntent);
    }

    private void showInbox() {
        // Hand the profile id from the intent to the inbox fragment; the fragment reads any
        // deep-link data from the same intent itself.
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // The fragment comes from the layout, so this relies on setContentView having run in
        // super.onCreate.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.inbox_frag);
        if (fragment == null) {
            return;
        }
        // A missing extra gives null, which is handed to the fragment as it is.
        String profileId = intent.getStringExtra(EXTRA_PROFILE_ID);
        ((InboxFragment) fragment).setPhoneNumber(profileId);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_inbox;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(R.string.inbox_title);
        // Must stay after super.onCreate; before it the fragment does not exist yet and the
        // profile id is never handed over.
        showInbox();
    }
}
