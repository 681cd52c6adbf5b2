/*
 * Builds a SessionData snapshot from the local SQLite database on a background thread, and also
 * fans out change notifications. getContentUri returns RX_DATA_URI, which is the same URI that
 * refreshAll notifies. refreshAll then notifies each feature loader in turn. loadInBackground
 * reads the pharmacy first and pushes its colors into ThemeManager. It then fills the session with
 * locations, preferences, the active promotion, and account-scoped data: profiles, prescriptions,
 * addresses, reminders and message counts.
 */
package com.teltarel.rxpharmacy.database.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.database.AccountDao;
import com.teltarel.rxpharmacy.database.ConversationMessageDao;
import com.teltarel.rxpharmacy.database.NewsDao;
import com.teltarel.rxpharmacy.database.PharmacyDao;
import com.teltarel.rxpharmacy.database.RxDatabaseHelper;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.SessionData;

public class RxDataLoader extends ContentUriLoader<SessionData> {
	/**
	 * Used in this class only as a key for change notifications; no query is made against it here.
	 */
	private static final Uri RX_DATA_URI = Uri
			.parse("content://com.teltarel.a1587993880.loader/rxdata");

	public RxDataLoader(Context context) {
		super(context);
	}

	/**
	 * Call this after any write to the shared database. It notifies RX_DATA_URI with a null
	 * observer, so no observer is excluded, and then calls the notify method of each of the nine
	 * feature loaders below. AddressRequest, MedicationRequestBase and PatientProfileRequest call
	 * it right after saving to the database.
	 */
	public static void refreshAll(Context context) {
		ContentResolver resolver = context.getContentResolver();
		resolver.notifyChange(RX_DATA_URI, null);

		GuestRefillLoader.notifyGuestRefillChanged(context);
		RefillConfirmationLoader.notifyRefillConfirmationChanged(context);
		ColorLoader.notifyColorChanged(context);
		RemindersLoader.notifyRemindersChanged(context);
		CouponLoader.notifyCouponChanged(context);
		AccountLoader.notifyAccountChanged(context);
		ConversationListLoader.notifyConversationListChanged(context);
		OrderHistoryLoader.notifyOrderHistoryChanged(context);
		PromotionListLoader.notifyPromotionListChanged(context);
	}

	@Override
	protected Uri getContentUri() {
		return RX_DATA_URI;
	}

	@Override
	public SessionData loadInBackground() {
		SessionData sessionData = new SessionData();

		Context context = getContext().getApplicationContext();
		SQLiteOpenHelper helper = RxDatabaseHelper.getInstance(context);
		SQLiteDatabase db = helper.getReadableDatabase();

		Pharmacy pharmacy = PharmacyDao.getPharmacy(db);
		// Without a stored pharmacy the session comes back with none of its fields set: no theme
		// colors are applied and no account data is read, so callers must cope with an unfilled
		// SessionData.
		if (pharmacy == null) {
			return sessionData;
		}
		// Theme colors are set as a side effect of loading, before the rest of the session is
		// read, so they always follow the pharmacy row that is current at load time.
		ThemeManager.getInstance().setPrimaryColor(pharmacy.getPrimaryColor());
		ThemeManager.getInstance().setTitleColor(pharmacy.getTitleColor());

		PharmacyLocation primaryLocation = PharmacyDao.getPrimaryLocation(db,
				pharmacy);

		sessionData.setPharmacy(pharmacy);
		sessionData.setPrimaryLocation(primaryLocation);
		sessionData.setLocations(PharmacyDao.getLocations(db, pharmacy));
		sessionData.setPreferences(PharmacyDao.getPharmacyProperties(db,
				pharmacy));
		sessionData.setStoresById(PharmacyDao.getLocationPropertiesMap(db,
				pharmacy));
		sessionData.setBanner(PharmacyDao.getActivePromotion(db, pharmacy));

		// Whatever getAccount returns is passed as-is to each account-scoped query that follows:
		// profiles, prescriptions keyed per profile, addresses and message counts.
		Account account = AccountDao.getAccount(db);
		sessionData.setAccount(account);
		sessionData.setProfiles(AccountDao.getProfiles(db, account));
		sessionData.setItemsByKey(AccountDao.getPrescriptionsByProfile(db, account));

		sessionData.setAddresses(AccountDao.getAddresses(db, account));
		sessionData.setReminders(NewsDao.getReminders(db));

		sessionData.setCounts(ConversationMessageDao.getCounts(db, account));

		return sessionData;
	}
}
