/*
 * A parcelable navigation action for an inbox conversation, filled from JSON keys in readData or
 * from a Parcel, and recovered from an Intent by fromIntent. navigate picks the destination from
 * the session: a browser view of the web URL when the inbox is switched off, the inbox for a
 * single resolvable user, or else the superclass default. getTargetClass sets that default to the
 * inbox profile list. getProfile turns the stored ids and URL into a cached LocationProfile.
 */
package com.teltarel.rxpharmacy.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.inbox.InboxActivity;
import com.teltarel.rxpharmacy.inbox.InboxProfileListActivity;
import com.teltarel.rxpharmacy.analytics.AppEvent;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.network.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxProfileNavigation extends ParcelableAction {
    public static final Creator<InboxProfileNavigation> CREATOR = new Creator<InboxProfileNavigation>(){
        @Override
        public InboxProfileNavigation createFromParcel(Parcel source) {
            return new InboxProfileNavigation(source);
        }

        @Override
        public InboxProfileNavigation[] newArray(int size) {
            return new InboxProfileNavigation[size];
        }
    };

    private String patientProfileId;
    private String locationId;
    private String inboxConversationId;
    private String subject;
    private String webUrl;

    /**
     * Built lazily by getProfile and left out of the parcel, so a copy read from a Parcel builds
     * it again on first use.
     */
    private LocationProfile profile;

    public InboxProfileNavigation() {
    }

    public InboxProfileNavigation(JSONObject source) throws JSONException {
        super(source);
    }

    /**
     * Reads the five strings in exactly the order writeToParcel writes them; changing one side
     * without the other shifts every later field.
     */
    private InboxProfileNavigation(Parcel source) {
        this.patientProfileId = source.readString();
        this.locationId = source.readString();
        this.inboxConversationId = source.readString();
        this.subject = source.readString();
        this.webUrl = source.readString();
    }

    public static InboxProfileNavigation fromIntent(Intent intent) {
        // Returns null when the intent has no navigation bundle or the bundle holds a different
        // action type; the intent itself must not be null.
        Bundle navtoBundle = intent.getBundleExtra("rxpharmacy.model.EXTRA_NAVTO_BUNDLE");
        InboxProfileNavigation navto = null;

        if ( navtoBundle != null ) {
            Parcelable data = navtoBundle.getParcelable("rxpharmacy.model.EXTRA_NAVTO_DATA");
            if (data instanceof InboxProfileNavigation) {
                navto = (InboxProfileNavigation) data;
            }
        }
        return navto;
    }

    @Override
    public void navigate(Activity activity, SessionData sessionData) {
        // A missing session or missing settings stops navigation without any action.
        if (sessionData == null) {
            return;
        }
        PharmacySettings ps = sessionData.getPreferences();
        if (ps == null) {
            return;
        }
        if (!ps.isShowInbox()) {
            // Inbox is turned off, so send the user to the web URL instead
            openWebUrl(activity);
            return;
        }

        String inboxUser = CommonUtils.getOnlyItemKey(sessionData);
        // A single resolvable inbox user opens the inbox directly
        if (!TextUtils.isEmpty(inboxUser)) {
            openInbox(activity);
            return;
        }

        // Otherwise fall back to the default target, the profile list
        super.navigate(activity, sessionData);
    }

    @Override
    protected void readData(JSONObject source) throws JSONException {
        // Each field is read through getRequiredString, so the JSON form carries the same five
        // values that the parcel carries.
        this.patientProfileId = JsonUtils.getRequiredString(source, "patient_profile_id");
        this.locationId = JsonUtils.getRequiredString(source, "location_id");
        this.inboxConversationId = JsonUtils.getRequiredString(source, "inbox_conversation_id");
        this.subject = JsonUtils.getRequiredString(source, "subject");
        this.webUrl = JsonUtils.getRequiredString(source, "web_url");
    }

    @Override
    protected Class<?> getTargetClass() {
        return InboxProfileListActivity.class;
    }

    public LocationProfile getProfile() {
        if (profile == null) {
            profile = new LocationProfile();
            profile.setPayloadProfileId(patientProfileId);
            profile.setLocationId(locationId);
            profile.setWebUrl(webUrl);
            // The timestamp is taken at the first call and then kept with the cached profile.
            profile.setUpdatedDateMillis(System.currentTimeMillis());
        }
        return profile;
    }

    public String getConversationId() {
        return inboxConversationId;
    }

    public String getSubject() {
        return subject;
    }

    public void openWebUrl(Activity activity) {
        // A null activity or an empty URL does nothing, so when the inbox is off and the URL is
        // missing, navigate opens no screen.
        if (activity == null || TextUtils.isEmpty(webUrl)) {
            return;
        }
        // The analytics event is recorded before the browser intent starts.
        AnalyticsTracker.getInstance().trackTiming(AppEvent.INBOX_WEB_REROUTE);
        Intent webIntent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(webUrl)
        );
        activity.startActivity(webIntent);
    }

    public void openInbox(Activity activity) {
        // The inbox is opened with patientProfileId alone; locationId and the conversation id are
        // not passed.
        Intent i = InboxActivity.newIntent(activity, patientProfileId);
        launchActivity(activity, i);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(patientProfileId);
        dest.writeString(locationId);
        dest.writeString(inboxConversationId);
        dest.writeString(subject);
        dest.writeString(webUrl);
    }
}
