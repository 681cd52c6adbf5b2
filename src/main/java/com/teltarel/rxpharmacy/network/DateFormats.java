package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.text.TextUtils;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.logging.RemoteLogger;
import com.teltarel.rxpharmacy.model.Account;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormats {
	/**
	 * Returns a new instance each call because SimpleDateFormat is not thread-safe. Dates are
	 * day-only, e.g. "03/15/2020", read as midnight UTC.
	 */
	public static SimpleDateFormat createUtcDateFormat() {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy",
				Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf;
	}

	/**
	 * Returns null when context or account is missing or either id is empty, so callers must
	 * handle an absent header.
	 */
	public static String buildAuthorizationHeader(Context context,
			Account account) {
		if (context == null || account == null) {
			return null;
		}

		String pharmacyId = account.getPharmacyId();
		String userToken = account.getUserToken();
		if (TextUtils.isEmpty(pharmacyId) || TextUtils.isEmpty(userToken)) {
			return null;
		}

		// Format: AppToken=<app token>,PharmacyId=<id>,UserToken=<token>.
		String auth = "AppToken=" + context.getString(R.string.default_app_token);
		auth += ",PharmacyId=" + pharmacyId;
		auth += ",UserToken=" + userToken;

		return auth;
	}

	/**
	 * Parse an ISO time of the format yyyy-MM-dd'T'HH:mm:ss and return
	 * 
	 * @param isoTime
	 *            The ISO formatted time
	 * @return The time in millis, or null if it could not be parsed
	 */
	public static Long parseIsoTimestamp(String isoTime) {
		return parseTimestamp(isoTime, "yyyy-MM-dd'T'HH:mm:ss");
	}

	/**
	 * Empty input yields null without logging; unparseable input is logged and yields null. The
	 * time is always read as UTC.
	 */
	public static Long parseTimestamp(String time, String format) {
		if (TextUtils.isEmpty(time)) {
			return null;
		}

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			return sdf.parse(time).getTime();
		} catch (ParseException e) {
			// We could not parse the time
			RemoteLogger logger = RemoteLogger.getInstance();
			logger.logError("NetworkUtils", "Unable to parse time for: "
					+ time);
		}

		return null;
	}
}
