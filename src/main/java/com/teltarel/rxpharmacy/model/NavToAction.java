/*
 * Turns nav_to action JSON into a navigation request. The constructor copies four content fields
 * out of nav_to.data and keeps the caller's profile ID, and performAction packs them into the
 * SurveyNavigation built by buildData and navigates from the given activity.
 */
package com.teltarel.rxpharmacy.model;

import android.app.Activity;

import com.teltarel.rxpharmacy.network.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NavToAction extends Announcement {
    private String contentId;
    private String contentSummary;
    private String contentTitle;
    private String accountMessage;
    private String profileId;

    /**
     * super(actionJSON) runs first; then a missing nav_to or data object throws JSONException,
     * while the four content keys are optional.
     */
    public NavToAction(JSONObject actionJSON, String currentProfile) throws JSONException {
        super(actionJSON);
        JSONObject dataJSON = actionJSON.getJSONObject("nav_to").getJSONObject("data");
        this.contentId = JsonUtils.getOptionalString(dataJSON, "content_id");
        this.contentSummary = JsonUtils.getOptionalString(dataJSON, "content_summary");
        this.contentTitle = JsonUtils.getOptionalString(dataJSON, "content_title");
        this.accountMessage = JsonUtils.getOptionalString(dataJSON, "account_message");
        this.profileId = currentProfile;
    }

    public SurveyNavigation buildData() {
        SurveyNavigation data = new SurveyNavigation();
        data.setContentId(contentId);
        data.setContentSummary(contentSummary);
        data.setContentTitle(contentTitle);
        data.setAccountMessage(accountMessage);
        data.setSurveyUrl(profileId);
        return data;
    }

    @Override
    public void performAction(Activity activity) {
        // With no activity there is nothing to navigate from, so the call does nothing.
        if (activity == null) {
            return;
        }

        SurveyNavigation navTo = buildData();
        // No SessionData is passed along.
        navTo.navigate(activity, null);
    }
}
