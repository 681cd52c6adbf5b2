/*
 * Sends this app's analytics events and screen views to a Snowplow collector through one shared,
 * lazily created instance. initialize must run first: it stores the application context, builds
 * the emitter and subject, and registers default global contexts. Until then, or when no collector
 * URI is configured, the tracker field stays null and every tracking or update call builds its
 * payload and then returns without sending. Public track methods choose a Snowplow event type, add
 * a network-request context where relevant, and funnel through buildContexts to attach per-event
 * contexts. The update methods swap global contexts by tag, and the boolean flags are plain
 * settings read back by their getters.
 */
package com.teltarel.rxpharmacy.logging;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.snowplowanalytics.snowplow.tracker.Emitter;
import com.snowplowanalytics.snowplow.tracker.Subject;
import com.snowplowanalytics.snowplow.tracker.Tracker;
import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.common.BuildInfo;
import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.common.DeviceInstallation;
import com.teltarel.rxpharmacy.analytics.AnalyticsEvent;
import com.teltarel.rxpharmacy.analytics.AppEvent;
import com.teltarel.rxpharmacy.analytics.NetworkEvent;
import com.teltarel.rxpharmacy.analytics.PageName;
import com.teltarel.rxpharmacy.analytics.UserEvent;
import com.teltarel.rxpharmacy.analytics.contexts.AnalyticsContext;
import com.teltarel.rxpharmacy.analytics.contexts.AndroidContext;
import com.teltarel.rxpharmacy.analytics.contexts.InboxMessagePushContext;
import com.teltarel.rxpharmacy.analytics.contexts.MobileContext;
import com.teltarel.rxpharmacy.analytics.contexts.NetworkRequestContext;
import com.teltarel.rxpharmacy.analytics.contexts.RegistrationPropertiesContext;
import com.teltarel.rxpharmacy.analytics.contexts.SiteContext;
import com.teltarel.rxpharmacy.analytics.contexts.UserAccountContext;
import com.teltarel.rxpharmacy.model.Account;
import com.teltarel.rxpharmacy.model.Pharmacy;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One instance per process, reached through getInstance; the context and tracker it holds are set
 * only by initialize.
 */
public class AnalyticsTracker {
    private static AnalyticsTracker instance;

    private Context context;
    /**
     * Null until initialize succeeds, so each use copies it to a local and checks for null before
     * calling it.
     */
    private Tracker tracker;
    private boolean debugEnabled;
    private boolean hasSettings;
    private boolean optedIn;
    private boolean sessionActive;
    private boolean previewMode;
    private boolean autoTrack;
    private boolean batchEnabled;
    private boolean locationEnabled;
    private boolean cookiesEnabled;
    private boolean sessionLogging;
    private boolean anonymized;

    /**
     * Every flag starts false, so getters report false until the matching setter or updateSettings
     * runs.
     */
    private AnalyticsTracker() {
        debugEnabled = false;
        hasSettings = false;
        optedIn = false;
        sessionActive = false;
        previewMode = false;
        autoTrack = false;
        batchEnabled = false;
        locationEnabled = false;
        cookiesEnabled = false;
        sessionLogging = false;
        anonymized = false;
    }


    /**
     * Turns each non-null context into Snowplow JSON, skipping nulls and contexts whose buildEvent
     * returns null. It returns null when CommonUtils.isEmptyArray reports the array empty. For
     * example, {null} yields an empty list rather than null.
     */
    private ArrayList<SelfDescribingJson> buildContexts(AnalyticsContext... contexts) {
        ArrayList<SelfDescribingJson> result = null;

        if (!CommonUtils.isEmptyArray(contexts)) {
            result = new ArrayList<>();

            for (AnalyticsContext current : contexts) {
                if (null == current) {
                    continue;
                }

                SelfDescribingJson event = current.buildEvent(shouldLog());
                if (event == null) {
                    continue;
                }

                result.add(event);
            }
        }

        return result;
    }

    private boolean shouldLog() {
        // Debug builds get verbose context JSON and logcat output; this reads the stored context,
        // so it depends on initialize having run.
        return BuildInfo.isDebugBuild(context);
    }

    private Emitter buildEmitter() {
        // An empty collector URI resource makes initialize stop before a Tracker is built, which
        // turns all tracking into no-ops.
        String uri = context.getString(R.string.snowplow_data_uri);
        if (TextUtils.isEmpty(uri)) {
            return null;
        }

        Emitter.EmitterBuilder builder = new Emitter.EmitterBuilder(uri, context);
        builder.method(com.snowplowanalytics.snowplow.tracker.emitter.HttpMethod.POST);
        builder.security(com.snowplowanalytics.snowplow.tracker.emitter.RequestSecurity.HTTPS);
        // Both send callbacks do nothing, so the outcome of a POST is not reported anywhere.
        builder.callback(new com.snowplowanalytics.snowplow.tracker.emitter.RequestCallback() {
            @Override
            public void onFailure(int i, int j) {

            }

            @Override
            public void onSuccess(int i) {

            }
        });

        return builder.build();
    }

    /**
     * Builds the Snowplow subject and tags it with the device id from DeviceInstallation. When
     * that id is empty the subject is still returned, just without a user id, and the gap is
     * reported through RemoteLogger.
     */
    private Subject buildTracker() {
        Subject.SubjectBuilder builder = new Subject.SubjectBuilder();
        builder.context(context);

        Subject result = builder.build();

        String id = DeviceInstallation.getInstance().getDeviceId();
        if (TextUtils.isEmpty(id)) {
            RemoteLogger.getInstance().logError("SnowplowTracker", "Unable to set device id: " + id);
        }
        else {
            result.identifyUser(id);
        }

        return result;
    }

    /**
     * synchronized so that concurrent first calls cannot create two instances.
     */
    public synchronized static AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /**
     * Arrays.asList is fixed-size, so the contexts are copied into an ArrayList before the network
     * state is appended last. A null contexts array would throw here.
     */
    private void trackActionInternal(NetworkEvent event, NetworkRequestContext state, AnalyticsContext... contexts) {
        ArrayList<AnalyticsContext> list = new ArrayList<>(Arrays.asList(contexts));
        list.add(state);

        AnalyticsContext[] newContexts = list.toArray(new AnalyticsContext[0]);
        trackEvent(event, newContexts);
    }

    /**
     * Builds a Structured event from the event's category, action and label. The optional debug
     * log and the context list are produced before the tracker check, so they happen even when
     * nothing is sent.
     */
    private void trackEvent(AnalyticsEvent event, AnalyticsContext... contexts) {
        com.snowplowanalytics.snowplow.tracker.events.Structured.Builder<?> builder = com.snowplowanalytics.snowplow.tracker.events.Structured.builder()
            .category(event.getCategory())
            .action(event.getAction())
            .label(event.getLabel());

        if (shouldLog()) {
            Log.w("SnowplowTracker", "action: " + event.getAction() + "\ncategory: " + event.getCategory() + "\nlabel: " + event.getLabel());
        }

        ArrayList<SelfDescribingJson> list = buildContexts(contexts);
        if (!CommonUtils.isEmptyCollection(list)) {
            builder.customContext(list);
        }

        Tracker t = this.tracker;
        if (null == t) {
            return;
        }

        t.track(builder.build());
    }

    /**
     * hasSettings and optedIn change even when the tracker is null. optedIn is true only for a
     * non-null account with a verified email.
     */
    public void updateSettings(Account account) {
        hasSettings = CommonUtils.isEnabled(account);
        optedIn = ((null != account) && account.isEmailVerified());

        UserAccountContext context = new UserAccountContext();
        context.setAccount(account);

        SelfDescribingJson subject = context.buildDefaultEvent();

        Tracker tracker = this.tracker;
        if (null == tracker) {
            return;
        }

        // Removing by the new context's tag first means a repeated call replaces the earlier
        // account context instead of stacking another one.
        String id = subject.tag();
        tracker.removeGlobalContext(id);
        tracker.addGlobalContext(subject);
    }

    /**
     * A null pharmacy changes nothing. Otherwise the site context is refreshed through setUserId,
     * which has its own empty-id and null-tracker exits, and then the registration context is
     * replaced by tag.
     */
    public void updatePharmacy(Pharmacy pharmacy) {
        if (null == pharmacy) {
            return;
        }

        this.setUserId(pharmacy.getPharmacyId());

        RegistrationPropertiesContext context = new RegistrationPropertiesContext();
        context.setRegistrationRequested();

        SelfDescribingJson subject = context.buildDefaultEvent();

        Tracker tracker = this.tracker;
        if (null == tracker) {
            return;
        }

        String id = subject.tag();
        tracker.removeGlobalContext(id);
        tracker.addGlobalContext(subject);
    }

    /**
     * An empty pharmacy id leaves the existing site context in place.
     */
    public void setUserId(String pharmacyId) {
        if (TextUtils.isEmpty(pharmacyId)) {
            return;
        }

        SiteContext siteContext = new SiteContext();
        siteContext.setPharmacyId(pharmacyId);

        SelfDescribingJson subject = siteContext.buildContextEvent(shouldLog());

        Tracker tracker = this.tracker;
        if (null == tracker) {
            return;
        }

        String id = subject.tag();
        tracker.removeGlobalContext(id);
        tracker.addGlobalContext(subject);
    }

    /**
     * Branch install marking happens only when a session becomes active while autoTrack is already
     * true. Setting autoTrack afterwards does not trigger it.
     */
    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;

        if (sessionActive && getAutoTrack()) {
            DeviceInstallation.getInstance().markBranchInstall(context);
        }
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public void setAnonymized(boolean anonymized) {
        this.anonymized = anonymized;
    }

    public void setBatchEnabled(boolean batchEnabled) {
        this.batchEnabled = batchEnabled;
    }

    public void setAutoTrack(boolean autoTrack) {
        this.autoTrack = autoTrack;
    }

    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    public void setCookiesEnabled(boolean cookiesEnabled) {
        this.cookiesEnabled = cookiesEnabled;
    }

    public void setSessionLogging(boolean sessionLogging) {
        this.sessionLogging = sessionLogging;
    }

    public boolean getSessionActive() {
        return this.sessionActive;
    }

    /**
     * Copies previewMode into the inbox branch-open field and anonymized into the message
     * notification-open field of a new context that callers attach to their own events.
     */
    public InboxMessagePushContext buildPrivacyContext() {
        InboxMessagePushContext context = new InboxMessagePushContext();
        context.setInboxBranchOpen(previewMode);
        context.setInboxMessageNotificationOpen(anonymized);
        return context;
    }

    public boolean getOptedIn() {
        return this.optedIn;
    }

    public boolean getDebugEnabled() {
        return this.debugEnabled;
    }

    public void initialize(Application app) {
        // The application context is assigned first because buildEmitter, buildTracker and
        // shouldLog all read it.
        context = app.getApplicationContext();
        Emitter emitter = buildEmitter();
        Subject subject = buildTracker();

        if ((null == emitter) || (null == subject)) {
            return;
        }

        // Foreground timeout is 300 and background timeout is 60 × 2 = 120, in the builder's
        // default time unit. Mobile, screen, geolocation and crash contexts are enabled.
        Tracker.TrackerBuilder builder = new Tracker.TrackerBuilder(emitter, "com_teltarel_android", "Android", context);
        builder.subject(subject);
        builder.mobileContext(true);
        builder.applicationCrash(true);
        builder.screenContext(true);
        builder.foregroundTimeout(300L);
        builder.backgroundTimeout(60L * 2L);
        builder.geoLocationContext(true);
        builder.platform(com.snowplowanalytics.snowplow.tracker.DevicePlatforms.Mobile);

        tracker = builder.build();

        // Default site, registration and account contexts are registered here so that the later
        // update methods can replace each one by tag.
        SelfDescribingJson event = new MobileContext(app).buildDefaultEvent();
        tracker.addGlobalContext(event);

        event = new AndroidContext().buildDefaultEvent();
        tracker.addGlobalContext(event);

        event = new SiteContext().buildDefaultEvent();
        SelfDescribingJson registrationEvent = new RegistrationPropertiesContext().buildDefaultEvent();
        SelfDescribingJson accountEvent = new UserAccountContext().buildDefaultEvent();

        tracker.addGlobalContext(event);
        tracker.addGlobalContext(registrationEvent);
        tracker.addGlobalContext(accountEvent);

        // Registers this tracker as the library-wide singleton.
        Tracker.init(tracker);
    }

    public boolean getBatchEnabled() {
        return this.batchEnabled;
    }

    public boolean getAutoTrack() {
        return this.autoTrack;
    }

    public boolean getHasSettings() {
        return this.hasSettings;
    }


    // tracking
    public void trackAction(NetworkEvent event) {
        // Tags the event with a network context marked failed.
        NetworkRequestContext rFailed = new NetworkRequestContext();
        rFailed.markFailed();

        trackEvent(event, rFailed);
    }

    public void trackActionWithContexts(NetworkEvent event, AnalyticsContext... contexts) {
        NetworkRequestContext rFailed = new NetworkRequestContext();
        rFailed.markFailed();

        trackActionInternal(event, rFailed, contexts);
    }

    /**
     * Unlike trackAction, this tags the event with a network context marked succeeded.
     */
    public void trackActionAsync(NetworkEvent event) {
        NetworkRequestContext rSucceeded = new NetworkRequestContext();
        rSucceeded.markSucceeded();

        trackEvent(event, rSucceeded);
    }

    public void trackActionAsyncWithContexts(NetworkEvent event, AnalyticsContext... contexts) {
        NetworkRequestContext rSucceeded = new NetworkRequestContext();
        rSucceeded.markSucceeded();

        trackActionInternal(event, rSucceeded, contexts);
    }

    public void trackPageView(PageName name) {
        // Passing {null} routes through the contexts path with nothing attached, because
        // buildContexts skips the null entry.
        trackPageViewWithContexts(name, new AnalyticsContext[]{null});
    }

    public void trackPageViewWithContexts(PageName name, AnalyticsContext... contexts) {
        // Uses a ScreenView event named by the page label, not a Structured event like trackEvent.
        com.snowplowanalytics.snowplow.tracker.events.ScreenView.Builder<?> builder = com.snowplowanalytics.snowplow.tracker.events.ScreenView.builder().name(name.label);

        if (shouldLog()) {
            Log.w("SnowplowTracker", "Page View: " + name.label);
        }

        ArrayList<SelfDescribingJson> list = buildContexts(contexts);
        if (!CommonUtils.isEmptyCollection(list)) {
            builder.customContext(list);
        }

        Tracker t = this.tracker;
        if (null == t) {
            return;
        }

        t.track(builder.build());
    }

    public void trackTiming(AppEvent appEvent) {
        trackTimingWithContexts(appEvent, new AnalyticsContext[]{null});
    }

    /**
     * Timing and user events share trackEvent, so they are sent as Structured events built from
     * category, action and label.
     */
    public void trackTimingWithContexts(AppEvent appEvent, AnalyticsContext... contexts) {
        trackEvent(appEvent, contexts);
    }

    public void trackScreenView(UserEvent event) {
        trackScreenViewWithContexts(event, new AnalyticsContext[]{null});
    }

    public void trackScreenViewWithContexts(UserEvent event, AnalyticsContext... contexts) {
        trackEvent(event, contexts);
    }

    public boolean getLocationEnabled() {
        return this.locationEnabled;
    }

    public boolean getCookiesEnabled() {
        return this.cookiesEnabled;
    }

    public boolean getSessionLogging() {
        return this.sessionLogging;
    }
}
