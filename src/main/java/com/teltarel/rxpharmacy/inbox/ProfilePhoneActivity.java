/*
 * Walks the user through setting and verifying a profile's phone number in two steps on one
 * screen. A loader supplies the pharmacy, the profile matching the intent's profile id and the
 * account; the screen closes when the pharmacy or profile is missing or the phone is already set
 * and verified. In step 0 the next button saves the typed number to the profile, refreshes the
 * profile and asks for a code to be sent, which moves to step 1; in step 1 it submits the typed
 * code. The loading spinner's visibility doubles as a busy flag, so only one request runs at a
 * time.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.contexts.LocationContext;
import com.teltarel.rxpharmacy.analytics.contexts.ProfileContext;
import com.teltarel.rxpharmacy.analytics.NetworkEvent;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.analytics.UserEvent;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.model.SessionData;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.PatientProfileUpdateRequest;
import com.teltarel.rxpharmacy.network.ProfileRefreshRequest;
import com.teltarel.rxpharmacy.network.RequestManager;
import com.teltarel.rxpharmacy.network.SendPhoneCodeRequest;
import com.teltarel.rxpharmacy.network.VerifyPhoneCodeRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

public class ProfilePhoneActivity extends AppCompatActivity
{
	private static final String EXTRA_PROFILE_ID = "rxpharmacy.inbox.phone.PROFILE_ID";

	private ProfileContext profileContext;
	private LocationContext locationContext;
	private AlertDialog dialog;
	private Context appContext;
	/**
	 * 0 while entering the number, 1 while entering the code; starts at 0 and is changed only by
	 * setStep.
	 */
	private int step;
	private FloatingActionButton nextButton;
	private View loadingSpinner;
	private TextView promptView;
	private EditText inputField;
	private TextInputLayout inputContainer;
	private TextView phoneNumberView;
	private View resendButton;
	/**
	 * Attached to the input only during the phone step, so the code step gets digits without phone
	 * formatting.
	 */
	private PhoneNumberFormattingTextWatcher phoneFormatWatcher;
	private String profileId;
	private Pharmacy pharmacy;
	private Profile profile;
	/**
	 * Number last formatted by submitPhoneNumber; null when the field was empty.
	 */
	private String formattedPhone;
	private Account account;

	/**
	 * Status bar takes the theme color or darker_gray; the buttons are tinted only when the theme
	 * has an accent color, otherwise they keep their layout colors.
	 */
	private void applyColors()
	{
		ThemeManager themeManager = ThemeManager.getInstance();
		Integer statusBarColor = themeManager.getStatusBarColor();

		if (statusBarColor == null)
			statusBarColor = getResources().getColor(R.color.darker_gray);

		getWindow().setStatusBarColor(statusBarColor);

		Integer accentColor = themeManager.getAccentColor();

		if (accentColor == null)
			return;

		ColorStateList colorStateList = ColorStateList.valueOf(accentColor);

		nextButton.setBackgroundTintList(colorStateList);
		resendButton.setBackgroundTintList(colorStateList);
	}

	/**
	 * An empty profile id or null activity starts nothing.
	 */
	public static void start(Activity activity, String profileId)
	{
		if (TextUtils.isEmpty(profileId))
			return;

		if (activity == null)
			return;

		Intent intent = new Intent(activity, ProfilePhoneActivity.class);
		intent.putExtra(EXTRA_PROFILE_ID, profileId);

		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile_phone);

		appContext = getApplicationContext();
		nextButton = findViewById(R.id.next_fab);
		loadingSpinner = findViewById(R.id.loading_spinner);
		promptView = findViewById(R.id.prompt);
		inputField = findViewById(R.id.input);
		inputContainer = findViewById(R.id.input_container);
		phoneNumberView = findViewById(R.id.verification_phone_number);
		resendButton = findViewById(R.id.resend_verification_code_button);
		profileContext = new ProfileContext();
		locationContext = new LocationContext();

		// Must run before the loader so onLoadFinished can look up the profile by this id.
		readProfileId();
		applyColors();

		phoneFormatWatcher = new PhoneNumberFormattingTextWatcher();

		// The screen starts in the phone step, so the formatter is attached here; setStep removes
		// it and adds it back as the step needs.
		inputField.addTextChangedListener(phoneFormatWatcher);

		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onNextClicked();
			}
		});

		resendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onResendClicked();
			}
		});

		getSupportLoaderManager().initLoader(0, null, new LoaderCallbacks<SessionData>()
		{
			@Override
			public Loader<SessionData> onCreateLoader(int id, Bundle args)
			{
				return new RxDataLoader(getApplicationContext());
			}

			@Override
			public void onLoaderReset(Loader<SessionData> loader)
			{

			}

			@Override
			public void onLoadFinished(Loader<SessionData> loader, SessionData data)
			{
				// Expects a non-null SessionData; a missing pharmacy closes the screen.
				pharmacy = data.getPharmacy();

				if (pharmacy == null)
				{
					finish();
					return;
				}

				profile = CommonUtils.findItemByKey(data, profileId);

				if (profile == null)
				{
					finish();
					return;
				}

				profileContext.setProfileId(profile.getProfileId());
				locationContext.setLocationId(profile.getDefaultLocationId());

				String phoneNumber = profile.getPhone();
				boolean isVerified = profile.isPhoneVerified();

				// finish does not stop this method, so account is still assigned below.
				if (!TextUtils.isEmpty(phoneNumber) && isVerified)
				{
					// number is already set and verified - exit here
					finish();
				}

				// Set last; until it is set, every request method returns early, so a tap before
				// the session loads does nothing.
				account = data.getAccount();
			}
		});
	}

	private void readProfileId()
	{
		Intent intent = getIntent();

		if (intent == null)
			return;

		profileId = intent.getStringExtra(EXTRA_PROFILE_ID);
	}

	private void onNextClicked()
	{
		UserEvent event = null;

		// Any other step value submits nothing and logs nothing.
		switch (step)
		{
			case 0:
				// Null makes submitPhoneNumber read the number from the input field.
				submitPhoneNumber(null);
				event = UserEvent.USER_ENTER_PROFILE_PHONE;
				break;
			case 1:
				submitVerificationCode();
				event = UserEvent.USER_ENTER_PROFILE_PHONE_CODE;
				break;
		}

		// The tap is logged even when the submit returned early, for example on empty input.
		if (event != null)
			AnalyticsTracker.getInstance().trackScreenViewWithContexts(event, profileContext, locationContext);
	}

	private void onResendClicked()
	{
		AnalyticsTracker.getInstance().trackScreenViewWithContexts(UserEvent.USER_RESEND_PROFILE_PHONE_CODE, profileContext, locationContext);

		// true so a snackbar confirms that a new code was sent.
		sendVerificationCode(true);
	}

	private void clearDialog()
	{
		// Dropped when the dialog is dismissed with OK or cancelled, so the next error can show a
		// dialog.
		dialog = null;
	}

	private void showErrorDialog(int titleRes, int messageRes)
	{
		if (isFinishing())
			return;

		// Only one error dialog shows at a time; an error raised while one is showing is dropped.
		if (dialog != null && dialog.isShowing())
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
		builder.setTitle(titleRes);
		builder.setMessage(messageRes);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				clearDialog();
			}
		});

		dialog = builder.create();

		// Window features must be requested before the dialog is shown.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				clearDialog();
			}
		});

		dialog.show();
	}

	private void showNetworkError()
	{
		showErrorDialog(R.string.generic_network_failure_title, R.string.generic_network_failure_message);
	}

	// step 0 asks for the phone number, step 1 for the verification code
	private void setStep(int step)
	{
		// Compared before overwriting the field so a page view is logged only on a real change.
		boolean stepChanging = step != this.step;
		this.step = step;

		// The field is emptied on every call, including a repeat of the current step, as after a
		// resend.
		inputField.setText("");
		inputField.removeTextChangedListener(phoneFormatWatcher);

		// An unknown step leaves the prompt and hint blank, hides the code views and uses plain
		// text input.
		int messageId = 0;
		int hintId = 0;
		int visibility = View.GONE;
		int inputType = InputType.TYPE_CLASS_TEXT;
		boolean isPhoneStep = false;

		switch (step)
		{
			case 0:
				isPhoneStep = true;
				hintId = R.string.phone_number_label;
				messageId = R.string.phone_number_prompt;
				inputType = InputType.TYPE_CLASS_PHONE;
				break;
			case 1:
				messageId = R.string.phone_verification_code_prompt;
				hintId = R.string.verification_code;
				inputType = InputType.TYPE_CLASS_NUMBER;
				visibility = View.VISIBLE;
				break;
		}

		String hint = "";

		if (messageId == 0)
			promptView.setText("");
		else
			promptView.setText(messageId);

		if (hintId > 0)
			hint = getString(hintId);

		phoneNumberView.setVisibility(visibility);
		resendButton.setVisibility(visibility);
		inputField.setInputType(inputType);
		inputContainer.setHint(hint);

		// An empty filter array removes the length limit in the code step.
		InputFilter[] filters = new InputFilter[0];

		if (isPhoneStep)
		{
			inputField.addTextChangedListener(phoneFormatWatcher);
			// 14 characters fits a formatted US number such as "(555) 123-4567".
			filters = new InputFilter[]{new InputFilter.LengthFilter(14)};
		}

		inputField.setFilters(filters);

		// onResume logs the current page on its own, so unchanged steps are not logged again here.
		if (stepChanging)
			trackPage();
	}

	private void showSnackbar(int textRes)
	{
		// The spinner view serves as the snackbar's anchor.
		View view = loadingSpinner;

		if (view == null)
			return;

		SnackbarUtils.showLong(this, view, textRes);
	}

	private void trackPage()
	{
		PageName pageName = null;

		switch (step)
		{
			case 0:
				pageName = PageName.PAGE_INBOX_PROFILE_PHONE_NUMBER;
				break;
			case 1:
				pageName = PageName.PAGE_INBOX_PROFILE_PHONE_CODE;
				break;
		}

		if (pageName != null)
			AnalyticsTracker.getInstance().trackPageView(pageName);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		trackPage();
	}

	/**
	 * Requests a code for the phone already stored on the profile; on success the screen moves to,
	 * or stays at, step 1. notifyUser controls the "new code sent" snackbar.
	 */
	private void sendVerificationCode(final boolean notifyUser)
	{
		if (pharmacy == null || profile == null)
			return;

		if (account == null)
			return;

		String phone = profile.getPhone();

		if (TextUtils.isEmpty(phone))
			return;

		// Another request is running; this call is dropped rather than queued.
		if (loadingSpinner.getVisibility() == View.VISIBLE)
			return;

		loadingSpinner.setVisibility(View.VISIBLE);

		// Fresh context objects per request, so the callbacks report the profile and location this
		// request was made for.
		final ProfileContext requestProfileContext = new ProfileContext();
		requestProfileContext.setProfileId(profile.getProfileId());

		final LocationContext requestLocationContext = new LocationContext();
		requestLocationContext.setLocationId(profile.getDefaultLocationId());

		SendPhoneCodeRequest request = new SendPhoneCodeRequest(this, account, profile, new JsonRequest.ResponseListener<Void>()
		{
			@Override
			public void onError(VolleyError error)
			{
				loadingSpinner.setVisibility(View.GONE);
				showNetworkError();
				AnalyticsTracker.getInstance().trackActionWithContexts(NetworkEvent.SEND_PROFILE_PHONE_CODE, requestProfileContext, requestLocationContext);
			}

			@Override
			public void onResponse(Void response)
			{
				loadingSpinner.setVisibility(View.GONE);
				setStep(1);
				AnalyticsTracker.getInstance().trackActionAsyncWithContexts(NetworkEvent.SEND_PROFILE_PHONE_CODE, requestProfileContext, requestLocationContext);

				if (notifyUser)
					showSnackbar(R.string.new_code_sent);
			}
		});

		RequestManager.getInstance().addRequest(appContext, request);
	}

	private void submitPhoneNumber(String phoneNumber)
	{
		if (pharmacy == null || profile == null)
			return;

		if (account == null)
			return;

		// A null or empty argument falls back to the field's text.
		if (TextUtils.isEmpty(phoneNumber))
			phoneNumber = inputField.getText().toString();

		formattedPhone = null;

		if (TextUtils.isEmpty(phoneNumber))
		{
			phoneNumberView.setText(null);
			showSnackbar(R.string.phone_number_empty);
			return;
		}

		// Formatted using the US region.
		formattedPhone = PhoneNumberUtils.formatNumber(phoneNumber, Locale.US.getCountry());

		phoneNumberView.setText(formattedPhone);
		// The local profile is updated before the busy check, so it changes even if no request is
		// sent.
		profile.setPhone(formattedPhone);

		if (loadingSpinner.getVisibility() == View.VISIBLE)
			return;

		loadingSpinner.setVisibility(View.VISIBLE);

		final ProfileContext requestProfileContext = new ProfileContext();
		requestProfileContext.setProfileId(profile.getProfileId());

		final LocationContext requestLocationContext = new LocationContext();
		requestLocationContext.setLocationId(profile.getDefaultLocationId());

		PatientProfileUpdateRequest request = new PatientProfileUpdateRequest(this, account, profile, new JsonRequest.ResponseListener<String>()
		{
			@Override
			public void onError(VolleyError error)
			{
				loadingSpinner.setVisibility(View.GONE);
				showNetworkError();
				AnalyticsTracker.getInstance().trackActionWithContexts(NetworkEvent.EDIT_PROFILE_PHONE_NUMBER, requestProfileContext, requestLocationContext);
			}

			@Override
			public void onResponse(String response)
			{
				// Hidden before resendCode runs; otherwise its busy check would see the spinner
				// and return without sending.
				loadingSpinner.setVisibility(View.GONE);
				AnalyticsTracker.getInstance().trackActionAsyncWithContexts(NetworkEvent.EDIT_PROFILE_PHONE_NUMBER, requestProfileContext, requestLocationContext);
				resendCode();
			}
		});

		RequestManager.getInstance().addRequest(appContext, request);
	}

	/**
	 * Refreshes the profile and then sends the code without the confirmation snackbar; reached
	 * only after a successful number save.
	 */
	private void resendCode()
	{
		if (pharmacy == null || profile == null)
			return;

		if (account == null)
			return;

		if (loadingSpinner.getVisibility() == View.VISIBLE)
			return;

		loadingSpinner.setVisibility(View.VISIBLE);

		ProfileRefreshRequest request = new ProfileRefreshRequest(this, account, new JsonRequest.ResponseListener<Void>()
		{
			@Override
			public void onError(VolleyError error)
			{
				loadingSpinner.setVisibility(View.GONE);
				showNetworkError();
			}

			@Override
			public void onResponse(Void response)
			{
				// Hidden first so sendVerificationCode's busy check lets the send go through.
				loadingSpinner.setVisibility(View.GONE);

				// send the code without showing the "new code sent" message
				sendVerificationCode(false);
			}
		}, false);

		RequestManager.getInstance().addRequest(appContext, request);
	}

	private void submitVerificationCode()
	{
		if (pharmacy == null || profile == null)
			return;

		if (account == null)
			return;

		// The code is sent as an int, so leading zeros are lost: "0123" becomes 123.
		String codeText = inputField.getText().toString();

		if (TextUtils.isEmpty(codeText))
		{
			showErrorDialog(R.string.verify_phone_code_empty_title, R.string.verify_phone_code_empty_message);
			return;
		}

		// Integer.valueOf never returns null; a code too long for an int is a wrong code.
		Integer code;
		try
		{
			code = Integer.valueOf(codeText);
		}
		catch (NumberFormatException e)
		{
			showErrorDialog(R.string.verify_phone_failure_title, R.string.verify_phone_failure_message);
			return;
		}

		if (code == null)
			return;

		if (loadingSpinner.getVisibility() == View.VISIBLE)
			return;

		loadingSpinner.setVisibility(View.VISIBLE);

		final ProfileContext requestProfileContext = new ProfileContext();
		requestProfileContext.setProfileId(profile.getProfileId());

		final LocationContext requestLocationContext = new LocationContext();
		requestLocationContext.setLocationId(profile.getDefaultLocationId());

		VerifyPhoneCodeRequest request = new VerifyPhoneCodeRequest(this, account, profile, code, new JsonRequest.ResponseListener<Void>()
		{
			@Override
			public void onError(VolleyError error)
			{
				loadingSpinner.setVisibility(View.GONE);
				showErrorDialog(R.string.verify_phone_failure_title, R.string.verify_phone_failure_message);
				AnalyticsTracker.getInstance().trackActionWithContexts(NetworkEvent.VERIFY_PROFILE_PHONE_CODE, requestProfileContext, requestLocationContext);
			}

			@Override
			public void onResponse(Void response)
			{
				// Success only hides the spinner and logs the event; nothing here changes the step
				// or closes the screen.
				loadingSpinner.setVisibility(View.GONE);
				AnalyticsTracker.getInstance().trackActionAsyncWithContexts(NetworkEvent.VERIFY_PROFILE_PHONE_CODE, requestProfileContext, requestLocationContext);
			}
		});

		RequestManager.getInstance().addRequest(appContext, request);
	}
}
