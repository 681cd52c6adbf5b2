/*
 * Stores a pharmacy chosen from a search on a background thread. It saves the pharmacy and its
 * location from one PharmacySearchResult, then tells location-list observers and RxDataLoader to
 * reload.
 */
package com.teltarel.rxpharmacy.db.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.teltarel.rxpharmacy.database.PharmacyDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.LocationListLoader;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacySearchResult;
import com.teltarel.rxpharmacy.model.PharmacyLocation;

public class SaveAccountTask extends AsyncTask<PharmacySearchResult, Void, Void> {

    protected Context context;

    public SaveAccountTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(PharmacySearchResult... pharmacies2) {
        // Only the first result passed to execute is used; any further results are ignored.
        if (pharmacies2 == null || pharmacies2.length <= 0) {
            return null;
        }

        PharmacySearchResult pharmacy2 = pharmacies2[0];
        // A null first result ends the task before any write or notification.
        if (pharmacy2 == null) {
            return null;
        }

        SQLiteDatabase database = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        Pharmacy pharmacy = pharmacy2.getPharmacy();
        PharmacyLocation location = pharmacy2.getLocation();
        // Order matters here: the pharmacy and location are written first, then location-list
        // observers are notified, then the general refresh runs. That way both reload from the
        // saved state.
        PharmacyDao.savePharmacy(context, database, pharmacy);
        PharmacyDao.updateLocation(database, location);
        LocationListLoader.notifyLocationListChanged(context);
        RxDataLoader.refreshAll(context);
        return null;
    }
}
