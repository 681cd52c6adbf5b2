package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Stand-in for the OneSignal 3.x SDK, which cannot be had for this build. It holds only what the
 * app calls: startInit and its builder, sendTag, deleteTag and getTags. There is no push server;
 * the tags are kept on the device (in shared preferences once the SDK is started, so they last
 * across runs like the tags OneSignal keeps for a device), and getTags answers from them.
 */
public class OneSignal {

    /**
     * How a notification that arrives while the app is in front is shown.
     */
    public enum OSInFocusDisplayOption {
        None,
        InAppAlert,
        Notification
    }

    /**
     * Receives the device's tags, as a JSON object of key to value.
     */
    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public static class Builder {
        private final Context context;
        private OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.InAppAlert;
        private boolean unsubscribeWhenNotificationsAreDisabled;

        private Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            this.unsubscribeWhenNotificationsAreDisabled = set;
            return this;
        }

        /**
         * Starts the SDK with the builder's settings. Tags sent before this are kept and stored
         * with the device's other tags.
         */
        public void init() {
            synchronized (OneSignal.class) {
                // Nothing in this stub reads these two settings, whereas OneSignal applies them to
                // how pushes are shown.
                inFocusDisplayOption = displayOption;
                unsubscribeWhenDisabled = unsubscribeWhenNotificationsAreDisabled;

                SharedPreferences stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                JSONObject merged = readStoredTags(stored);
                Iterator<String> keys = tags.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        merged.put(key, tags.get(key));
                    } catch (JSONException e) {
                        // Keys come from the object itself, so get cannot fail.
                    }
                }
                tags = merged;
                prefs = stored;
                saveTags();
            }
        }
    }

    private static final String PREFS_NAME = "OneSignal";
    private static final String TAGS_KEY = "tags";

    private static OSInFocusDisplayOption inFocusDisplayOption = OSInFocusDisplayOption.InAppAlert;
    private static boolean unsubscribeWhenDisabled;
    private static SharedPreferences prefs;
    private static JSONObject tags = new JSONObject();

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static synchronized void sendTag(String key, String value) {
        try {
            tags.put(key, value);
        } catch (JSONException e) {
            // Only a null key fails; OneSignal ignores such a tag as well.
            return;
        }
        saveTags();
    }

    public static synchronized void deleteTag(String key) {
        tags.remove(key);
        saveTags();
    }

    /**
     * Hands a copy of the tags to the handler, so it may send or delete tags while reading them.
     */
    public static void getTags(GetTagsHandler handler) {
        JSONObject copy;
        synchronized (OneSignal.class) {
            try {
                copy = new JSONObject(tags.toString());
            } catch (JSONException e) {
                copy = new JSONObject();
            }
        }
        // OneSignal calls the handler later on another thread; this stub calls it at once on the
        // caller's thread.
        handler.tagsAvailable(copy);
    }

    private static JSONObject readStoredTags(SharedPreferences stored) {
        String json = stored.getString(TAGS_KEY, null);
        if (json == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Before init there is nowhere to store the tags yet; they are stored by init.
     */
    private static void saveTags() {
        if (prefs != null) {
            prefs.edit().putString(TAGS_KEY, tags.toString()).apply();
        }
    }
}
