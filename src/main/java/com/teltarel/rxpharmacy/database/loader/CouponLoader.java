/*
 * Loads a Coupon whose properties are the stored pharmacy's property set, read on a background
 * thread. notifyCouponChanged triggers a reload through the observed URI.
 */
package com.teltarel.rxpharmacy.database.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.database.PharmacyDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.Coupon;
import com.teltarel.rxpharmacy.model.Pharmacy;

public class CouponLoader extends ContentUriLoader<Coupon> {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1587993880.loader/coupon");

    public static void notifyCouponChanged(Context context) {
        context.getContentResolver().notifyChange(contentUri, null);
    }

    public CouponLoader(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    @Override
    public Coupon loadInBackground() {
        // The result is never null: when no pharmacy is stored, an empty Coupon with no properties
        // set is delivered.
        Coupon coupon = new Coupon();
        SQLiteDatabase db = RxDatabaseHelper.getInstance(getContext().getApplicationContext()).getReadableDatabase();
        Pharmacy pharmacy = PharmacyDao.getPharmacy(db);

        if (pharmacy == null) {
            return coupon;
        }

        // The properties come from the single pharmacy that getPharmacy returns, using the same
        // database handle.
        coupon.setProperties(PharmacyDao.getPharmacyProperties(db, pharmacy));
        return coupon;
    }
}
