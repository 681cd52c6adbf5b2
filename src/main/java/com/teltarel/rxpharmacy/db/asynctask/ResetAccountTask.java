/*
 * Sets the force-update flag on the stored pharmacy on a background thread, then refreshes
 * RxDataLoader. The task deletes nothing itself.
 */
package com.teltarel.rxpharmacy.db.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.database.PharmacyDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Pharmacy;

public class ResetAccountTask extends AsyncTask<Void, Void, Void> {

    protected Context context;

    public ResetAccountTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        SQLiteDatabase database = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        Pharmacy pharmacy = PharmacyDao.getPharmacy(database);
        // Without a stored pharmacy, the task ends before any write or refresh.
        if (pharmacy == null) {
            return null;
        }

        String pharmacyId = pharmacy.getPharmacyId();
        // An empty pharmacy ID also ends the task, so the flag is set only on a real ID.
        if (TextUtils.isEmpty(pharmacyId)) {
            return null;
        }
        // The flag is written before the refresh, so reloading loaders read the updated pharmacy
        // row.
        PharmacyDao.setForceUpdate(database, pharmacyId, true);
        RxDataLoader.refreshAll(context);
        return null;
    }
}
