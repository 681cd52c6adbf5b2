/*
 * Shows how to reach the user's pharmacy: a message naming a location and a button that dials its
 * phone number. Views are found in onPreToolbarSetup, tinted in applyThemeColors, and filled in
 * when a loader delivers the session data. findPharmacy picks the location, and its number is kept
 * in phoneNumber for the dial button. Until a load finishes, or when no number is found, tapping
 * the button does nothing.
 */
package com.teltarel.rxpharmacy.settings;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.model.SessionData;

import java.util.ArrayList;

public class ContactPharmacyActivity extends ThemedToolbarActivity {

  private ImageView icon;
  private View messageContainer;
  private Button phoneButton;
  /**
   * Set only from the chosen location when a load finishes; when it is null or empty, callPharmacy
   * returns early and the message container is hidden.
   */
  private String phoneNumber;
  private TextView messageView;

  /**
   * Returns the location whose id equals the first message profile's default location id, or the
   * primary location when the session has no profiles or locations, that id is empty, or no
   * location matches. Returns null only for a null session, or when the primary location itself is
   * null.
   */
  private PharmacyLocation findPharmacy(SessionData session) {
    if (session == null) {
      return null;
    }
    ArrayList<Profile> profiles = session.getProfiles();
    ArrayList<PharmacyLocation> locations = session.getLocations();
    if (CommonUtils.isEmptyCollection(profiles)
        || CommonUtils.isEmptyCollection(locations)) {
      // Just return primary
      return session.getPrimaryLocation();
    }
    // Only the first profile decides: with profiles A (default "7") and B (default "9"), location
    // "7" is returned even when "9" also exists.
    Profile profile = profiles.get(0);
    String locationId = profile.getDefaultLocationId();
    if (TextUtils.isEmpty(locationId)) {
      return session.getPrimaryLocation();
    }
    for (PharmacyLocation loc : locations) {
      // Called on locationId, so a location with a null id simply fails to match.
      if (locationId.equals(loc.getLocationId())) {
        return loc;
      }
    }
    return session.getPrimaryLocation();
  }

  private void callPharmacy() {
    if (TextUtils.isEmpty(phoneNumber)) {
      return;
    }
    CommonUtils.dialPhone(this, phoneNumber);
  }

  /**
   * Tints on top of the base toolbar tint, using views that onPreToolbarSetup must already have
   * found; the layout tint stays when no primary color is set.
   */
  @Override
  protected void applyThemeColors() {
    super.applyThemeColors();
    Integer color = ThemeManager.getInstance().getPrimaryColor();
    if (color == null) {
      return;
    }
    icon.setImageTintList(ColorStateList.valueOf(color));
    phoneButton.setBackgroundTintList(ColorStateList.valueOf(color));
  }

  @Override
  protected int getLayoutRes() {
    return R.layout.activity_contact_pharmacy;
  }

  @Override
  protected void onPreToolbarSetup() {
    super.onPreToolbarSetup();

    icon = findViewById(R.id.icon);
    messageContainer = findViewById(R.id.message_container);
    phoneButton = findViewById(R.id.phone_number);
    messageView = findViewById(R.id.message);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setActionBarTitle(R.string.contact_pharmacy_title);

    phoneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        callPharmacy();
      }
    });

    LoaderManager supportLoaderManager = getSupportLoaderManager();
    // Loader id 0 is scoped to this activity, and initLoader reuses an existing loader across
    // configuration changes, so these callbacks may receive data loaded earlier.
    supportLoaderManager.initLoader(0, null, new LoaderManager.LoaderCallbacks<SessionData>() {
      @Override
      public Loader<SessionData> onCreateLoader(int id, Bundle args) {
        return new RxDataLoader(getApplicationContext());
      }

      @Override
      public void onLoaderReset(Loader<SessionData> loader) {
        // Empty
      }

      @Override
      public void onLoadFinished(Loader<SessionData> loader, SessionData data) {
        if (data == null) {
          return;
        }
        PharmacyLocation location = findPharmacy(data);
        String locationName = null;
        if (location != null) {
          phoneNumber = location.getPhoneNumber();
          locationName = location.getLocationName();
        }
        // An empty name keeps the format argument non-null, so the message shows a blank where the
        // location name goes.
        if (TextUtils.isEmpty(locationName)) {
          locationName = "";
        }
        String message = context.getString(R.string.contact_pharmacy_message, locationName);
        messageView.setText(message);
        phoneButton.setText(phoneNumber);
        // Example: a location with no phone number hides both the message and the button, while
        // any non-empty number shows them.
        messageContainer.setVisibility(TextUtils.isEmpty(phoneNumber)
            ? View.GONE : View.VISIBLE);
      }
    });
  }
}
