/*
 * A parcelable navigation action toward the survey screen, holding the content id, title, summary,
 * account message and an optional survey URL. Its values come from JSON through readData, from a
 * Parcel, from the setters, or from string resources through setUracContent. fromIntent recovers
 * it from an Intent's navigation bundle, and getTargetClass names SurveyActivity as the
 * destination.
 */
package com.teltarel.rxpharmacy.model;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltarel.a1587993880.R;
import com.teltarel.rxpharmacy.network.JsonUtils;
import com.teltarel.rxpharmacy.survey.SurveyActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyNavigation extends ParcelableAction {
    public static final Creator<SurveyNavigation> CREATOR = new Creator<SurveyNavigation>(){
        @Override
        public SurveyNavigation createFromParcel(Parcel source) {
            return new SurveyNavigation(source);
        }

        @Override
        public SurveyNavigation[] newArray(int size) {
            return new SurveyNavigation[size];
        }
    };

    private String accountMessage;
    private String contentId;
    private String surveyUrl;
    private String contentSummary;
    private String contentTitle;

    public SurveyNavigation() {
    }

    public SurveyNavigation(JSONObject source) throws JSONException {
        super(source);
    }

    /**
     * The parcel order is contentId, contentSummary, contentTitle, accountMessage, surveyUrl,
     * which is not the field declaration order; writeToParcel must keep this same order.
     */
    private SurveyNavigation(Parcel source) {
        this.contentId = source.readString();
        this.contentSummary = source.readString();
        this.contentTitle = source.readString();
        this.accountMessage = source.readString();
        this.surveyUrl = source.readString();
    }

    public static SurveyNavigation fromIntent(Intent intent) {
        // Uses the same extra keys as InboxProfileNavigation.fromIntent. It returns null when the
        // bundle is absent or holds another action type.
        Bundle navtoBundle = intent.getBundleExtra("rxpharmacy.model.EXTRA_NAVTO_BUNDLE");
        SurveyNavigation navto = null;

        if ( navtoBundle != null ) {
            Parcelable data = navtoBundle.getParcelable("rxpharmacy.model.EXTRA_NAVTO_DATA");
            if (data instanceof SurveyNavigation) {
                navto = (SurveyNavigation) data;
            }
        }
        return navto;
    }

    @Override
    protected void readData(JSONObject source) throws JSONException {
        this.contentId = JsonUtils.getRequiredString(source, "content_id");
        this.contentSummary = JsonUtils.getRequiredString(source, "content_summary");
        this.contentTitle = JsonUtils.getRequiredString(source, "content_title");
        this.accountMessage = JsonUtils.getRequiredString(source, "account_message");
        // The JSON form carries no survey URL, so it is cleared here, and only setSurveyUrl can
        // supply one afterwards.
        this.surveyUrl = null;
    }

    @Override
    protected Class<?> getTargetClass() {
        return SurveyActivity.class;
    }

    public String getAccountMessage() {
        return accountMessage;
    }

    public String getContentId() {
        return contentId;
    }

    public String getSurveyUrl() {
        return surveyUrl;
    }

    public String getContentSummary() {
        return contentSummary;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public void setAccountMessage(String accountMessage) {
        this.accountMessage = accountMessage;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setSurveyUrl(String surveyUrl) {
        this.surveyUrl = surveyUrl;
    }

    public void setContentSummary(String contentSummary) {
        this.contentSummary = contentSummary;
    }

    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    public void setUracContent(Context activity, String contentId) {
        // Only the content id comes from the caller. The other three texts are read from the given
        // context's string resources, so their language follows that context's configuration.
        this.contentId = contentId;
        Resources r = activity.getResources();
        this.contentSummary = r.getString(R.string.ahf_urac_summary);
        this.contentTitle = r.getString(R.string.ahf_urac_title);
        this.accountMessage = r.getString(R.string.ahf_urac_account_message);
        // Any survey URL set earlier is dropped.
        this.surveyUrl = null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(contentId);
        dest.writeString(contentSummary);
        dest.writeString(contentTitle);
        dest.writeString(accountMessage);
        // surveyUrl may be null; writeString accepts null, and the Parcel constructor reads it
        // back as null.
        dest.writeString(surveyUrl);
    }
}
