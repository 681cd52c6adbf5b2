/*
 * Supplies the refill confirmation base with guest-mode data from the GuestRefillManager
 * singleton: its pending refills, its summary, and the summary's options as the refill items. It
 * reloads when its URI is notified, which GuestRefillLoader.notifyGuestRefillChanged also does.
 */
package com.teltarel.rxpharmacy.database.loader;

import android.content.Context;
import android.net.Uri;

import com.teltarel.rxpharmacy.model.Notification;
import com.teltarel.rxpharmacy.model.PrescriptionItem;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.refill.guest.GuestRefillManager;

import java.util.ArrayList;

public class GuestRefillConfirmationLoader extends RefillConfirmationLoaderBase {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1587993880.loader/guest_refill_confirmation");

    public static void notifyGuestRefillConfirmationChanged(Context context) {
        context.getContentResolver().notifyChange(contentUri, null);
    }

    public GuestRefillConfirmationLoader(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    @Override
    protected ArrayList<Notification> getPendingRefills() {
        return GuestRefillManager.getInstance().getPendingRefills();
    }

    @Override
    protected PrescriptionItem getRefillSummary() {
        return GuestRefillManager.getInstance().getSummary();
    }

    @Override
    protected ArrayList<Prescription> getRefillItems(PrescriptionItem summary) {
        // Items come straight from the summary's options with no database lookup, unlike
        // RefillConfirmationLoader, which matches them against stored prescriptions.
        return summary.getOptions();
    }
}
