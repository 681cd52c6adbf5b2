package com.teltarel.rxpharmacy.refill.guest;

import android.content.Context;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.database.loader.GuestRefillLoader;
import com.teltarel.rxpharmacy.model.Notification;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.model.RefillRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the guest refill draft in memory across the wizard pages, and the per-medication results
 * of its last submit for the confirmation screen. Every change that the pages or the confirmation
 * show is announced through GuestRefillLoader, which also refreshes the confirmation loader.
 */
public class GuestRefillManager
{
    private static GuestRefillManager instance;

    private RefillRequest refillRequest;
    private ArrayList<Notification> pendingRefills;
    private int successCount;

    public static synchronized GuestRefillManager getInstance()
    {
        if(instance == null)
        { instance = new GuestRefillManager(); }
        return instance;
    }

    public synchronized RefillRequest getRefillRequest() { return refillRequest; }

    /**
     * The draft while the pages fill it in, and the submitted request once results are in.
     */
    public synchronized RefillRequest getSummary() { return refillRequest; }

    public synchronized ArrayList<Notification> getPendingRefills() { return pendingRefills; }

    public synchronized int getSuccessCount() { return successCount; }

    /**
     * Replaces the whole draft; null drops it, and either way the change is announced.
     */
    public void setRefillRequest(Context context, RefillRequest request)
    {
        synchronized(this)
        { refillRequest = request; }

        GuestRefillLoader.notifyGuestRefillChanged(context);
    }

    /**
     * Adds one medication to the draft. Each gets its own id, which the submit sends as the refill
     * item identifier and the results are matched back by.
     */
    public void addMedication(Context context, Prescription medication)
    {
        if(medication == null)
        { return; }

        synchronized(this)
        {
            // The draft and its option list are created on the first medication added.
            if(refillRequest == null)
            { refillRequest = new RefillRequest(); }

            ArrayList<Prescription> options = refillRequest.getOptions();
            if(options == null)
            {
                options = new ArrayList<>();
                refillRequest.setOptions(options);
            }

            // A medication that already has an id keeps it.
            if(TextUtils.isEmpty(medication.getMedicationId()))
            { medication.setMedicationId(UUID.randomUUID().toString()); }

            // No duplicate check: adding the same medication twice lists it twice.
            options.add(medication);
        }

        GuestRefillLoader.notifyGuestRefillChanged(context);
    }

    public void removeMedication(Context context, Prescription medication)
    {
        synchronized(this)
        {
            // Nothing to remove: returns without announcing.
            if(medication == null || refillRequest == null || refillRequest.getOptions() == null)
            { return; }

            // Removes only the first entry equal to the medication; the change is announced even
            // when none matched.
            refillRequest.getOptions().remove(medication);
        }

        GuestRefillLoader.notifyGuestRefillChanged(context);
    }

    /**
     * Puts an edited medication in place of the draft's medication with the same id. Nothing is
     * announced: the confirmation rows saving their edits would otherwise be rebound, and save again.
     */
    public synchronized void updatePrescription(Prescription prescription)
    {
        // Nothing to match against, so the edit is dropped silently.
        if(prescription == null || refillRequest == null)
        { return; }

        ArrayList<Prescription> options = refillRequest.getOptions();
        String medicationId = prescription.getMedicationId();
        // Without an id the edit cannot be matched, so it is dropped.
        if(options == null || TextUtils.isEmpty(medicationId))
        { return; }

        for(int i = 0; i < options.size(); i++)
        {
            Prescription option = options.get(i);
            // No break: every option with this id is replaced, should there be several.
            if(option != null && medicationId.equals(option.getMedicationId()))
            { options.set(i, prescription); }
        }
    }

    /**
     * Keeps the request that was sent and its results; successCount is the number of results that
     * need no action.
     */
    public void handleCompletedRefill(Context context, RefillRequest request, List<Notification> notifications, int successCount)
    {
        synchronized(this)
        {
            refillRequest = request;
            // Copied, so the caller's list can change without altering the held results.
            pendingRefills = notifications == null ? null : new ArrayList<>(notifications);
            this.successCount = successCount;
        }

        GuestRefillLoader.notifyGuestRefillChanged(context);
    }

    /**
     * Drops the draft and any results, so the next guest refill starts empty.
     */
    public void reset(Context context)
    {
        synchronized(this)
        {
            refillRequest = null;
            pendingRefills = null;
            // Back to 0, so the emptied draft shows no filled medications.
            successCount = 0;
        }

        GuestRefillLoader.notifyGuestRefillChanged(context);
    }
}
