/*
 * Collects the guest's delivery choice, email, comments and, for delivery or mail types, a postal
 * address, then writes them into the shared refill request. setLocation fills the delivery spinner
 * from the chosen location's settings and keeps those settings in deliveryOption, which then
 * decides whether the comment box shows, how long a comment may be and whether the address block
 * shows. onDataLoaded puts saved values back into the views, and the spinner listener shows or
 * hides the address block as the choice changes. isValid checks the fields and saves the merged
 * request through GuestRefillManager. onDataLoaded and isValid use views that onCreateView
 * assigns, so they need it to have run first, while setLocation just returns until the adapter
 * exists.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.Nullable;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.DeliveryMethod;
import com.teltarel.rxpharmacy.model.GuestRefill;
import com.teltarel.rxpharmacy.model.LocationSettings;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.model.RefillRequest;
import com.teltarel.rxpharmacy.profile.IntegerSpinnerAdapter;

import java.util.List;

public class GuestDeliveryFragment extends GuestRefillFragment {

  private EditText emailEditText;
  private EditText commentsEditText;
  private View commentContainer;
  private Spinner deliverySpinner;
  private IntegerSpinnerAdapter deliveryOptionAdapter;

  /**
   * Settings of the current location, or null when there are none. setLocation and onDataLoaded
   * set it, updateComments and the address rules read it, and isValid copies it into the request.
   */
  private LocationSettings deliveryOption;

  private View addressContainer;
  private EditText addressLineOneEditText;
  private EditText addressLineTwoEditText;
  private EditText cityEditText;
  private EditText stateEditText;
  private EditText zipCodeEditText;


  private void showDeliveryError() {
    showMessage( R.string.guest_delivery_error );
  }

  /**
   * Shows or hides the comment box, caps its length from deliveryOption and then puts the given
   * text in it. A saved comment is dropped when comments are off or when it reaches the limit;
   * with a limit of 100, a 100-character comment is cleared and a 99-character one is kept.
   */
  private void updateComments( final String existingComment ) {

    final LocationSettings deliveryOption = this.deliveryOption;
    if ( deliveryOption == null ) {

      // Without settings the text is cleared, but the container keeps whatever visibility it had.
      commentsEditText.setText( "" );

      return;
    }

    final int limit = deliveryOption.getCommentCharLimit();
    final boolean showComments = deliveryOption.isAllowsComments();

    int actualLimit = limit;
    // A limit of zero or below counts as unset, and the cap falls back to 255 characters.
    if ( actualLimit <= 0 ) {

      actualLimit = 255;
    }

    String comments = existingComment;
    if ( TextUtils.isEmpty( comments ) || !showComments || comments.length() >= actualLimit ) {

      comments = "";
    }

    commentContainer.setVisibility( showComments? View.VISIBLE : View.GONE );

    if ( showComments ) {

      // The filter is only replaced while comments show; when they are hidden, an earlier filter
      // stays on the field.
      commentsEditText.setFilters( new InputFilter[]{new InputFilter.LengthFilter( actualLimit )} );
    }

    commentsEditText.setText( comments );
  }

  /**
   * Selects the spinner entry that matches the delivery type stored on the refill request; nothing
   * changes when any step is missing or the value is not in the adapter.
   */
  private void selectDeliveryOption() {

    final GuestRefill refill = this.refill;
    if ( refill == null ) {

      return;
    }

    final RefillRequest request = refill.getRefillRequest();
    if ( request == null ) {

      return;
    }

    final Integer selected = request.getDeliveryType();
    if ( selected == null ) {

      return;
    }

    // setLocation, the caller shown here, returns before calling this while the adapter is still
    // null.
    final IntegerSpinnerAdapter deliveryOptionAdapter = this.deliveryOptionAdapter;
    final int index = deliveryOptionAdapter.getPosition( selected );
    if ( index < 0 ) {

      return;
    }

    deliverySpinner.setSelection( index );
  }

  /**
   * Shows the address block only for a delivery or mail type at a location that allows delivery
   * details. With no settings, details count as allowed, so the delivery or mail type alone
   * decides. Does nothing before the views exist.
   */
  private void updateAddressVisibility( final int deliveryType ) {

    if ( addressContainer == null ) {

      return;
    }

    final boolean delivery = DeliveryMethod.isDeliveryOrMail( deliveryType );
    boolean showDetails = true;

    final LocationSettings deliveryOption = this.deliveryOption;
    if ( deliveryOption != null ) {

      showDetails = deliveryOption.isAllowsDeliveryDetails();
    }

    addressContainer.setVisibility( (delivery && showDetails)? View.VISIBLE : View.GONE );
  }

  /**
   * A null location, a missing refill or a location without settings empties the spinner.
   * Otherwise the adapter gets that location's options and the saved delivery type is selected
   * again.
   */
  public void setLocation( @Nullable final PharmacyLocation location ) {

    final IntegerSpinnerAdapter deliveryOptionAdapter = this.deliveryOptionAdapter;
    if ( deliveryOptionAdapter == null ) {

      return;
    }

    if ( location == null || refill == null ) {

      deliveryOptionAdapter.setItems( null );

      return;
    }

    final LocationSettings settings = refill.getLocationSettings( location.getLocationId() );

    // Assigned before the null check, so a location without settings leaves deliveryOption null.
    this.deliveryOption = settings;

    if ( settings == null ) {

      deliveryOptionAdapter.setItems( null );

      return;
    }

    final List<Integer> deliveryOptions = settings.getDeliveryOptions();

    deliveryOptionAdapter.setItems( deliveryOptions );

    // Must follow setItems, because the saved type's index is looked up in the new option list.
    selectDeliveryOption();
  }

  @Override
  public View onCreateView( final LayoutInflater inflater,
                            final ViewGroup container,
                            final Bundle savedInstanceState ) {

    final View view = inflater.inflate( R.layout.fragment_guest_delivery, container, false );

    emailEditText = view.findViewById( R.id.email );
    commentsEditText = view.findViewById( R.id.comments );
    commentContainer = view.findViewById( R.id.comment_container );
    deliverySpinner = view.findViewById( R.id.delivery_spinner );

    addressContainer = view.findViewById( R.id.address_container );
    addressLineOneEditText = view.findViewById( R.id.address_line_one );
    addressLineTwoEditText = view.findViewById( R.id.address_line_two );
    cityEditText = view.findViewById( R.id.city );
    stateEditText = view.findViewById( R.id.state );
    zipCodeEditText = view.findViewById( R.id.zip_code );

    // Created here, so setLocation has no effect until this view exists.
    deliveryOptionAdapter = new IntegerSpinnerAdapter( context );

    deliverySpinner.setAdapter( deliveryOptionAdapter );

    deliverySpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected( final AdapterView<?> parent,
                                  final View view,
                                  final int position,
                                  final long id ) {

        final Object item = parent.getItemAtPosition( position );

        // Spinner items are Integer delivery types; any other item hides the address block.
        if ( item instanceof Integer ) {

          updateAddressVisibility( (int) item );
        }
        else if ( addressContainer != null ) {

          addressContainer.setVisibility( View.GONE );
        }
      }

      @Override
      public void onNothingSelected( final AdapterView<?> parent ) {

        if ( addressContainer != null ) {

          addressContainer.setVisibility( View.GONE );
        }
      }
    } );

    return view;
  }

  /**
   * Checks that a delivery type is chosen. When an address is needed, it checks line one, city,
   * state and ZIP in that order and reports only the first one that is missing. It then merges
   * everything into the stored request and saves it. Each failed check shows a message and returns
   * false; a missing refill returns false with no message.
   */
  @Override
  public boolean isValid() {

    final GuestRefill refill = this.refill;

    if ( refill == null ) {

      return false;
    }

    final String email = emailEditText.getText().toString();
    final String comments = commentsEditText.getText().toString();

    final Object delivery = deliverySpinner.getSelectedItem();

    if ( !(delivery instanceof Integer) ) {

      showDeliveryError();

      return false;
    }

    final int deliveryType = (int) delivery;

    final String deliveryName = DeliveryMethod.toDeliveryMethodName( deliveryType );

    final boolean showDetails = DeliveryMethod.isDeliveryOrMail( deliveryType );

    final GuestRefillManager manager = GuestRefillManager.getInstance();
    // Starts from the manager's stored request and its profile, so the location and name saved by
    // the profile step are kept; new objects are made only when none exist yet.
    RefillRequest existingRequest = manager.getRefillRequest();

    if ( existingRequest == null ) {

      existingRequest = new RefillRequest();
    }

    RefillRequest request = existingRequest;
    final Profile existingProfile = existingRequest.getProfile();

    Profile profile = existingProfile;

    if ( profile == null ) {

      profile = new Profile();
    }

    // Set before the allowsDeliveryDetails check below, which is asked of the request rather than
    // of deliveryOption.
    request.setLocationSettings( this.deliveryOption );
    request.setDeliveryType( deliveryType );

    profile.setDefaultDeliveryType( deliveryName );

    Address address = null;

    // The address is read and checked only for a delivery or mail type whose request allows
    // details; in every other case address stays null and null is passed to setAddress below.
    if ( showDetails && request.allowsDeliveryDetails() ) {

      final String addressLine1 = addressLineOneEditText.getText().toString();
      final String addressLine2 = addressLineTwoEditText.getText().toString();
      final String city = cityEditText.getText().toString();
      final String state = stateEditText.getText().toString();
      final String zipCode = zipCodeEditText.getText().toString();

      // Zero means nothing is missing; address line two is optional and never checked.
      int stringResource = 0;

      if ( TextUtils.isEmpty( addressLine1 ) ) {

        stringResource = R.string.address_line_one_missing;
      }
      else if ( TextUtils.isEmpty( city ) ) {

        stringResource = R.string.city_missing;
      }
      else if ( TextUtils.isEmpty( state ) ) {

        stringResource = R.string.state_missing;
      }
      else if ( TextUtils.isEmpty( zipCode ) ) {

        stringResource = R.string.zip_code_missing;
      }

      if ( stringResource != 0 ) {

        showMessage( stringResource );

        return false;
      }

      // Updates the request's existing Address object when it has one, rather than making a new
      // one.
      address = request.getAddress();

      if ( address == null ) {

        address = new Address();
      }

      address.setAddressLine1( addressLine1 );
      address.setAddressLine2( addressLine2 );
      address.setCity( city );
      address.setState( state );
      address.setZipCode( zipCode );
    }

    request.setAddress( address );
    request.setProfile( profile );
    request.setEmail( email );
    request.setComments( comments );

    // Saves the merged request to the manager, which is where this step and the profile step get
    // their starting request.
    manager.setRefillRequest( context, request );

    return true;
  }

  /**
   * Puts the loaded refill back into the form: the delivery options for the saved location, the
   * email, the comments and, where the location allows it, the saved address.
   */
  @Override
  protected void onDataLoaded( final GuestRefill refill ) {

    final RefillRequest request = refill.getRefillRequest();
    if ( request == null ) {

      return;
    }

    final PharmacyLocation location = request.getLocation();

    setLocation( location );

    if ( location != null ) {

      deliveryOption = refill.getLocationSettings( location.getLocationId() );
    }

    emailEditText.setText( request.getEmail() );
    // Runs after deliveryOption is set, so the comment limit and visibility match the saved
    // location.
    updateComments( request.getComments() );

    Integer deliveryType = request.getDeliveryType();

    // With no saved type, the first option in the spinner decides whether the address block shows;
    // the spinner's selection is not changed here.
    if ( (deliveryType == null) && (deliverySpinner.getCount() > 0) ) {

      deliveryType = deliveryOptionAdapter.getItem( 0 );
    }

    final boolean showDetails = DeliveryMethod.isDeliveryOrMail( deliveryType );
    boolean showAddress = true;

    if ( deliveryOption != null ) {

      showAddress = deliveryOption.isAllowsDeliveryDetails();
    }

    // Same rule as updateAddressVisibility, applied to the saved type or the first option.
    addressContainer.setVisibility( (showDetails && showAddress)? View.VISIBLE : View.GONE );

    final Address address = request.getAddress();
    // The fields are filled whenever details are allowed, even while a pickup type hides the
    // block, so switching to delivery shows them already filled in.
    if ( (address != null) && showAddress ) {

      addressLineOneEditText.setText( address.getAddressLine1() );
      addressLineTwoEditText.setText( address.getAddressLine2() );
      cityEditText.setText( address.getCity() );
      stateEditText.setText( address.getState() );
      zipCodeEditText.setText( address.getZipCode() );
    }
  }
}
