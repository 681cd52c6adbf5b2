/*
 * Shows an about screen with a fixed version name and build number, hides the server environment
 * line, and opens the credits screen from a button tinted with the theme's primary color. onCreate
 * finds the views, tints the button, fills the texts and wires the click. onResume logs a page
 * view each time the screen comes back to the front.
 */
package com.teltarel.rxpharmacy.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;

public class AboutActivity extends ThemedToolbarActivity {

  private View creditsButton;

  /**
   * Keeps the button's layout background when the theme has no primary color, and must run after
   * creditsButton is found in onCreate.
   */
  private void applyTint() {
    Integer color = ThemeManager.getInstance().getPrimaryColor();
    if (color == null) {
      return;
    }
    creditsButton.setBackgroundColor(color);
  }

  @Override
  protected int getLayoutRes() {
    return R.layout.activity_about;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setActionBarTitle(R.string.about_title);

    creditsButton = findViewById(R.id.credits_button);
    TextView versionName = findViewById(R.id.version_name);
    TextView versionCode = findViewById(R.id.version_code);
    TextView serverEnv = findViewById(R.id.server_environment);

    applyTint();

    versionName.setText(getResources().getString(R.string.version_name_label,
        "4.0.1"));
    versionCode.setText(getResources().getString(R.string.build_number_label, Integer.valueOf(20240902)));

    // The environment line is always hidden here, whatever the layout sets.
    serverEnv.setVisibility(View.GONE);

    creditsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(AboutActivity.this, CreditsActivity.class);
        startActivity(intent);
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_ABOUT);
  }
}
