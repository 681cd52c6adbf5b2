package com.teltarel.rxpharmacy.medication;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.contexts.LocationContext;
import com.teltarel.rxpharmacy.analytics.contexts.ProfileContext;
import com.teltarel.rxpharmacy.analytics.NetworkEvent;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.network.DeleteMedicationRequest;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.RequestManager;

/**
 * A convenient wrapper class for handling the delete medication functionality.
 * If the {@link Activity} supplied to this class is null or finishing, then only the callback
 * is notified.
 * While the {@link View} supplied to this delete processor is visible, a delete is in progress
 * and further delete attempts are ignored.
 * Once the delete finishes, the View's visibility is set to the configured value.
 */
public class MedicationDeleter
{
	/** The activity associated with this delete. */
	private Activity activity;
	/** The account passed to the delete request. */
	private Account pharmacy;
	/** The prescription passed to the delete request. */
	private Prescription session;
	/** The profile used for the analytics contexts. */
	private Profile medication;
	/** The visibility of the view once the delete finishes. If this view is not supplied, then this value will be ignored. */
	private int visibility;
	/** The view that is shown while the delete is in progress. */
	private View rootView;
	/** Set to true to finish the activity when a successful removal occurs. */
	private boolean finishOnSuccess;
	/** An optional callback notified when the delete is cancelled, cannot start or fails. */
	private DeleteCallback callback;

	/**
	 * Convenience form with no callback, so failures and cancellations notify nobody.
	 */
	public MedicationDeleter(Activity activity, Account pharmacy, Prescription session, Profile medication, View rootView)
	{
		this(activity, pharmacy, session, medication, rootView, null);
	}//End MedicationDeleter() constructor

	public MedicationDeleter(Activity activity, Account pharmacy, Prescription session, Profile medication, View rootView, DeleteCallback callback)
	{
		this.activity = activity;
		this.pharmacy = pharmacy;
		this.session = session;
		this.medication = medication;
		this.rootView = rootView;
		this.callback = callback;
		// Defaults: the view is hidden with GONE after the delete, and the activity stays open on
		// success.
		this.visibility = View.GONE;
		this.finishOnSuccess = false;
	}//End MedicationDeleter() method


	/**
	 * Call setVisibility on the rootView.
	 */
	private void hideView()
	{
		if(this.rootView == null) return;
		this.rootView.setVisibility(this.visibility);
	}//End hideView() method


	/**
	 * Notifies the callback.
	 */
	private void notifyCallback()
	{
		if(this.callback == null) return;
		this.callback.onFinished();
	}//End notifyCallback() method


	/**
	 * Performs the network request to delete a medication.
	 */
	private void performDelete()
	{
		// Checked again here because the activity may have started finishing while the confirm
		// dialog was open.
		if(this.activity == null || this.activity.isFinishing())
		{
			notifyCallback();
			return;
		}//End if

		if(this.pharmacy == null || this.session == null || this.rootView == null)
		{
			notifyCallback();
			return;
		}//End if

		// A visible rootView marks a delete in flight, so a second tap while the request runs is
		// dropped; this only holds while nothing else shows the view.
		if(this.rootView.getVisibility() == View.VISIBLE) return;
		// Shown before the request is queued so the in-flight guard above is set before any
		// response can arrive.
		this.rootView.setVisibility(View.VISIBLE);

		// The contexts are built once and captured by both listener branches; with no profile they
		// stay unset and analytics still fires.
		final ProfileContext profileContext = new ProfileContext();
		final LocationContext locationContext = new LocationContext();
		if(this.medication != null)
		{
			profileContext.setProfileId(this.medication.getProfileId());
			locationContext.setLocationId(this.medication.getDefaultLocationId());
		}//End if

		DeleteMedicationRequest request = new DeleteMedicationRequest(this.activity, this.pharmacy, this.session, new JsonRequest.ResponseListener<Void>()
		{
			@Override
			public void onError(VolleyError error)
			{
				// Errors are tracked synchronously, while success uses the async variant.
				AnalyticsTracker.getInstance().trackActionWithContexts(NetworkEvent.REMOVE_MEDICATION, profileContext, locationContext);
				hideView();
				// The callback runs before the snackbar, so a callback that finishes the activity
				// suppresses the message through the isFinishing check.
				notifyCallback();
				// The activity may have finished while the request was running, so it is checked
				// again before showing UI.
				if(activity != null && !activity.isFinishing() && rootView != null)
				{
					SnackbarUtils.showLong(activity, rootView, R.string.delete_medication_network_error);
				}//End if
			}//End onError() method

			@Override
			public void onResponse(Void response)
			{
				AnalyticsTracker.getInstance().trackActionAsyncWithContexts(NetworkEvent.REMOVE_MEDICATION, profileContext, locationContext);
				// On success the callback is not notified; only cancel, early exit and error reach
				// it.
				hideView();

				// Finish the current activity once the delete has been successful.
				if(finishOnSuccess && activity != null)
				{
					activity.finish();
				}//End if
			}//End onResponse() method
		});

		RequestManager.getInstance().addRequest(this.activity, request);
	}//End performDelete() method


	/**
	 * Sets the visibility of the rootView once the deletion is completed.
	 * @param visibility the visibility; should be {@link View#VISIBLE}, {@link View#INVISIBLE}, or {@link View#GONE}.
	 */
	public void setVisibility(int visibility)
	{
		// Only read when a delete finishes; it has no effect on a view already hidden.
		this.visibility = visibility;
	}//End setVisibility() method


	/**
	 * Sets whether to finish the activity associated with this {@link MedicationDeleter}.
	 * By default, the activity is not finished once deletion is successful.
	 * @param finishOnSuccess set to {@code true} to finish the parent activity.
	 */
	public void setFinishOnSuccess(boolean finishOnSuccess)
	{
		this.finishOnSuccess = finishOnSuccess;
	}//End setFinishOnSuccess() method


	/**
	 * Shows a dialog asking the user to confirm their action.
	 * If yes, then a delete action is performed.
	 */
	public void showConfirmDialog()
	{
		// Same preconditions as performDelete, checked before any dialog is built, so a missing
		// argument reports through the callback at once.
		if(this.activity == null || this.activity.isFinishing())
		{
			notifyCallback();
			return;
		}//End if

		if(this.session == null || this.pharmacy == null || this.rootView == null)
		{
			notifyCallback();
			return;
		}//End if

		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, android.R.style.Theme_Material_Light_Dialog);
		builder.setTitle(R.string.delete_medication_dialog_title);
		builder.setMessage(R.string.delete_medication_dialog_message);
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				performDelete();
			}//End onClick() method
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Cancel and back-press both end in notifyCallback, so a caller waiting on the
				// callback hears of every outcome except success.
				notifyCallback();
			}//End onClick() method
		});
		Dialog dialog = builder.create();
		// Requested before show(); window features cannot be requested once the dialog's content
		// is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				notifyCallback();
			}//End onCancel() method
		});
		dialog.show();
	}//End showConfirmDialog() method


	/**
	 * A callback to notify the creator of this {@link MedicationDeleter} when the deletion
	 * is cancelled, cannot start or fails.
	 */
	public interface DeleteCallback
	{
		/**
		 * Called when the removal of a medication is cancelled, cannot start or fails.
		 */
		public void onFinished();
	}//End DeleteCallback interface
}//End MedicationDeleter class
