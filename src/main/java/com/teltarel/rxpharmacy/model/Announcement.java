/*
 * Base type for announcements built from a JSON object, holding display text plus an action title,
 * action text and optional image URL, with the action itself left to subclasses through
 * performAction.
 */
package com.teltarel.rxpharmacy.model;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.teltarel.rxpharmacy.network.JsonUtils;

public abstract class Announcement {

    private String actionPublicImageUrl;
    private String actionText;
    private String actionTitle;
    private String text;

    /**
     * Lets subclasses build an instance without the JSON checks below.
     */
    protected Announcement() {
    }

    public Announcement(JSONObject jsonObject) throws JSONException {
        this.text = JsonUtils.getOptionalStringOrDefault(jsonObject, "text", null);
        this.actionTitle = JsonUtils.getRequiredString(jsonObject, "action_title");
        this.actionText = JsonUtils.getRequiredString(jsonObject, "action_text");
        this.actionPublicImageUrl = JsonUtils.getOptionalStringOrDefault(jsonObject, "action_public_image_url", null);

        // Both action strings must be present and also non-empty; an empty value raises the same
        // JSONException type as a parse failure, so callers handle both alike.
        if (TextUtils.isEmpty(actionTitle) || TextUtils.isEmpty(actionText)) {
            throw new JSONException("Title and subtitle cannot be empty");
        }
    }

    public String getActionPublicImageUrl() {
        return actionPublicImageUrl;
    }

    public String getActionText() {
        return actionText;
    }

    public String getActionTitle() {
        return actionTitle;
    }

    public abstract void performAction(final Activity activity);

    public String getText() {
        return text;
    }
}
