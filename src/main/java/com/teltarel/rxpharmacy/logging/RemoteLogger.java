/*
 * Routes app log messages to logcat in debug builds and to the backend as LogRequests otherwise.
 * It is a lazily created singleton, and init must supply the application context before logging.
 * It also caches the current pharmacy's id and name and copies them as extras onto the stored
 * Sentry client.
 */
package com.teltarel.rxpharmacy.logging;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;

import com.teltarel.rxpharmacy.common.BuildInfo;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.network.JsonRequest;
import com.teltarel.rxpharmacy.network.LogRequest;
import com.teltarel.rxpharmacy.network.RequestManager;

public class RemoteLogger {
    private static RemoteLogger instance;

    private Context context;
    private String pharmacyId;
    private String pharmacyName;

    private RemoteLogger() {
    }

    // level: 0 verbose, 1 warning, 2 error, 3 fatal
    private void log(int level, String tag, String message) {
        // debug builds log locally, other builds upload the message
        if (BuildInfo.isDebugBuild(context)) {
            // Levels outside 0–3 print nothing locally but are still uploaded in non-debug builds.
            switch (level) {
                case 0:
                    Log.v(tag, message);
                    break;
                case 1:
                    Log.w(tag, message);
                    break;
                case 2:
                    Log.e(tag, message);
                    break;
                case 3:
                    Log.wtf(tag, message);
                    break;
            }

            return;
        }

        // The tag is folded into the message text, so the backend receives it as "tag: message".
        String wholeMessage = tag + ": " + message;

        // upload results are ignored
        LogRequest request = new LogRequest(context, level, wholeMessage, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public void onResponse(Void response) {
            }
        });
        // Requests are queued on the shared RequestManager, so callers never block on the upload.
        RequestManager.getInstance().addRequest(context, request);
    }

    public synchronized static RemoteLogger getInstance() {
        if (instance == null) {
            instance = new RemoteLogger();
        }
        return instance;
    }

    public void logFatal(String tag, String message) {
        log(3, tag, message);
    }

    public void logError(String tag, String message) {
        // Only error-level messages are suppressed by the override; fatal, warning and verbose
        // messages still go through.
        if (BuildInfo.isOverrideEnabled()) {
            return;
        }

        log(2, tag, message);
    }

    public void logVerbose(String tag, String message) {
        log(0, tag, message);
    }

    public void logWarning(String tag, String message) {
        log(1, tag, message);
    }

    public String getPharmacyId() {
        return pharmacyId;
    }

    public String getPharmacyName() {
        return pharmacyName;
    }

    public void init(Application app) {
        context = app.getApplicationContext();
    }

    public void setPharmacy(Pharmacy pharmacy) {
        // A null pharmacy clears both cached fields.
        pharmacyId = pharmacy == null ? null : pharmacy.getPharmacyId();
        pharmacyName = pharmacy == null ? null : pharmacy.getPharmacyName();

        io.sentry.SentryClient client = io.sentry.Sentry.getStoredClient();

        // Empty values are skipped, so a null pharmacy leaves any earlier Sentry extras unchanged.
        if (!TextUtils.isEmpty(pharmacyId)) {
            client.addExtra("Pharmacy Id", pharmacyId);
        }

        if (!TextUtils.isEmpty(pharmacyName)) {
            client.addExtra("Pharmacy Name", pharmacyName);
        }
    }
}
