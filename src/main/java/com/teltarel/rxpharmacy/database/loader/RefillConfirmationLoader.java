/*
 * Signed-in version of the refill confirmation data: pending refills and the summary come from the
 * RefillManager singleton. Refill items are resolved by matching the summary's options against the
 * prescriptions stored for the summary pharmacy's profile. notifyRefillConfirmationChanged
 * triggers a reload.
 */
package com.teltarel.rxpharmacy.database.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.Notification;
import com.teltarel.rxpharmacy.model.PrescriptionItem;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.refill.RefillManager;

import java.util.ArrayList;
import java.util.HashMap;

public class RefillConfirmationLoader extends RefillConfirmationLoaderBase {

    private static final Uri contentUri = Uri.parse("content://com.teltarel.a1587993880.loader/refill_confirmation");

    public static void notifyRefillConfirmationChanged(Context context) {
        context.getContentResolver().notifyChange(contentUri, null);
    }

    public RefillConfirmationLoader(Context context) {
        super(context);
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    @Override
    protected ArrayList<Notification> getPendingRefills() {
        return RefillManager.getInstance().getPendingRefills();
    }

    @Override
    protected PrescriptionItem getRefillSummary() {
        return RefillManager.getInstance().getSummary();
    }

    @Override
    protected ArrayList<Prescription> getRefillItems(PrescriptionItem summary) {
        ArrayList<Prescription> refillItems = summary.getOptions();
        // Each check returns null rather than an empty list when there are no options, no pharmacy
        // profile, a blank profile id, or no stored prescriptions for that profile.
        if (CommonUtils.isEmptyCollection(refillItems)) {
            return null;
        }

        Profile pharmacy = summary.getPharmacy();
        if (pharmacy == null) {
            return null;
        }

        String pharmacyProfileId = pharmacy.getProfileId();
        if (TextUtils.isEmpty(pharmacyProfileId)) {
            return null;
        }

        SQLiteDatabase db = RxDatabaseHelper.getInstance(getContext().getApplicationContext()).getReadableDatabase();
        // The map is keyed by profile id; a null map is treated the same as no prescriptions for
        // the profile.
        HashMap<String, ArrayList<Prescription>> prescriptionMap = AccountDao.getPrescriptionsByProfile(db, AccountDao.getAccount(db));
        ArrayList<Prescription> prescriptions = prescriptionMap != null ? prescriptionMap.get(pharmacyProfileId) : null;
        if (CommonUtils.isEmptyCollection(prescriptions)) {
            return null;
        }

        // For each option in order, every stored prescription with the same rx number is added, so
        // duplicates stay and unmatched options are dropped. Example: options A, B with stored A,
        // C give [A]; if A is stored twice, A is added twice. No match yields an empty list, not
        // null.
        ArrayList<Prescription> retrieved = new ArrayList<>();
        for (Prescription refillItem : refillItems) {
            String rxNumber = refillItem.getRxNumber();
            for (Prescription prescription : prescriptions) {
                if (rxNumber.equals(prescription.getRxNumber())) {
                    retrieved.add(prescription);
                }
            }
        }

        return retrieved;
    }
}
