/*
 * Reports fixed package, build flavor and build type strings, plus the device's API level from
 * Build.VERSION.SDK_INT, under schema android 1-0-0. It keeps no fields, so every build on one
 * device gives the same values.
 */
package com.teltarel.rxpharmacy.analytics.contexts;

import android.os.Build;

import java.util.HashMap;

public class AndroidContext extends AnalyticsContext {
    @Override
    protected String getSchemaName() {
        return "android";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> eventProperties) {
        eventProperties.put("appPackageName", "com.teltarel.a1587993880");
        eventProperties.put("appBuildFlavor", "dynamic");
        eventProperties.put("appBuildType", "release");
        eventProperties.put("androidApiLevel", Build.VERSION.SDK_INT);

        return eventProperties;
    }
}
