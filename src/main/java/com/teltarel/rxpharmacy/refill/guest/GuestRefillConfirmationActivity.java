/*
 * Shows the result of a guest refill whose id arrives as an intent extra, filling the hooks of
 * RefillConfirmationBaseActivity with a guest adapter, loader, resend request, analytics and
 * editing rules. start launches it only when it has a parent and a non-empty id; onPrepare reads
 * the id back, and onSignUpClicked passes it on to registration. Resent prescriptions go through
 * GuestRefillRequest using the pharmacy id stored on the RefillRequest that GuestRefillManager
 * holds.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Request;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.analytics.contexts.LocationContext;
import com.teltarel.rxpharmacy.analytics.contexts.ProfileContext;
import com.teltarel.rxpharmacy.analytics.contexts.RefillContext;
import com.teltarel.rxpharmacy.analytics.NetworkEvent;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.database.loader.GuestRefillConfirmationLoader;
import com.teltarel.rxpharmacy.database.loader.RefillConfirmationLoaderBase;
import com.teltarel.rxpharmacy.model.PrescriptionItem;
import com.teltarel.rxpharmacy.model.RefillRequest;
import com.teltarel.rxpharmacy.network.GuestRefillRequest;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.refill.ConfirmedMedicationAdapter;
import com.teltarel.rxpharmacy.refill.RefillConfirmationBaseActivity;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;

public class GuestRefillConfirmationActivity extends RefillConfirmationBaseActivity
{
    /**
     * Refill id from the launching intent; null when onPrepare found no intent or no extra.
     */
    private String submittedRefillId;

    /**
     * Returns without starting anything when the id is empty or the parent is null.
     */
    public static void start(Activity parent, String submittedRefillId)
    {
        if(TextUtils.isEmpty(submittedRefillId) || parent == null)
        { return; }

        Intent intent = new Intent(parent, GuestRefillConfirmationActivity.class);
        intent.putExtra("rxpharmacy.refill.guest.EXTRA_SUBMITTED_REFILL_ID", submittedRefillId);
        parent.startActivity(intent);
    }

    @Override
    protected ConfirmedMedicationAdapter createAdapter() { return new GuestConfirmedMedicationAdapter(); }

    @Override
    protected RefillConfirmationLoaderBase createLoader()
    { return new GuestRefillConfirmationLoader(context); }

    @Override
    protected Request<String> createRefillRequest(PrescriptionItem prescription, JsonRequest.ResponseListener<String> responseListener)
    {
        Request<String> requestTask;
        // Returns null for any item that is not a RefillRequest, since only that type carries a
        // pharmacy id.
        if(!(prescription instanceof RefillRequest))
        { return null; }
        RefillRequest refillRequest = (RefillRequest) prescription;

        // The pharmacy id stamped on the request when it was first submitted is sent again.
        String pharmacyId = refillRequest.getPharmacyId();
        requestTask = new GuestRefillRequest(context, pharmacyId, refillRequest, responseListener);
        return requestTask;
    }

    @Override
    protected void onSignUpClicked()
    {
        // Hands the submitted refill id to registration and closes this screen.
        RegistrationActivity.startWithRefill(GuestRefillConfirmationActivity.this, submittedRefillId);
        finish();
    }

    @Override
    protected void onPrepare()
    {
        // The base preparation runs first, then the refill id is read from the intent.
        super.onPrepare();

        Intent intent = getIntent();
        if(intent == null)
        { return; }

        submittedRefillId = intent.getStringExtra("rxpharmacy.refill.guest.EXTRA_SUBMITTED_REFILL_ID");
    }

    @Override
    protected PrescriptionItem getRequest() { return GuestRefillManager.getInstance().getRefillRequest(); }

    @Override
    protected void onRequestFailure(ProfileContext profileContext, LocationContext locationContext, RefillContext refillContext)
    {
        // Failures are tracked with the synchronous call and no success count.
        AnalyticsTracker.getInstance().trackActionWithContexts(NetworkEvent.GUEST_REFILL_RESULTS, new ProfileContext(), locationContext, refillContext);
    }

    @Override
    protected void onRequestSuccess(ProfileContext profileContext, LocationContext locationContext, RefillContext refillContext)
    {
        // Success adds GuestRefillManager's success count to the refill context and tracks it
        // asynchronously.
        refillContext.setMedicationSuccessCount(GuestRefillManager.getInstance().getSuccessCount());
        AnalyticsTracker.getInstance().trackActionAsyncWithContexts(NetworkEvent.GUEST_REFILL_RESULTS, new ProfileContext(), locationContext, refillContext);
    }

    @Override
    protected void setEditingEnabled(boolean enabled)
    {
        super.setEditingEnabled(enabled);

        // Show/hide the sign up link
        int visibility = enabled ? View.GONE : View.VISIBLE;
        signUpMessage.setVisibility(visibility);
        signUpButton.setVisibility(visibility);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Records the results page view on every resume.
        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_GUEST_REFILL_RESULTS);
    }
}
