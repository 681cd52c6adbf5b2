/*
 * Reads the stored Pharmacy on a background thread and copies its primary and title colors into
 * the shared ThemeManager singleton. The loader delivers no data, since its type is Void, so its
 * only effect is the side effect on ThemeManager. notifyColorChanged posts to the observed URI,
 * which re-runs the load.
 */
package com.teltarel.rxpharmacy.database.loader;

import android.content.Context;
import android.net.Uri;

import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.database.PharmacyDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.Pharmacy;

public class ColorLoader extends ContentUriLoader<Void> {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1587993880.loader/color");

    public static void notifyColorChanged(Context context) {
        context.getContentResolver().notifyChange(contentUri, null);
    }

    public ColorLoader(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    @Override
    public Void loadInBackground() {
        Pharmacy pharmacy = PharmacyDao.getPharmacy(RxDatabaseHelper.getInstance(getContext().getApplicationContext()).getReadableDatabase());
        // With no pharmacy stored, the theme colors are left as they were.
        if (pharmacy == null) {
            return null;
        }

        // Both setters run on the loader's background thread, not the main thread.
        ThemeManager.getInstance().setPrimaryColor(pharmacy.getPrimaryColor());
        ThemeManager.getInstance().setTitleColor(pharmacy.getTitleColor());

        return null;
    }
}
