package com.teltarel.rxpharmacy.database.loader;

import android.content.Context;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.model.Notification;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.model.PrescriptionItem;
import com.teltarel.rxpharmacy.model.RefillResult;

import java.util.ArrayList;

/**
 * Builds the refill confirmation from the pending refill notifications and the refill summary.
 * Each notification gets the refill item with its medication id as payload, so the screen shows
 * the current data of every medication. Subclasses say where the refill state comes from.
 */
public abstract class RefillConfirmationLoaderBase extends ContentUriLoader<RefillResult> {

    public RefillConfirmationLoaderBase(Context context) {
        super(context);
    }

    protected abstract ArrayList<Notification> getPendingRefills();

    protected abstract PrescriptionItem getRefillSummary();

    protected abstract ArrayList<Prescription> getRefillItems(PrescriptionItem summary);

    /**
     * Delivers null when nothing is pending or there is no summary.
     */
    @Override
    public RefillResult loadInBackground() {
        ArrayList<Notification> notifications = getPendingRefills();
        PrescriptionItem summary = getRefillSummary();
        // An empty notification list is not null; it goes on and yields a result with no entries.
        if (notifications == null || summary == null) {
            return null;
        }

        ArrayList<Prescription> refillItems = getRefillItems(summary);
        // Without refill items the notifications are returned without payloads.
        if (refillItems != null) {
            for (Notification notification : notifications) {
                String key = notification.getKey();
                // A notification without a key can match no medication id, so it keeps no payload.
                if (TextUtils.isEmpty(key)) {
                    continue;
                }

                for (Prescription item : refillItems) {
                    if (key.equals(item.getMedicationId())) {
                        notification.setPayload(item);
                        // Only the first item with a matching medication id is used.
                        break;
                    }
                }
            }
        }

        return new RefillResult(notifications);
    }
}
