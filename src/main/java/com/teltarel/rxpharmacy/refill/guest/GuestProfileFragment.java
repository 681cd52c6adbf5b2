/*
 * Collects the pharmacy location, name and date of birth for a guest refill. onDataLoaded fills
 * the location spinner from the refill, selects the saved location or the default one, and
 * restores any saved name and birth date. isValid checks the inputs in a fixed order and shows the
 * first problem it finds. It then builds a UTC birth date that must be in the past and later than
 * the lower bound, and writes the location and profile into the request held by
 * GuestRefillManager.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.Nullable;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.model.GuestRefill;
import com.teltarel.rxpharmacy.model.LocationSettings;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.PrescriptionItem;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.model.RefillRequest;
import com.teltarel.rxpharmacy.network.DateFormats;
import com.teltarel.rxpharmacy.profile.LocationSpinnerAdapter;
import com.teltarel.rxpharmacy.profile.MonthSpinnerAdapter;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class GuestProfileFragment extends GuestRefillFragment {

  private Spinner locationSpinner;
  private LocationSpinnerAdapter locationAdapter;
  private Spinner monthSpinner;
  private EditText firstNameEditText;
  private EditText lastNameEditText;
  private EditText dayEditText;
  private EditText yearEditText;


  private void showAddProfileError() {

    showMessage( R.string.add_profile_error );
  }

  /**
   * Leaves the spinner as it is for a null location or one the adapter cannot find, which gives a
   * negative position.
   */
  private void selectLocation( @Nullable final PharmacyLocation location ) {

    if ( location == null ) {

      return;
    }

    final LocationSpinnerAdapter adapter = locationAdapter;
    final int position = adapter.getPosition( location );

    if ( position < 0 ) {

      return;
    }

    locationSpinner.setSelection( position );
  }

  @Override
  public View onCreateView( final LayoutInflater inflater,
                            final ViewGroup container,
                            final Bundle savedInstanceState ) {

    final View view = inflater.inflate( R.layout.fragment_guest_profile, container, false );

    locationSpinner = view.findViewById( R.id.location_spinner );
    monthSpinner = view.findViewById( R.id.month_spinner );

    firstNameEditText = view.findViewById( R.id.first_name );
    lastNameEditText = view.findViewById( R.id.last_name );
    dayEditText = view.findViewById( R.id.day );
    yearEditText = view.findViewById( R.id.year );

    locationAdapter = new LocationSpinnerAdapter( context );
    locationSpinner.setAdapter( locationAdapter );

    monthSpinner.setAdapter( new MonthSpinnerAdapter( context ) );

    return view;
  }

  @Override
  public boolean isValid() {

    final GuestRefill refill = this.refill;

    if ( refill == null || locationSpinner == null ) {

      return false;
    }

    final Object selectedLocation = locationSpinner.getSelectedItem();

    if ( !(selectedLocation instanceof PharmacyLocation) ) {

      showAddProfileError();

      return false;
    }

    final PharmacyLocation location = (PharmacyLocation) selectedLocation;

    final LocationSettings settings = refill.getLocationSettings( location.getLocationId() );

    final String firstName = firstNameEditText.getText().toString();
    final String lastName = lastNameEditText.getText().toString();
    final String day = dayEditText.getText().toString();
    final String year = yearEditText.getText().toString();

    // First name is checked only when the location's settings require it; last name is always
    // required.
    final boolean firstNameRequired = (settings != null) && settings.isFirstNameRequired();

    int stringResource = 0;

    if ( firstNameRequired && TextUtils.isEmpty( firstName ) ) {

      stringResource = R.string.first_name_missing;
    }
    else if ( TextUtils.isEmpty( lastName ) ) {

      stringResource = R.string.last_name_missing;
    }

    if ( stringResource != 0 ) {

      showMessage( stringResource );

      return false;
    }

    // A non-Integer month item gives the general profile error, not a date message.
    final Object spinnerItem = monthSpinner.getSelectedItem();

    if ( !(spinnerItem instanceof Integer) ) {

      showAddProfileError();

      return false;
    }

    final int month = (int) spinnerItem;

    if ( TextUtils.isEmpty( day ) ) {

      showMessage( R.string.date_of_birth_missing );

      return false;
    }

    if ( TextUtils.isEmpty( year ) ) {

      showMessage( R.string.date_of_birth_missing );

      return false;
    }

    // UTC with a US locale, so the built date does not depend on the device's zone or locale.
    final TimeZone timeZone = TimeZone.getTimeZone( "UTC" );
    final GregorianCalendar calendar = new GregorianCalendar( timeZone, Locale.US );

    // With lenient mode off, getTime rejects out-of-range fields such as day 31 in a 30-day month
    // instead of rolling them into the next month; the catch below turns that into the
    // invalid-date message.
    calendar.setLenient( false );
    calendar.set( Integer.valueOf( year ), month, Integer.valueOf( day ) );

    final DateFormat dateFormat = DateFormats.createUtcDateFormat();

    Date date = null;

    try {

      date = calendar.getTime();
    }
    catch ( final Exception ex ) {

      // an invalid date leaves date null
    }

    if ( date == null ) {

      showMessage( R.string.invalid_date );

      return false;
    }

    final long now = System.currentTimeMillis();
    // roughly 130 years before now
    final long earliestAllowed = now - 4088448000000L;

    final long dateTime = date.getTime();

    // A date at or after the current instant counts as future, and one at or before the lower
    // bound is rejected as invalid.
    if ( dateTime >= now ) {

      showMessage( R.string.future_date_error );

      return false;
    }

    if ( dateTime <= earliestAllowed ) {

      showMessage( R.string.invalid_date );

      return false;
    }

    // The date is formatted with the same UTC format that onDataLoaded parses with.
    final String dateOfBirth = dateFormat.format( date );

    // Merges into the manager's stored request and profile, so fields saved by later steps, such
    // as the delivery choice, are kept.
    RefillRequest existingRequest = GuestRefillManager.getInstance().getRefillRequest();

    if ( existingRequest == null ) {

      existingRequest = new RefillRequest();
    }

    Profile existingProfile = existingRequest.getProfile();

    if ( existingProfile == null ) {

      existingProfile = new Profile();
    }

    existingProfile.setFirstName( firstName );
    existingProfile.setLastName( lastName );
    existingProfile.setDateOfBirth( dateOfBirth );

    existingRequest.setLocation( location );
    existingRequest.setProfile( existingProfile );

    GuestRefillManager.getInstance().setRefillRequest( context, existingRequest );

    return true;
  }

  /**
   * Without a saved location, the refill's default location is selected.
   */
  @Override
  protected void onDataLoaded( final GuestRefill refill ) {

    locationAdapter.setItems( refill.getLocations() );

    final PrescriptionItem prescriptionItem = refill.getRefillRequest();

    PharmacyLocation selectedLocation = null;
    Profile profile = null;

    if ( prescriptionItem != null ) {

      selectedLocation = prescriptionItem.getMedication();
      profile = prescriptionItem.getPharmacy();
    }

    selectLocation( selectedLocation == null? refill.getDefaultLocation() : selectedLocation );

    if ( profile != null ) {

      final String firstName = profile.getFirstName();
      final String lastName = profile.getLastName();

      firstNameEditText.setText( firstName );
      lastNameEditText.setText( lastName );

      final String dateOfBirth = profile.getDateOfBirth();
      // Birth-date fields are filled only from a non-null parse result.
      final Calendar calendar = CommonUtils.parseDate( DateFormats.createUtcDateFormat(), dateOfBirth );

      if ( calendar != null ) {

        int month = calendar.get( Calendar.MONTH );
        int day = calendar.get( Calendar.DATE );
        final int year = calendar.get( Calendar.YEAR );

        // Calendar.MONTH counts from zero, so one is added before the range check; a March date
        // gives 2, which becomes 3 and is passed to setSelection.
        month += 1;

        if ( month >= 1 && month <= 12 ) {

          monthSpinner.setSelection( month );
        }

        if ( day >= 1 && day <= 31 ) {

          final String dayText = "" + day;

          dayEditText.setText( dayText );
        }

        // Years before 1900 are not put back, so the year field keeps whatever it held.
        if ( year >= 1900 ) {

          final String yearText = "" + year;

          yearEditText.setText( yearText );
        }
      }
    }
  }
}
