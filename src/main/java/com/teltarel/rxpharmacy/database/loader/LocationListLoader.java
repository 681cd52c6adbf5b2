/*
 * Loads all locations of the stored pharmacy together with its primary location into one
 * LocationList, read on a background thread. notifyLocationListChanged posts to the observed URI
 * and triggers a reload.
 */
package com.teltarel.rxpharmacy.database.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.database.PharmacyDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.LocationList;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacyLocation;

import java.util.ArrayList;

public class LocationListLoader extends ContentUriLoader<LocationList> {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1587993880.loader/location_list");

    public static void notifyLocationListChanged(Context context) {
        context.getContentResolver().notifyChange(contentUri, null);
    }

    public LocationListLoader(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    @Override
    public LocationList loadInBackground() {
        // A LocationList is always returned; its fields hold whatever the two DAO calls return.
        LocationList locationList = new LocationList();
        SQLiteDatabase db = RxDatabaseHelper.getInstance(getContext().getApplicationContext()).getReadableDatabase();

        Pharmacy pharmacy = PharmacyDao.getPharmacy(db);
        // There is no early return on a null pharmacy here, so when none is stored both location
        // queries receive null.
        ArrayList<PharmacyLocation> locations = PharmacyDao.getLocations(db, pharmacy);
        PharmacyLocation primaryLocation = PharmacyDao.getPrimaryLocation(db, pharmacy);

        locationList.setLocations(locations);
        locationList.setPrimaryLocation(primaryLocation);
        return locationList;
    }
}
