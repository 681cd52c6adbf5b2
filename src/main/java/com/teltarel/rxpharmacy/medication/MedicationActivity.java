package com.teltarel.rxpharmacy.medication;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;
import com.teltarel.rxpharmacy.reminder.ReminderActivity;

/**
 * Activity for showing health information to the user (medications, allergies, etc.)
 */
public class MedicationActivity extends ThemedToolbarActivity {
  /**
   * Gets the resource ID of the layout to use for this activity.
   *
   * @return The layout resource ID.
   */
  @Override
  protected int getLayoutRes() {
    return R.layout.activity_medication;
  }

  /**
   * Allows for customizing the top menu. If this method returns <b>true</b>, then the method
   * assumes that it has loaded the menu resources and is ready to display on-screen.
   *
   * @param menu The menu object to update.
   * @return A value indicating whether custom menu resources have been loaded by this method.
   */
  @Override
  protected boolean hasCustomMenu(Menu menu) {
    // The base result is ignored, and returning true shows the health menu loaded here.
    super.hasCustomMenu(menu);
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.health_menu, menu);
    return true;
  }

  /**
   * Sets the title of the page.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setActionBarTitle(R.string.medications_title);
  }

  /**
   * @see android.app.Activity#onOptionsItemSelected(MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem selectedItem) {
    if (selectedItem == null) {
      // A null item is reported as not handled instead of being passed to the base class.
      return false;
    }

    switch (selectedItem.getItemId()) {
      // The reminder item is handled here, and every other item falls through to the base class,
      // such as toolbar navigation.
      case R.id.addMedicationReminder:
        // Navigate to the add reminder page.
        startActivity(new Intent(this, ReminderActivity.class));
        return true;
      default:
        // Run the base class implementation.
        return super.onOptionsItemSelected(selectedItem);
    }
  }
}
