/*
 * Loads the stored pharmacy's active promotion banners on a background thread.
 * notifyPromotionListChanged posts to the observed URI and causes a reload.
 */
package com.teltarel.rxpharmacy.database.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.database.PharmacyDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacyBanner;

import java.util.ArrayList;

public class PromotionListLoader extends ContentUriLoader<ArrayList<PharmacyBanner>> {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1587993880.loader/promotion_list");

    public static void notifyPromotionListChanged(Context context) {
        context.getContentResolver().notifyChange(contentUri, null);
    }

    public PromotionListLoader(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    @Override
    public ArrayList<PharmacyBanner> loadInBackground() {
        SQLiteDatabase db = RxDatabaseHelper.getInstance(getContext().getApplicationContext()).getReadableDatabase();
        Pharmacy pharmacy = PharmacyDao.getPharmacy(db);
        if (pharmacy == null) {
            // With no pharmacy, null is delivered; ContentUriLoader treats a null cache as empty,
            // so each later start runs the load again.
            return null;
        }
        return PharmacyDao.getActivePromotions(db, pharmacy);
    }
}
