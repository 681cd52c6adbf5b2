package com.teltarel.rxpharmacy.model;

import android.app.Activity;

/**
 * "nav_to" call to action whose target activity this version cannot open (only "survey" becomes a
 * NavToAction); the message is shown as unknown, so there is nothing to perform.
 */
public class SurveyAction extends Announcement {

    public SurveyAction() {
    }

    /**
     * The activity is never used, so even a null one is accepted.
     */
    @Override
    public void performAction(Activity activity) {
        // Navigation targets other than a survey cannot be opened by this version.
    }
}
