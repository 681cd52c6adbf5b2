/*
 * Shared screen logic for creating or editing a patient profile: it binds the form views, loads
 * session data through a loader, fills the pharmacy location spinner, then validates and submits
 * the form. Subclasses supply the title, messages, the Profile to fill in and the network request,
 * and receive analytics contexts through applyCreatedData and applyUpdateData. Both submitProfile
 * and syncProfile read sessionData, so a submit does nothing until the loader has delivered it.
 * After a successful save, a non-empty Rx number chains a profile refresh request. The activity
 * finishes with RESULT_OK only once the last request in that chain succeeds.
 */
package com.teltarel.rxpharmacy.profile;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.analytics.contexts.LocationContext;
import com.teltarel.rxpharmacy.analytics.contexts.MobileAddProfileContext;
import com.teltarel.rxpharmacy.analytics.contexts.ProfileContext;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.common.PhoneNumberFormatter;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.DeliveryMethod;
import com.teltarel.rxpharmacy.model.LocationSettings;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.network.DateFormats;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.ParseFailureError;
import com.teltarel.rxpharmacy.network.PatientProfileRequest;
import com.teltarel.rxpharmacy.network.ProfileRefreshRequest;
import com.teltarel.rxpharmacy.network.RequestManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Common flow for Add/Edit profile screens.
 */
public abstract class BaseProfileEditActivity extends ThemedToolbarActivity
{
	protected AppCompatSpinner locationSpinner;
	protected LocationSpinnerAdapter locationAdapter;
	protected EditText firstNameField;
	protected EditText lastNameField;
	protected EditText birthdayField;
	protected EditText phoneField;
	protected View rxNumberContainer;
	protected EditText rxNumberField;
	protected Button deleteButton;
	protected View loadingSpinner;
	/**
	 * Set by the loader callback and null until loading finishes; submitProfile returns early
	 * while it is null.
	 */
	protected SessionData sessionData;
	/**
	 * True when the current save carries an Rx number, which tells the success callback to chain a
	 * profile refresh; cleared once that refresh is sent.
	 */
	private boolean syncAfterSave;
	/**
	 * Settings of the store for the selected spinner location; null when nothing is selected or no
	 * store matches, in which case the first name is optional.
	 */
	private LocationSettings locationSettings;
	private Button editButton;

	protected abstract void applyCreatedData(ProfileContext context,
	                                         LocationContext locationContext,
	                                         MobileAddProfileContext photoContext);
	protected abstract void applyUpdateData(ProfileContext profileContext,
	                                        LocationContext locationContext,
	                                        MobileAddProfileContext photoContext);
	protected abstract int getEditButtonTextRes();
	protected abstract int getLocationMissingRes();
	protected abstract Profile getProfileToEdit();
	protected abstract int getRequestErrorRes();

	protected abstract int getTitleRes();
	/**
	 * Overrides should call super, because the cached settings drive the first-name check in
	 * submitProfile and would otherwise stay stale.
	 */
	protected void onLocationChanged(PharmacyLocation location)
	{
		locationSettings = location == null ? null
				: sessionData.getStoreById(location.getLocationId());
	}
	/**
	 * Hook run on every loader result before the null check, so overrides may see a null
	 * sessionData field.
	 */
	protected void onProfileReady()
	{
	}
	/**
	 * Hook run from onCreate after every view field is assigned and before the adapter and
	 * listeners are set up.
	 */
	protected void onSetupViews()
	{
	}
	/**
	 * Checks the form in a fixed order: location, first name when the store requires it, last
	 * name, then date of birth and its range. The first failure is shown as a snackbar and nothing
	 * is sent. Once every check passes, it writes the form into the profile, shows the loading
	 * view and sends the subclass's request.
	 */
	private void submitProfile()
	{
		if (sessionData == null)
			return;
		Account account = sessionData.getAccount();
		if (account == null)
			return;
		Profile profile = getProfileToEdit();
		if (profile == null)
			return;
		// Read before setPhone below overwrites it, so phoneChanged compares the stored number
		// with the typed one.
		String phoneNumber = profile.getPhone();
		String firstName = firstNameField.getText().toString();
		String lastName = lastNameField.getText().toString();
		String phone = phoneField.getText().toString();
		// The delivery type is always the name for method 0, and the default address is cleared
		// further down, whatever the profile held before.
		String deliveryType = DeliveryMethod.toDeliveryMethodName(0);
		String dateOfBirth = birthdayField.getText().toString();
		boolean phoneChanged = !CommonUtils.isSamePhone(phoneNumber, phone);
		Object locationObject = locationSpinner.getSelectedItem();
		// An empty spinner has no selected item, and null also fails this instanceof check.
		if (locationObject instanceof PharmacyLocation == false) {
			showLocationRequired();
			return;
		}
		PharmacyLocation location = (PharmacyLocation) locationObject;
		String locationId = location.getLocationId();
		if (locationSettings != null && locationSettings.isFirstNameRequired()
				&& TextUtils.isEmpty(firstName)) {
			SnackbarUtils.showLong(this, locationSpinner,
					R.string.first_name_missing);
			return;
		}
		if (TextUtils.isEmpty(lastName)) {
			SnackbarUtils.showLong(this, locationSpinner,
					R.string.last_name_missing);
			return;
		}
		if (TextUtils.isEmpty(dateOfBirth)) {
			SnackbarUtils.showLong(this, locationSpinner,
					R.string.date_of_birth_missing);
			return;
		}
		// If any exception is thrown while getting the time, the catch leaves dob null, which
		// leads to the invalid-date message below.
		Calendar dobCalendar = CommonUtils.parseDate(CommonUtils.createUtcDateFormat(),
				dateOfBirth);
		DateFormat dateFormat = DateFormats.createUtcDateFormat();
		Date dob = null;
		try {
			dob = dobCalendar.getTime();
		} catch (Exception ex) {
		}
		if (dob == null) {
			SnackbarUtils.showLong(this, locationSpinner,
					R.string.invalid_date);
			return;
		}
		long now = System.currentTimeMillis();
		// oldest accepted birth date: 130 years of 52 weeks before now
		long oldestDob = now - 4088448000000L;
		// The lower bound lies 6,760 weeks (47,320 days) back. Both bounds are exclusive, so a
		// date equal to now counts as future, and one exactly on the lower bound is invalid.
		long newestDob = now;
		long dobMillis = dob.getTime();
		if (dobMillis >= newestDob) {
			SnackbarUtils.showLong(this, locationSpinner,
					R.string.future_date_error);
			return;
		}
		if (dobMillis <= oldestDob) {
			SnackbarUtils.showLong(this, locationSpinner,
					R.string.invalid_date);
			return;
		}
		// Re-formats the parsed date with the DateFormats UTC format, so the stored value does not
		// depend on how the user typed it.
		dateOfBirth = dateFormat.format(dob);
		profile.setFirstName(firstName);
		profile.setLastName(lastName);
		profile.setDateOfBirth(dateOfBirth);
		profile.setPhone(phone);
		profile.setDefaultDeliveryType(deliveryType);
		profile.setDefaultLocationId(locationId);
		profile.setDefaultAddressId(null);
		if (phoneChanged)
			profile.setPhoneVerified(Boolean.FALSE);
		String rxNumber = rxNumberField.getText().toString();
		// A visible loading view means a request is in flight, so repeated taps send nothing more.
		if (loadingSpinner.getVisibility() == View.VISIBLE)
			return;
		loadingSpinner.setVisibility(View.VISIBLE);
		// For example, Rx number 123 sets syncAfterSave and marks the analytics context as seeded,
		// while an empty field skips the refresh.
		syncAfterSave = !TextUtils.isEmpty(rxNumber);
		final ProfileContext profileContext = new ProfileContext();
		final LocationContext locationContext = new LocationContext();
		locationContext.setLocationId(locationId);
		final MobileAddProfileContext photoContext = new MobileAddProfileContext();
		photoContext.setSeededProfile(!TextUtils.isEmpty(rxNumber));
		// A new profile may have no id yet; onResponse sets the response body as the id on the
		// context.
		String id = profile.getProfileId();
		if (!TextUtils.isEmpty(id))
			profileContext.setProfileId(id);
		JsonRequest.ResponseListener<String> listener = new JsonRequest.ResponseListener<String>()
		{
			@Override
			public void onError(VolleyError error)
			{
				// On failure the update analytics data is still applied and the loading view is
				// hidden. Parse failures skip the snackbar.
				applyUpdateData(profileContext, locationContext, photoContext);
				hideLoading();
				if (!(error instanceof ParseFailureError))
					SnackbarUtils.showLong(BaseProfileEditActivity.this,
							locationSpinner, getRequestErrorRes());
			}
			@Override
			public void onResponse(String response)
			{
				// The response string is taken as the profile id. With an Rx number, the loading
				// view stays up while syncProfile runs; otherwise the screen returns its result
				// and closes.
				profileContext.setProfileId(response);
				applyCreatedData(profileContext, locationContext, photoContext);
				if (syncAfterSave)
					syncProfile();
				else {
					hideLoading();
					returnResult();
					finish();
				}
			}
		};
		PatientProfileRequest request = createRequest(account, profile, rxNumber, listener);
		RequestManager.getInstance().addRequest(context, request);
	}
	/**
	 * Subclasses build the create or update request, and must attach the given listener so the
	 * callbacks in submitProfile run.
	 */
	protected abstract PatientProfileRequest createRequest(Account account, Profile profile,
	                                                       String rxNumber,
	                                                       JsonRequest.ResponseListener<String> listener);
	protected void hideLoading()
	{
		loadingSpinner.setVisibility(View.INVISIBLE);
	}
	/**
	 * Leaves the button's default tint when the theme has no primary color. Runs in onCreate and
	 * again each time session data loads.
	 */
	private void applyThemeColor()
	{
		Integer primaryColor = ThemeManager.getInstance().getPrimaryColor();
		if (primaryColor == null)
			return;
		editButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
	}
	private void returnResult()
	{
		// The extra holds the field's text at finish time, which is empty when no Rx number was
		// entered.
		Intent intent = new Intent();
		intent.putExtra("INTENT_RX_NUMBER_FOR_SEEDED_PROFILE",
				rxNumberField.getText().toString());
		setResult(RESULT_OK, intent);
	}
	private void showLocationRequired()
	{
		SnackbarUtils.showLong(BaseProfileEditActivity.this, locationSpinner,
				getLocationMissingRes());
	}
	@Override
	protected int getLayoutRes()
	{
		return R.layout.activity_edit_profile;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Views are looked up before applyThemeColor and onSetupViews run, because both use these
		// fields.
		super.onCreate(savedInstanceState);
		setActionBarTitle(getTitleRes());
		locationSpinner = findViewById(R.id.location_spinner);
		firstNameField = findViewById(R.id.first_name);
		lastNameField = findViewById(R.id.last_name);
		birthdayField = findViewById(R.id.birthday);
		findViewById(R.id.phone_field_container);
		phoneField = findViewById(R.id.phone_number);
		rxNumberContainer = findViewById(R.id.rx_number_container);
		rxNumberField = findViewById(R.id.rx_number);
		editButton = findViewById(R.id.edit_button);
		deleteButton = findViewById(R.id.delete_button);
		loadingSpinner = findViewById(R.id.loading_spinner);
		applyThemeColor();
		onSetupViews();
		editButton.setText(getEditButtonTextRes());
		locationAdapter = new LocationSpinnerAdapter(context);
		locationSpinner.setAdapter(locationAdapter);
		syncAfterSave = false;
		editButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submitProfile();
			}
		});
		phoneField.addTextChangedListener(new PhoneNumberFormatter(phoneField));
		locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
			                           int position, long id)
			{
				Object selectedItem = parent.getItemAtPosition(position);
				if (selectedItem instanceof PharmacyLocation)
					onLocationChanged((PharmacyLocation) selectedItem);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				onLocationChanged(null);
			}
		});
		// Loader 0 delivers session data. Each non-null result with an account refills the
		// location list and selects the primary location; a session without an account closes the
		// screen.
		getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<SessionData>()
		{
			@Override
			public Loader<SessionData> onCreateLoader(int id, Bundle args)
			{
				return new RxDataLoader(context);
			}
			@Override
			public void onLoaderReset(Loader<SessionData> loader)
			{
			}
			@Override
			public void onLoadFinished(Loader<SessionData> loader, SessionData sessionData)
			{
				BaseProfileEditActivity.this.sessionData = sessionData;
				onProfileReady();
				if (sessionData == null)
					return;
				applyThemeColor();
				if (sessionData.getAccount() == null) {
					finish();
					return;
				}
				locationAdapter.setItems(sessionData.getLocations());
				selectProfileLocation();
			}
		});
		toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		birthdayField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start,
			                              int count, int after)
			{
			}
			@Override
			public void onTextChanged(CharSequence s, int start,
			                          int before, int count)
			{
				String v = s.toString();
				int length = v.length();
				// Adds a slash when typed characters bring the text to 2 or 5 characters: typing 1
				// then 2 gives 12/, and then 0 and 3 give 12/03/. Deletions have before greater
				// than 0, so erasing a slash does not add it back.
				if (before == 0 && (length == 2 || length == 5)) {
					v += "/";
					birthdayField.setText(v);
					// setSelection past the end of the text throws, so the cursor moves only when
					// the field holds all of v.
					if (v.length() > birthdayField.getText().length())
						return;
					birthdayField.setSelection(v.length());
				}
			}
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
	}
	/**
	 * getPosition finds the item by equals; a location missing from the adapter leaves the
	 * selection unchanged.
	 */
	protected void selectLocation(PharmacyLocation location)
	{
		if (location == null)
			return;
		int index = locationAdapter.getPosition(location);
		if (index < 0)
			return;
		locationSpinner.setSelection(index);
	}
	/**
	 * Called after each load, so a subclass can override it to pick a location other than the
	 * session's primary one.
	 */
	protected void selectProfileLocation()
	{
		if (sessionData == null)
			return;
		selectLocation(sessionData.getPrimaryLocation());
	}
	private void showSyncError()
	{
		hideLoading();
		SnackbarUtils.showLong(BaseProfileEditActivity.this,
					locationSpinner, R.string.profile_user_sync_network_error);
	}
	/**
	 * Refreshes the profile after a save that carried an Rx number. The flag is cleared first so
	 * it does not carry over to a later save. A missing session or account shows the sync error
	 * instead, and only a successful refresh returns the result and finishes.
	 */
	private void syncProfile()
	{
		if (sessionData == null) {
			showSyncError();
			return;
		}
		Account account = sessionData.getAccount();
		if (account == null) {
			showSyncError();
			return;
		}
		syncAfterSave = false;
		ProfileRefreshRequest request = new ProfileRefreshRequest(this, account,
				new JsonRequest.ResponseListener<Void>()
				{
					@Override
					public void onError(VolleyError error)
					{
						hideLoading();
						if (!(error instanceof ParseFailureError))
							showSyncError();
					}
					@Override
					public void onResponse(Void response)
					{
						hideLoading();
						returnResult();
						finish();
					}
				});
		RequestManager.getInstance().addRequest(context, request);
	}
}
