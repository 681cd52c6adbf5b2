package com.teltarel.rxpharmacy.refill;

import android.content.Context;

import com.teltarel.rxpharmacy.database.loader.RefillConfirmationLoader;
import com.teltarel.rxpharmacy.model.Notification;
import com.teltarel.rxpharmacy.model.PrescriptionItem;
import com.teltarel.rxpharmacy.model.RefillDraft;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Keeps a signed-in account's refill state in memory: the profile the refill screens work on, the
 * last submitted draft with its per-medication results for the confirmation screen, and the
 * pending flag the add-medication screen uses to pick that profile.
 */
public class RefillManager {

	private static RefillManager instance;

	private RefillDraft refillRequest;
	private ArrayList<Notification> pendingRefills;
	/**
	 * Number of results needing no action, as the caller counted them; not checked against
	 * pendingRefills.
	 */
	private int successCount;
	private String refillId;
	private String selectedProfileId;
	private boolean pendingRefill;
	private boolean stale;

	/**
	 * Created on first use; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized RefillManager getInstance() {
		if(instance == null) instance = new RefillManager();
		return instance;
	}

	/**
	 * The submitted draft, which a resubmit sends again with fewer medications.
	 */
	public synchronized PrescriptionItem getRefillRequest() {
		return refillRequest;
	}

	/**
	 * The draft whose results are held, for the confirmation screen.
	 */
	public synchronized PrescriptionItem getSummary() {
		// Same object as getRefillRequest returns.
		return refillRequest;
	}

	public synchronized ArrayList<Notification> getPendingRefills() {
		return pendingRefills;
	}

	public synchronized int getSuccessCount() {
		return successCount;
	}

	public synchronized String getRefillId() {
		return refillId;
	}

	public synchronized String getSelectedProfileId() {
		return selectedProfileId;
	}

	public synchronized void setSelectedProfileId(String selectedProfileId) {
		this.selectedProfileId = selectedProfileId;
	}

	public synchronized boolean hasPendingRefill() {
		return pendingRefill;
	}

	public synchronized void setPendingRefill(boolean pendingRefill) {
		this.pendingRefill = pendingRefill;
	}

	public synchronized void setStale(boolean stale) {
		this.stale = stale;
	}

	/**
	 * Keeps the draft that was sent and its results; successCount is the number of results that
	 * need no action. A new draft gets a new refill id, a resubmitted one keeps its id.
	 */
	public void handleRefillResult(Context context, RefillDraft refill,
	                               ArrayList<Notification> notifications, int successCount) {
		synchronized(this) {
			// Compared by identity: the same draft object keeps its id, any other object, even an
			// equal one, gets a new one, as does the first result.
			if(refill != refillRequest || refillId == null) refillId = UUID.randomUUID().toString();
			refillRequest = refill;
			// Copied, so later changes to the caller's list do not alter the held results.
			pendingRefills = notifications == null ? null : new ArrayList<>(notifications);
			this.successCount = successCount;
		}

		RefillConfirmationLoader.notifyRefillConfirmationChanged(context);
	}

	/**
	 * Drops the draft, its results and the chosen profile, e.g. when the account signs out. The
	 * confirmation loader is told only when a context is given.
	 */
	public void cancelRefills(Context context) {
		synchronized(this) {
			refillRequest = null;
			pendingRefills = null;
			successCount = 0;
			refillId = null;
			selectedProfileId = null;
			pendingRefill = false;
			// Clears the pending flag too, so the add-medication screen stops picking the dropped
			// profile.
			stale = false;
		}

		if(context != null) RefillConfirmationLoader.notifyRefillConfirmationChanged(context);
	}
}
