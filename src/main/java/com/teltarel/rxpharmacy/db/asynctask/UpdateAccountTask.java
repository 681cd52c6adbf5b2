/*
 * Changes the stored pharmacy's default location to the first ID passed to execute, on a
 * background thread. It then refreshes RxDataLoader and notifies location-list observers.
 */
package com.teltarel.rxpharmacy.db.asynctask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.database.PharmacyDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.database.loader.LocationListLoader;
import com.teltarel.rxpharmacy.database.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Pharmacy;

public class UpdateAccountTask extends AsyncTask<String, Void, Void> {

    private Context context;

    public UpdateAccountTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(String... locationIds) {
        // With no arguments, nothing changes and nothing is refreshed.
        if (locationIds == null || locationIds.length <= 0) {
            return null;
        }

        SQLiteDatabase database = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        Pharmacy pharmacy = PharmacyDao.getPharmacy(database);
        // Without a stored pharmacy there is nothing to update, so the task ends here.
        if (pharmacy == null) {
            return null;
        }

        String locationId = locationIds[0];
        // Only locationIds[0] is used. If it is empty, the task ends before any write or
        // notification.
        if (TextUtils.isEmpty(locationId)) {
            return null;
        }
        PharmacyDao.updateDefaultLocation(database, pharmacy, locationId);
        RxDataLoader.refreshAll(context);
        LocationListLoader.notifyLocationListChanged(context);
        return null;
    }
}
