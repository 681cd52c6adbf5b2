/*
 * Assembles a GuestRefill from the stored pharmacy, its primary location, all its locations and
 * their property map, plus the in-memory summary held by GuestRefillManager. A change notified
 * through notifyGuestRefillChanged reloads this loader and the guest confirmation loader together.
 */
package com.teltarel.rxpharmacy.database.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.database.PharmacyDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.GuestRefill;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.refill.guest.GuestRefillManager;

public class GuestRefillLoader extends ContentUriLoader<GuestRefill> {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1587993880.loader/guest_refill");

    public static void notifyGuestRefillChanged(Context context) {
        context.getContentResolver().notifyChange(contentUri, null);
        // Also notifies the confirmation loader, so both screens reload from the same change.
        GuestRefillConfirmationLoader.notifyGuestRefillConfirmationChanged(context);
    }

    public GuestRefillLoader(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    @Override
    public GuestRefill loadInBackground() {
        // The result is never null; with no pharmacy stored it carries no pharmacy, summary or
        // location data.
        GuestRefill refill = new GuestRefill();
        SQLiteDatabase db = RxDatabaseHelper.getInstance(getContext().getApplicationContext()).getReadableDatabase();
        Pharmacy pharmacy = PharmacyDao.getPharmacy(db);
        if (pharmacy == null) {
            return refill;
        }

        refill.setPharmacy(pharmacy);
        // The summary is read from the GuestRefillManager singleton, not the database, so changes
        // to it are picked up only after a notify.
        refill.setPrescriptionItem(GuestRefillManager.getInstance().getSummary());
        refill.setPrimaryLocation(PharmacyDao.getPrimaryLocation(db, pharmacy));
        refill.setLocations(PharmacyDao.getLocations(db, pharmacy));
        refill.setLocationProperties(PharmacyDao.getLocationPropertiesMap(db, pharmacy));
		return refill;
    }
}
