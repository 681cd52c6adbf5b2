package com.teltarel.rxpharmacy.settings2;

import android.app.Application;
import android.content.Context;

import com.teltarel.rxpharmacy.model.PharmacySettings;

/**
 * Class to manage app settings. Tracking and readiness checks are no-ops.
 */
public class AppSettings {

    /**
     * Created lazily by getInstance; the synchronized accessor keeps two threads from creating
     * separate instances.
     */
    private static AppSettings instance;

    /**
     * Flag indicating whether the feature is enabled.
     */
    private boolean featureEnabled = false;

    /**
     * Flag indicating whether the config has been loaded.
     */
    private boolean configLoaded = false;

    /**
     * Private constructor.
     */
    private AppSettings() {

    }

    /**
     * Singleton.
     *
     * @return Application settings.
     */
    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /**
     * Initialize the framework.
     *
     * @param application Application.
     */
    public void init(Application application) {

        // The return value is ignored, and checkReady always returns false.
        checkReady(application);
    }

    /**
     * Track an event. Does nothing.
     *
     * @param context  Context.
     * @param category Event category.
     * @param action   Event action.
     */
    public void track(Context context, String category, String action) {

    }

    /**
     * Check if the application is ready.
     *
     * @return Always <code>false</code>.
     */
    public boolean checkReady(Context context) {

        return false;
    }

    /**
     * Show or hide the feature.
     *
     * @param show <code>true</code> to show the feature.
     */
    public void setFeatureEnabled(boolean show) {
        this.featureEnabled = show;
    }

    /**
     * Check whether the config has loaded.
     *
     * @return <code>true</code> if the config has loaded.
     */
    public boolean isConfigLoaded() {
        return this.configLoaded;
    }

    /**
     * Check whether the feature is enabled.
     *
     * @return <code>true</code> if the feature is enabled.
     */
    public boolean isFeatureEnabled() {
        return this.featureEnabled;
    }

    /**
     * Read the inbox flag from the pharmacy settings.
     *
     * @param config Pharmacy settings.
     */
    public void loadConfig(PharmacySettings config) {
        // A null config leaves the previous value in place. Otherwise the flag follows
        // isShowInbox, so it can go back to false.
        if (config != null) {
            this.configLoaded = config.isShowInbox();
        }
    }
}
