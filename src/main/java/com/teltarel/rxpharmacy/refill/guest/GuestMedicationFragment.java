/*
 * Lets the guest add prescriptions by RX number, typed or scanned, with an optional name, and
 * lists the ones already added. Each add goes straight to GuestRefillManager and clears the
 * inputs, and onDataLoaded fills the list from the loaded refill. updateBarcodeVisibility reads
 * the selected location's settings and keeps scanMap and locationId. The scan button passes both
 * to BarcodeCaptureActivity, and the scanned code comes back through onActivityResult into the RX
 * number field. isValid adds any number still in the field and passes only when the refill holds
 * at least one medication.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.barcode.BarcodeCaptureActivity;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.common.KeyboardUtils;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.medication.MedicationNameAdapter;
import com.teltarel.rxpharmacy.model.GuestRefill;
import com.teltarel.rxpharmacy.model.LocationSettings;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.model.PrescriptionItem;
import com.teltarel.rxpharmacy.refill.SelectedMedicationAdapter;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

public class GuestMedicationFragment extends GuestRefillFragment {

  private EditText rxNumberEditText;
  private AutoCompleteTextView medicationNameEditText;
  private View barcodeButton;
  private MaterialButton addButton;
  private MedicationNameAdapter medicationSuggestionAdapter;

  private RecyclerView selectedMedicationList;
  private SelectedMedicationAdapter selectedMedicationAdapter;
  private View selectedMedicationsTitle;

  /**
   * Scan settings for the selected location; both are null when no location or settings are found,
   * and each is sent to the scanner only when it is not empty.
   */
  private String scanMap;
  private String locationId;


  /**
   * Builds a Prescription from the two fields and gives it to the manager. The RX number is
   * required and the name may be empty. The fields are cleared and the keyboard hidden only after
   * a successful add, so a missing number leaves the typed name in place.
   */
  private void addMedication() {

    final String rxNumber = rxNumberEditText.getText().toString();
    final String rxName = medicationNameEditText.getText().toString();

    if ( TextUtils.isEmpty( rxNumber ) ) {

      showMessage( R.string.rx_number_missing );

      return;
    }

    final Prescription medication = new Prescription();

    medication.setRxNumber( rxNumber );
    medication.setRxName( rxName );

    final GuestRefillManager manager = GuestRefillManager.getInstance();
    manager.addMedication( context, medication );

    rxNumberEditText.setText( "" );
    medicationNameEditText.setText( "" );

    final Activity activity = getActivity();
    KeyboardUtils.hideKeyboard( activity, medicationNameEditText );
  }

  /**
   * INVISIBLE rather than GONE keeps the button's space in the layout.
   */
  private void clearSelection() {

    barcodeButton.setVisibility( View.INVISIBLE );
    scanMap = null;
    locationId = null;
  }

  /**
   * Keeps the button's default tint when ThemeManager has no button color.
   */
  private void applyButtonTint() {

    final Integer buttonColor = ThemeManager.getInstance().getButtonColor();

    if ( buttonColor == null ) {

      return;
    }

    final ColorStateList colorStateList = ColorStateList.valueOf( buttonColor );

    addButton.setBackgroundTintList( colorStateList );
  }

  /**
   * Follows refill, getRefillRequest and getMedication to the selected location. A null at any
   * step, or a location without settings, hides the scan button and clears scanMap and locationId.
   */
  private void updateBarcodeVisibility() {

    final GuestRefill refill = this.refill;

    if ( refill == null ) {

      clearSelection();

      return;
    }

    final PrescriptionItem prescriptionItem = refill.getRefillRequest();

    if ( prescriptionItem == null ) {

      clearSelection();

      return;
    }

    final PharmacyLocation selectedLocation = prescriptionItem.getMedication();

    if ( selectedLocation == null ) {

      clearSelection();

      return;
    }

    locationId = selectedLocation.getLocationId();

    final LocationSettings settings = refill.getLocationSettings( locationId );

    if ( settings == null ) {

      clearSelection();

      return;
    }

    // The button shows only when scanning is enabled and the scan map is not empty; for example,
    // scanning enabled with an empty map still hides it.
    int visibility = settings.isScanningEnabled( context )? View.VISIBLE : View.INVISIBLE;

    final String scanMap = settings.getBarcodeScanMap();

    // Stored even when empty; the click handler then leaves out the scan-map extra.
    this.scanMap = scanMap;

    if ( TextUtils.isEmpty( scanMap ) ) {

      visibility = View.INVISIBLE;
    }

    barcodeButton.setVisibility( visibility );
  }

  /**
   * Accepts only a successful result that carries data and answers request code 44. A non-empty
   * barcode goes into the RX number field but is not added until the guest taps add or isValid
   * runs.
   */
  @Override
  public void onActivityResult( final int requestCode,
                                final int resultCode,
                                @Nullable final Intent data ) {

    super.onActivityResult( requestCode, resultCode, data );

    if ( data == null || resultCode != Activity.RESULT_OK ) {

      return;
    }

    if ( requestCode != 44 ) {

      return;
    }

    final String barcode = data.getStringExtra( "rxpharmacy.barcode.extra.EXTRA_BARCODE" );

    if ( TextUtils.isEmpty( barcode ) ) {

      return;
    }

    rxNumberEditText.setText( barcode );
  }

  @Override
  public View onCreateView( final LayoutInflater inflater,
                            final ViewGroup container,
                            final Bundle savedInstanceState ) {

    final View view = inflater.inflate( R.layout.fragment_guest_medication, container, false );

    rxNumberEditText = view.findViewById( R.id.rx_number );
    medicationNameEditText = view.findViewById( R.id.rx_name );
    barcodeButton = view.findViewById( R.id.barcode );
    addButton = view.findViewById( R.id.add_button );

    selectedMedicationList = view.findViewById( R.id.selected_medication_list );
    selectedMedicationsTitle = view.findViewById( R.id.selected_medications_title );

    // Needs addButton, which is assigned above.
    applyButtonTint();

    final GuestSelectedMedicationAdapter selectedMedicationAdapter = new GuestSelectedMedicationAdapter();
    this.selectedMedicationAdapter = selectedMedicationAdapter;

    final LinearLayoutManager selectedLayoutManager = new LinearLayoutManager( context,
                                                                               LinearLayoutManager.VERTICAL,
                                                                               false );

    selectedMedicationList.setLayoutManager( selectedLayoutManager );
    selectedMedicationList.setAdapter( selectedMedicationAdapter );
    // With nested scrolling off, the list scrolls with its parent instead of on its own.
    selectedMedicationList.setNestedScrollingEnabled( false );

    medicationSuggestionAdapter = new MedicationNameAdapter( context );
    medicationNameEditText.setAdapter( medicationSuggestionAdapter );

    // The keyboard action on the name field only hides the keyboard; it does not add a medication.
    KeyboardUtils.setCallback( medicationNameEditText, new KeyboardUtils.AutoCompleteCallback() {

      @Override
      public void onAction() {

        final Activity activity = getActivity();
        KeyboardUtils.hideKeyboard( activity, medicationNameEditText );
      }
    } );

    barcodeButton.setOnClickListener( new View.OnClickListener() {

      @Override
      public void onClick( final View view ) {

        final Activity activity = getActivity();
        // A missing or finishing activity cannot start the scanner, so the tap is ignored.
        if ( activity == null || activity.isFinishing() ) {

          return;
        }

        final Intent intent = new Intent( activity, BarcodeCaptureActivity.class );

        if ( !TextUtils.isEmpty( scanMap ) ) {

          intent.putExtra( "rxpharmacy.barcode.extra.EXTRA_SCAN_MAP", scanMap );
        }

        if ( !TextUtils.isEmpty( locationId ) ) {

          intent.putExtra( "rxpharmacy.barcode.extra.EXTRA_LOCATION_ID", locationId );
        }

        // 44 is the request code that onActivityResult checks for.
        startActivityForResult( intent, 44 );
      }
    } );

    addButton.setOnClickListener( new View.OnClickListener() {

      @Override
      public void onClick( final View view ) {

        addMedication();
      }
    } );

    return view;
  }

  /**
   * A filled RX number is treated as an add the guest did not tap, so it is added first; after
   * that the refill must contain at least one medication. A name without a number is refused, and
   * with both fields empty it goes straight to the list check.
   */
  @Override
  public boolean isValid() {

    final GuestRefill refill = this.refill;
    if ( refill == null ) {

      return false;
    }

    final Activity activity = getActivity();
    KeyboardUtils.hideKeyboard( activity, medicationNameEditText );

    final String rxNumber = rxNumberEditText.getText().toString();
    final String rxName = medicationNameEditText.getText().toString();
    final boolean rxNumberMissing = TextUtils.isEmpty( rxNumber );
    final boolean rxNameProvided = !TextUtils.isEmpty( rxName );

    if ( !rxNumberMissing ) {

      addMedication();
    }
    else if ( rxNameProvided ) {

      showMessage( R.string.rx_number_missing );

      return false;
    }

    // A missing item and an empty options list both show the same not-found message.
    final PrescriptionItem prescriptionItem = refill.getRefillRequest();
    if ( prescriptionItem == null ) {

      showMessage( R.string.medications_not_found_message );

      return false;
    }

    final ArrayList<Prescription> medications = prescriptionItem.getOptions();
    if ( CommonUtils.isEmptyCollection( medications ) ) {

      showMessage( R.string.medications_not_found_message );

      return false;
    }

    return true;
  }

  /**
   * Updates the scan button, then shows the item's medications and hides the list title when there
   * are none.
   */
  @Override
  protected void onDataLoaded( final GuestRefill refill ) {

    updateBarcodeVisibility();

    // With no item, the adapter and title are left as they were.
    final PrescriptionItem item = this.refill.getRefillRequest();
    if ( item == null ) {

      return;
    }

    final ArrayList<Prescription> medications = item.getOptions();

    selectedMedicationAdapter.setMedications( medications );

    final boolean emptyList = CommonUtils.isEmptyCollection( medications );
    selectedMedicationsTitle.setVisibility( emptyList? View.GONE : View.VISIBLE );
  }
}
