/*
 * Sets up Sentry crash reporting from a DSN string resource and forwards reported throwables to
 * it. Reports are dropped until init succeeds and whenever BuildInfo's override is on.
 */
package com.teltarel.rxpharmacy.logging;

import android.app.Application;
import android.text.TextUtils;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.BuildInfo;

public class CrashReporter {

	private static CrashReporter instance;
	private boolean enabled;

	private CrashReporter() {
		this.enabled = false;
	}

	public synchronized static CrashReporter getInstance() {
		if (instance == null) {
			instance = new CrashReporter();
		}
		return instance;
	}

	public void init(Application app) {
		// Cleared first so that an init call finding an empty DSN leaves reporting off.
		enabled = false;

		String dsn = app.getString(R.string.sentry_url);
		if (TextUtils.isEmpty(dsn)) {
			return;
		}

		// Sentry.init also stores this client, which RemoteLogger.setPharmacy later fetches to add
		// pharmacy extras.
		io.sentry.SentryClient client = io.sentry.Sentry.init(dsn, new io.sentry.android.AndroidSentryClientFactory(app));

		client.addExtra("Build Flavor", "dynamic");
		client.addExtra("Build Type", "release");

		enabled = true;
	}

	public void report(Throwable e) {
		if (!enabled) {
			return;
		}

		if (BuildInfo.isOverrideEnabled()) {
			return;
		}

		// The throwable is wrapped so Sentry records a ReportedException with the original as its
		// cause.
		ReportedException reported = new ReportedException(e);
		io.sentry.Sentry.capture(reported);
	}
}
