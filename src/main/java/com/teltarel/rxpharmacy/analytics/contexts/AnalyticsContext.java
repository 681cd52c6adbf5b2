/*
 * Turns a subclass's fields into a Snowplow SelfDescribingJson. buildContextEvent calls
 * buildEvent, which asks the subclass to fill a fresh map through addProperties, may log it, and
 * pairs it with a schema URI made from getSchemaName and getSchemaVersion. buildContextEvent then
 * tags the result with getContextName when that name is non-empty. Each build starts from a new
 * map, so the only state carried between calls is what the subclass keeps in its own fields.
 */
package com.teltarel.rxpharmacy.analytics.contexts;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for tracking contexts. Builds a schema-described payload
 * from the properties each subclass puts into a HashMap.
 */
public abstract class AnalyticsContext {
    protected abstract String getSchemaName();

    protected abstract String getSchemaVersion();

    protected abstract HashMap<String, Object> addProperties(HashMap<String, Object> eventProperties);

    /**
     * The default of null makes buildContextEvent leave the tag unset; subclasses override it to
     * supply a tag.
     */
    protected String getContextName() {
        return null;
    }

    public com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson buildEvent(boolean logProperties) {
        HashMap<String, Object> eventProperties = new HashMap<>();
        // The subclass's return value replaces the map, so a subclass may return null; the null
        // check below then skips logging.
        eventProperties = addProperties(eventProperties);

        if (logProperties && (eventProperties != null)) {
            String tempString = "";
            for (Map.Entry<String, Object> entry : eventProperties.entrySet()) {
                tempString += entry.getKey() + " : " + entry.getValue() + "\n";
            }

            Log.e("SnowplowTracker", "[" + getSchemaName() + "]" + "\n" + tempString);
        }

        return new com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson(buildSchemaUri(), eventProperties);
    }

    public com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson buildDefaultEvent() {
        return buildContextEvent(false);
    }

    /**
     * Tagging happens here and not in buildEvent, so a caller that uses buildEvent directly gets
     * an untagged payload.
     */
    public com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson buildContextEvent(boolean logProperties) {
        com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson contextEvent = buildEvent(logProperties);

        String contextName = getContextName();
        if (!TextUtils.isEmpty(contextName)) {
            contextEvent.setTag(contextName);
        }

        return contextEvent;
    }

    /**
     * Gives "iglu:com.teltarel/<name>/jsonschema/<version>", e.g.
     * "iglu:com.teltarel/user_account/jsonschema/1-0-1"; appendPath encodes each segment.
     */
    private String buildSchemaUri() {
        return ("iglu:com.teltarel" + (
                new Uri.Builder()
                        .appendPath(getSchemaName())
                        .appendPath("jsonschema")
                        .appendPath(getSchemaVersion())
                        .build()
                        .getEncodedPath()
        ));
    }
}
