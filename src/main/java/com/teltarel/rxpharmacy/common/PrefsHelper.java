package com.teltarel.rxpharmacy.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small pieces of app state kept in the "preferences" shared preferences: the last in-app review
 * prompt, whether the user was asked to rate the app, the encryption notice and the install time.
 */
public class PrefsHelper {

    private static final String LAST_REVIEW_PROMPT_MILLIS = "last_review_prompt_millis";
    private static final String RATING_PROMPTED = "rating_prompted";
    private static final String ENCRYPTION_NOTICE_SHOWN = "encryption_notice_shown";
    private static final String ENCRYPTION_NOTICE_ACCEPTED = "encryption_notice_accepted";
    private static final String INSTALL_TIME = "install_time";

    private static SharedPreferences getPrefs(Context context) {
        // Always the application context, so every caller reaches the same "preferences" file
        // whatever context it passes in.
        return context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * Returns -1 when no review prompt has been recorded yet.
     */
    public static long getLastReviewPromptMillis(Context context) {
        return getPrefs(context).getLong(LAST_REVIEW_PROMPT_MILLIS, -1L);
    }

    public static void recordReviewPrompt(Context context) {
        // apply writes to disk in the background; a read straight after this in the same process
        // already sees the new time.
        getPrefs(context).edit().putLong(LAST_REVIEW_PROMPT_MILLIS, System.currentTimeMillis()).apply();
    }

    public static boolean hasRatedApp(Context context) {
        // True once markRatingPrompted has run; nothing else here sets this key.
        return getPrefs(context).getBoolean(RATING_PROMPTED, false);
    }

    public static void markRatingPrompted(Context context) {
        getPrefs(context).edit().putBoolean(RATING_PROMPTED, true).apply();
    }

    /**
     * The notice is pending until it has been shown once, whether or not it was accepted.
     */
    public static boolean isEncryptionNoticePending(Context context) {
        return !getPrefs(context).getBoolean(ENCRYPTION_NOTICE_SHOWN, false);
    }

    public static void markEncryptionNoticeShown(Context context) {
        getPrefs(context).edit().putBoolean(ENCRYPTION_NOTICE_SHOWN, true).apply();
    }

    public static void acceptEncryptionNotice(Context context) {
        // Accepting does not mark the notice shown; markEncryptionNoticeShown is a separate call.
        getPrefs(context).edit().putBoolean(ENCRYPTION_NOTICE_ACCEPTED, true).apply();
    }

    /**
     * Returns -1 when no install time is stored.
     */
    public static long getInstallTime(Context context) {
        return getPrefs(context).getLong(INSTALL_TIME, -1L);
    }

    public static void clearInstallTime(Context context) {
        // After this, getInstallTime returns -1 again.
        getPrefs(context).edit().remove(INSTALL_TIME).apply();
    }
}
