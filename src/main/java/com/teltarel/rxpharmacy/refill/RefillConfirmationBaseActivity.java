/*
 * Base screen that loads a refill result, explains it, lists each medication's outcome and lets
 * the user resubmit the correctable ones. onCreate binds the views and starts a loader from
 * createLoader. When the load finishes, showResult sets the header and message, setEditingEnabled
 * shows or hides the resubmit controls, and the adapter receives the notifications. Resubmit
 * narrows the request's options to those matching urgent notifications, fills analytics contexts
 * and sends the subclass's request; hideLoading runs after either outcome. The allowEditing flag
 * survives recreation through the saved state.
 */
package com.teltarel.rxpharmacy.refill;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.analytics.contexts.LocationContext;
import com.teltarel.rxpharmacy.analytics.contexts.ProfileContext;
import com.teltarel.rxpharmacy.analytics.contexts.RefillContext;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.common.ThemedToolbarActivity;
import com.teltarel.rxpharmacy.logging.ExpiryChecker;
import com.teltarel.rxpharmacy.model.DeliveryMethod;
import com.teltarel.rxpharmacy.model.Notification;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.model.PrescriptionItem;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.model.RefillResult;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.ParseFailureError;
import com.teltarel.rxpharmacy.network.RequestManager;

import java.util.ArrayList;

public abstract class RefillConfirmationBaseActivity extends ThemedToolbarActivity {


	protected RefillResult result;
	/**
	 * Resting visibility of the spinner: INVISIBLE while the editing bar is shown so it keeps its
	 * space, GONE otherwise. hideLoading returns to this value rather than always to GONE.
	 */
	private int doneVisibility = View.GONE;

	private ConfirmedMedicationAdapter adapter;
	private RecyclerView medicationList;
	private View doneButton;
	private View resubmitButton;
	private View donePadding;
	private View loadingSpinner;
	private TextView titleView;
	private TextView messageView;

	private boolean allowEditing;
	/**
	 * False until a result that is not entirely failed is shown; then Done runs the in-app review
	 * prompt before closing.
	 */
	private boolean finishOnDone = false;

	protected View signUpMessage;
	protected View signUpButton;


	protected abstract ConfirmedMedicationAdapter createAdapter();

	protected abstract com.teltarel.rxpharmacy.database.loader.RefillConfirmationLoaderBase createLoader();

	protected abstract Request<String>
	createRefillRequest(PrescriptionItem prescriptionItem, JsonRequest.ResponseListener<String> listener);

	protected void hideLoading() {
		loadingSpinner.setVisibility(doneVisibility);
	}

	/**
	 * Before a result that is not entirely failed has been shown, this closes at once. Afterwards
	 * it closes only from ExpiryChecker's completion callback.
	 */
	private void onDoneClicked() {
		if(!finishOnDone) {
			finish(); return;
		}

		ExpiryChecker.runIfExpired(this, new ExpiryChecker.Callback() {
			@Override
			public void onComplete() {
				finish();
			}
		});
	}



	/**
	 * Empty hooks. onPrepare runs in onCreate after the views are bound and before the adapter is
	 * created; onSignUpClicked runs from the sign-up button.
	 */
	protected void onSignUpClicked() {}

	protected void onPrepare(){}

	protected abstract PrescriptionItem getRequest();

	protected abstract void onRequestFailure(ProfileContext profileContext,
	                                         LocationContext locationContext,
	                                         RefillContext refillContext);

	protected abstract void onRequestSuccess(ProfileContext profileContext,
	                                         LocationContext locationContext,
	                                         RefillContext refillContext);

	private void onResubmitClicked() {
		final PrescriptionItem request = getRequest();
		// Without a loaded result and a request there is nothing to resubmit; the same holds below
		// for empty notification or option lists.
		if(result == null || request == null) return;

		ArrayList<Notification> notifications = result.getNotifications();
		ArrayList<Prescription> options = request.getOptions();
		if(CommonUtils.isEmptyCollection(notifications) ||
				CommonUtils.isEmptyCollection(options)) return;

		// A visible spinner means a submission is already running, so repeated taps are ignored
		// until hideLoading resets it.
		if(loadingSpinner.getVisibility() == View.VISIBLE) return;
		loadingSpinner.setVisibility(View.VISIBLE);

		// Resubmit only the medications whose result can still be corrected
		ArrayList<Prescription> selectedOptions = new ArrayList<>();
		String key;
		for(Notification notification : notifications) {
			// Example: with notifications A (urgent) and B (not urgent) and options whose
			// medication ids are A, B and C, only option A is kept. If two urgent notifications
			// share a key, the matching option is added once per match.
			if(!notification.isUrgent()) continue;

			key = notification.getKey();
			if(TextUtils.isEmpty(key)) continue;

			for(Prescription option : options) {
				if(!key.equals(option.getMedicationId())) continue;
				selectedOptions.add(option);
			}
		}

		// No urgent notification matched an option, so the request is left unchanged and the
		// spinner goes back to rest.
		if(CommonUtils.isEmptyCollection(selectedOptions)) {
			hideLoading(); return;
		}

		// Replaces the option list on the request object itself, and the count used for analytics
		// is read back from it afterwards.
		request.setOptions(selectedOptions);
		ArrayList<Prescription> resultOptions = request.getOptions();
		final int count = resultOptions == null ? 0 : resultOptions.size();

		// The contexts are built before sending and captured by the listener, so both outcome
		// callbacks report the same values. A missing pharmacy or location just leaves that id
		// unset.
		final ProfileContext profileContext = new ProfileContext();
		final LocationContext locationContext = new LocationContext();
		final RefillContext refillContext = new RefillContext();
		refillContext.setDeliveryMethod( DeliveryMethod.toDeliveryMethodName( request.getQuantity() ) );
		refillContext.setHasComments( ! TextUtils.isEmpty( request.getSubtitle() ) );
		refillContext.setMedicationCount( count );

		Profile pharmacy = request.getPharmacy();
		if(pharmacy != null) profileContext.setProfileId( pharmacy.getProfileId() );
		PharmacyLocation location = request.getMedication();
		if(location != null) locationContext.setLocationId( location.getLocationId() );

		Request<String> httpRequest = createRefillRequest(request, new JsonRequest.ResponseListener<String>() {
			@Override
			public void onFailure(VolleyError error) {
				onRequestFailure( profileContext, locationContext, refillContext );
				RefillConfirmationBaseActivity.this.hideLoading();
				// Parse failures get no snackbar; only other Volley errors show the network error
				// message.
				if(!(error instanceof ParseFailureError)) {
					SnackbarUtils.showLong(RefillConfirmationBaseActivity.this, doneButton, R.string.refill_network_error);
				}
			}
			@Override
			public void onSuccess(String refillConfirmation) {
				onRequestSuccess( profileContext, locationContext, refillContext );
				RefillConfirmationBaseActivity.this.hideLoading();
			}
		});

		// The subclass may return no request. The spinner must then be reset, or every later tap
		// would stop at the visibility check above.
		if(httpRequest == null) {
			hideLoading();
			return;
		}

		// Editing is switched off once the request is queued, and that state is saved with the
		// instance. The current rows are not redrawn here, but any later onLoadFinished shows
		// read-only rows and the resubmitted message.
		allowEditing = false;
		RequestManager.getInstance().addRequest(context, httpRequest);
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.activity_refill_confirmation;
	}

	private void showResultMessage(boolean visible) {
		titleView.setVisibility( visible ? View.VISIBLE : View.GONE );
		messageView.setVisibility( visible ? View.VISIBLE : View.GONE );
	}

	/**
	 * By default the header is the congratulations text with a plain message. An entirely failed
	 * result switches to the unsuccessful header. A resubmitted result picks its message by
	 * allowEditing, and that choice replaces the failed message when both apply. Example:
	 * resubmitted, editing allowed, 2 of 5 filled gives the fix title and the please-correct
	 * string formatted with 2 and 5.
	 */
	private void showResult(RefillResult result) {
		// A missing result or an empty list hides the title and message and leaves the action bar
		// title and finishOnDone as they were.
		if(result == null) {
			showResultMessage(false); return;
		}

		ArrayList<Notification> medications = result.getNotifications();
		if(CommonUtils.isEmptyCollection(medications)) {
			showResultMessage(false); return;
		}

		int titleResId = R.string.refill_confirmation_title;
		int headerResId = R.string.congratulations;
		int messageResId = R.string.refill_confirmation_header_success;
		boolean isPartiallyFailed = false;
		boolean isResubmitted = result.isResubmitted();
		boolean isEntirelyFailed = result.isFailed();
		final int filledCount = result.getSuccessCount();
		int allCount = medications.size();

		// Set on each shown result, so the behaviour of Done follows the latest load.
		finishOnDone = !isEntirelyFailed;
		if(isEntirelyFailed) {
			isPartiallyFailed = true;
			headerResId = R.string.refill_unsuccessful;
			messageResId = R.string.refill_partially_complete;
		}

		if(isResubmitted) {
			isPartiallyFailed = true;
			if(allowEditing) {
				titleResId = R.string.fix_refill_title;
				messageResId = R.string.refill_partially_complete_please_correct;
			}
			else {
				messageResId = R.string.resubmitted_refill_partially_complete;
			}
		}

		titleView.setText(headerResId);

		if(isPartiallyFailed) {
			String message = context.getString(messageResId, filledCount, allCount);
			messageView.setText(message);
		}
		else {
			messageView.setText(messageResId);
		}

		showResultMessage(true);
		setActionBarTitle(titleResId);
	}

	/**
	 * With editing on, the resubmit button shows and the spacer and spinner keep their space as
	 * INVISIBLE; with it off, all three are removed. This call also stops any running spinner.
	 */
	protected void setEditingEnabled(boolean allowEditing) {
		donePadding.setVisibility( allowEditing ? View.INVISIBLE : View.GONE );
		resubmitButton.setVisibility( allowEditing ? View.VISIBLE : View.GONE );

		doneVisibility = allowEditing ? View.INVISIBLE : View.GONE;
		loadingSpinner.setVisibility(doneVisibility);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle(R.string.refill_confirmation_title);

		titleView = findViewById(R.id.title);
		messageView = findViewById(R.id.message);
		medicationList = findViewById(R.id.medication_list);
		doneButton = findViewById(R.id.done_button);
		resubmitButton = findViewById(R.id.resubmit_button);
		donePadding = findViewById(R.id.done_padding);
		loadingSpinner = findViewById(R.id.loading_spinner);
		signUpMessage = findViewById(R.id.sign_up_message);
		signUpButton = findViewById(R.id.sign_up_button);

		applyBackgroundColor();
		onPrepare();

		adapter = createAdapter();

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		medicationList.setLayoutManager(linearLayoutManager);
		medicationList.setAdapter(adapter);
		medicationList.setNestedScrollingEnabled(false);
		medicationList.setFocusable(false);

		// Fresh launches start with editing allowed. A recreated screen takes the saved flag, so a
		// screen that has already resubmitted stays read-only after rotation.
		allowEditing = savedInstanceState == null || savedInstanceState.getBoolean("rxpharmacy.refill.EXTRA_ALLOW_EDITING", true);
		finishOnDone = false;

		doneButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) { onDoneClicked(); }
		} );

		resubmitButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) { onResubmitClicked(); }
		} );

		signUpButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) { onSignUpClicked(); }
		} );

		// initLoader with id 0 reuses an existing loader after recreation, so onLoadFinished may
		// deliver the earlier result instead of loading again.
		getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<RefillResult>() {
			
			@Override
			public Loader<RefillResult> onCreateLoader(int id, Bundle args) {
				return createLoader();
			}

			@Override
			public void onLoaderReset(Loader<RefillResult> loader) {
			}
			
			@Override
			public void onLoadFinished(Loader<RefillResult> loader, RefillResult result) {
				RefillConfirmationBaseActivity.this.result = result;

				showResult(result);
				if(result == null) return;

				// The resubmit controls need both the flag and a resubmitted result. The rows get
				// the flag alone and combine it with each notification's urgency themselves.
				setEditingEnabled( allowEditing && result.isResubmitted() );
				adapter.setItems( result.getNotifications(), allowEditing );
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("rxpharmacy.refill.EXTRA_ALLOW_EDITING", allowEditing);
	}
	
	/**
	 * Without a theme primary colour the buttons keep their layout backgrounds. With one, all
	 * three buttons take that colour and light text is requested from ThemeManager.
	 */
	private void applyBackgroundColor() {
		Integer primaryColor = ThemeManager.getInstance().getPrimaryColor();
		if (primaryColor == null) return;
		
		ThemeManager.getInstance().useLightText();

		doneButton.setBackgroundColor(primaryColor);
		resubmitButton.setBackgroundColor(primaryColor);
		signUpButton.setBackgroundColor(primaryColor);
	}
}
