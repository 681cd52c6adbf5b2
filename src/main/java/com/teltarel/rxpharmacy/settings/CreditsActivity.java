/*
 * Shows the static credits layout under a credits title and logs a page view on each resume, so
 * coming back from another screen counts again.
 */
package com.teltarel.rxpharmacy.settings;

import android.os.Bundle;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;

public class CreditsActivity extends ThemedToolbarActivity {

  @Override
  protected int getLayoutRes() {
    return R.layout.activity_credits;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setActionBarTitle(R.string.credits);
  }

  @Override
  protected void onResume() {
    super.onResume();
    AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_CREDITS);
  }
}
