/*
 * Adds the app name and the mobile API version, both read from string resources, under schema
 * mobile 1-0-0.
 */
package com.teltarel.rxpharmacy.analytics.contexts;

import android.app.Application;
import android.content.Context;

import com.teltarel.a1587993880.R;

import java.util.HashMap;

public class MobileContext extends AnalyticsContext {
    private Context context;

    public MobileContext(Application application) {
        // Holds the application context so this object does not depend on any activity, while
        // still resolving the string resources each time addProperties runs.
        this.context = application.getApplicationContext();
    }

    @Override
    protected String getSchemaName() {
        return "mobile";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> eventProperties) {
        eventProperties.put("appName", context.getString(R.string.app_name));
        eventProperties.put("mobileApiVersion", context.getString(R.string.rx_api_version));

        return eventProperties;
    }
}
