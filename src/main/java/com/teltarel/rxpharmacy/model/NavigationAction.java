package com.teltarel.rxpharmacy.model;

import android.app.Activity;

/**
 * Call to action whose action_type this version does not know; the message is shown as unknown,
 * with its backup text or link, so there is nothing to perform.
 */
public class NavigationAction extends Announcement {

    /**
     * Adds no state of its own; everything shown comes from the Announcement fields.
     */
    public NavigationAction() {
    }

    @Override
    public void performAction(Activity activity) {
        // Unknown action types cannot be performed by this version.
    }
}
