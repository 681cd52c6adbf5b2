/*
 * Saves one Pharmacy on a background thread and then refreshes RxDataLoader so loaders reload it.
 */
package com.teltarel.rxpharmacy.db.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.teltarel.rxpharmacy.database.PharmacyDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Pharmacy;

public class SaveProfileTask extends AsyncTask<Pharmacy, Void, Void> {

    protected Context context;

    public SaveProfileTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Pharmacy... pharmacies) {
        // Only pharmacies[0] is saved; further arguments are ignored. With no arguments at all,
        // neither the write nor the refresh happens.
        if (pharmacies != null && pharmacies.length > 0) {
            Pharmacy pharmacy = pharmacies[0];
            SQLiteDatabase database = RxDatabaseHelper.getInstance(context).getWritableDatabase();
            PharmacyDao.savePharmacy(context, database, pharmacy);
            RxDataLoader.refreshAll(context);
        }
        return null;
    }
}
