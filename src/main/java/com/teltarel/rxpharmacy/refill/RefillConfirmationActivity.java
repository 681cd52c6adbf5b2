/*
 * Concrete refill results screen. It supplies the confirmation adapter and loader, takes the
 * pending request from RefillManager, and sends resubmissions as RefillRequest calls for the
 * draft's account. Both outcomes report the REFILL_RESULTS network event with the contexts the
 * base class builds. On success it first stamps the refill id from RefillManager and then uses the
 * async tracking call.
 */
package com.teltarel.rxpharmacy.refill;

import com.android.volley.Request;

import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.contexts.LocationContext;
import com.teltarel.rxpharmacy.analytics.contexts.ProfileContext;
import com.teltarel.rxpharmacy.analytics.contexts.RefillContext;
import com.teltarel.rxpharmacy.analytics.NetworkEvent;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.database.loader.RefillConfirmationLoader;
import com.teltarel.rxpharmacy.database.loader.RefillConfirmationLoaderBase;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.PrescriptionItem;
import com.teltarel.rxpharmacy.model.RefillDraft;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.RefillRequest;

public class RefillConfirmationActivity extends RefillConfirmationBaseActivity {




	@Override
	protected ConfirmedMedicationAdapter createAdapter() {
		return new RefillConfirmationAdapter();
	}

	@Override
	protected RefillConfirmationLoaderBase createLoader() {
		return new RefillConfirmationLoader(context);
	}

	@Override
	protected PrescriptionItem getRequest() {
		return RefillManager.getInstance().getRefillRequest();
	}

	@Override
	protected Request<String> createRefillRequest(PrescriptionItem prescriptionItem, JsonRequest.ResponseListener<String> responseListener) {
		// Anything other than a RefillDraft yields null, which the base class treats as nothing to
		// send; it then only hides its spinner.
		if(!(prescriptionItem instanceof RefillDraft)) return null;
		RefillDraft request = (RefillDraft) prescriptionItem;

		Account account = request.getAccount();
		return new RefillRequest(this, account, request, responseListener);
	}

	@Override
	protected void onRequestFailure(ProfileContext profileContext, LocationContext locationContext, RefillContext refillContext) {
		AnalyticsTracker.getInstance().trackActionWithContexts(NetworkEvent.REFILL_RESULTS,
				profileContext, locationContext, refillContext);
	}

	@Override
	protected void onRequestSuccess(ProfileContext profileContext, LocationContext locationContext, RefillContext refillContext) {
		// The refill id is read only here, once the response listener reports success, so it is
		// whatever RefillManager holds at that moment.
		refillContext.setRefillId(RefillManager.getInstance().getRefillId());
		AnalyticsTracker.getInstance().trackActionAsyncWithContexts(NetworkEvent.REFILL_RESULTS,
				profileContext, locationContext, refillContext);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Logged on every resume, so coming back to this screen counts as another page view.
		AnalyticsTracker.getInstance().trackPageView(
				PageName.PAGE_REGISTERED_REFILL_RESULTS);
	}
}
