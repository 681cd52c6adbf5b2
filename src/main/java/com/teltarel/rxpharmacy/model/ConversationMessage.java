/*
 * Holds one conversation message as it is read from or written to a database row: the cursor
 * constructor and toContentValues use the same twelve column names, and the setters fill a fresh
 * instance. The contentType string decides how the message field is read: plain text for "text", a
 * value returned only by getMessage for "attachment", action JSON for "call_to_action", and
 * fallback text and URL for "unknown". getAction parses the call-to-action JSON on demand and
 * keeps a nav_to result in cachedAction, which getText and hasNavToAction then reuse.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.database.ColumnUtils;
import com.teltarel.rxpharmacy.network.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationMessage {
    private String accountId;
    private String conversationId;
    private String profileId;
    private String messageId;
    private String inboxUserId;
    private String userType;
    private String contentType;
    private String message;
    private boolean viewed;
    private long createdDateMillis;
    private String backupText;
    private String backupUrl;

    /**
     * Set only on the nav_to branch of getAction, to whatever parseAction returned; it stays null
     * when parsing gave null, so the next call parses again. It is not written by toContentValues,
     * and setMessage or setContentType do not clear it.
     */
    private Announcement cachedAction; // only used for Nav To actions so rebuild does not occur.

    /**
     * Every other field starts null or 0 until a setter runs.
     */
    public ConversationMessage() {
        viewed = false;
    }

    /**
     * Reads the cursor's current row by column name; the names must match the keys written in
     * toContentValues for a row to read back the same.
     */
    public ConversationMessage(Cursor cursor) {
        accountId = ColumnUtils.getString(cursor, "AccountId");
        conversationId = ColumnUtils.getString(cursor, "ConversationId");
        profileId = ColumnUtils.getString(cursor, "ProfileId");
        messageId = ColumnUtils.getString(cursor, "MessageId");
        inboxUserId = ColumnUtils.getString(cursor, "InboxUserId");
        userType = ColumnUtils.getString(cursor, "UserType");
        contentType = ColumnUtils.getString(cursor, "ContentType");
        message = ColumnUtils.getString(cursor, "Message");
        viewed = ColumnUtils.getBoolean(cursor, "Viewed");
        createdDateMillis = ColumnUtils.getLong(cursor, "CreatedDateMillis");
        backupText = ColumnUtils.getString(cursor, "BackupText");
        backupUrl = ColumnUtils.getString(cursor, "BackupUrl");
    }

    /**
     * Builds the action from the nav_to object of call-to-action JSON. getJSONObject throws
     * JSONException when nav_to is missing, and getAction turns that into null; an absent or empty
     * activity also gives null. The activity "survey" yields a NavToAction carrying this message's
     * profileId, and any other activity yields a SurveyAction.
     */
    private Announcement parseAction(JSONObject actionJSON) throws JSONException {
        if (actionJSON == null) {
            return null;
        }

        JSONObject navTo = actionJSON.getJSONObject("nav_to");
        String activity = JsonUtils.getOptionalString(navTo, "activity");
        if (TextUtils.isEmpty(activity)) {
            return null;
        }
        Announcement action;
        switch (activity) {
            default:
                action = new SurveyAction();
                break;
            case "survey":
                action = new NavToAction(actionJSON, profileId);
                break;
        }
        return action;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    /**
     * Writes all twelve persisted fields; cachedAction is left out because it is rebuilt from
     * Message.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("AccountId", accountId);
        contentValues.put("ConversationId", conversationId);
        contentValues.put("ProfileId", profileId);
        contentValues.put("MessageId", messageId);
        contentValues.put("InboxUserId", inboxUserId);
        contentValues.put("UserType", userType);
        contentValues.put("ContentType", contentType);
        contentValues.put("Message", message);
        contentValues.put("Viewed", viewed);
        contentValues.put("CreatedDateMillis", createdDateMillis);
        contentValues.put("BackupText", backupText);
        contentValues.put("BackupUrl", backupUrl);
        return contentValues;
    }

    /**
     * Returns the stored fallback text only when contentType is "unknown"; for any other type, and
     * for null or empty text, the result is "", so callers never get null.
     */
    public String getBackupText() {
        if (!isUnknown()) {
            return "";
        }
        if (TextUtils.isEmpty(backupText)) {
            return "";
        } else {
            return backupText;
        }
    }

    /**
     * Same rule as getBackupText: the stored URL only for "unknown" messages, otherwise, or when
     * it is empty, an empty string.
     */
    public String getBackupUrl() {
        if (!isUnknown()) {
            return "";
        }
        if (TextUtils.isEmpty(backupUrl)) {
            return "";
        } else {
            return backupUrl;
        }
    }

    /**
     * When this message is a call to action message, return an action object that can be executed.
     * A nav_to action is cached once built.
     *
     * @return action object or null.
     */
    public Announcement getAction() {
        // Only call-to-action messages carry action JSON in message.
        if (!isCallToAction()) {
            return null;
        }

        // A cached result is returned before any parsing, so later changes to message are not
        // seen.
        if (cachedAction != null) {
            return cachedAction;
        }

        if (TextUtils.isEmpty(message)) {
            return null;
        }

        // examine the JSON for the action type and build the object.

        try {
            // Text that is not a JSON object throws JSONException, which is caught below and gives
            // null.
            JSONObject json = new JSONObject(message);
            String actionType = JsonUtils.getOptionalString(json, "action_type");

            if (TextUtils.isEmpty(actionType)) {
                return null;
            }

            // For example, {"action_type":"nav_to","nav_to":{"activity":"survey",...}} goes to
            // parseAction and is cached; any other non-empty action_type returns a new
            // NavigationAction on every call, without caching.
            switch (actionType) {
                default:
                    return new NavigationAction();
                case "nav_to":
                    cachedAction = parseAction(json);
                    break;
            }
        } catch (JSONException e) {
            return null;
        }

        return cachedAction;
    }

    public String getConversationId() {
        return conversationId;
    }

    public long getCreatedDateMillis() {
        return createdDateMillis;
    }

    /**
     * The raw message is exposed only for attachments; text messages go through getText, and every
     * other type gives null.
     */
    public String getMessage() {
        if (isAttachment()) {
            return message;
        }
        return null;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * Picks the display text by type: the raw message for "text" (null stays null), "" for
     * attachments, the NavToAction's own text for a call to action, and "" for anything else,
     * including a call to action whose action is null or not a NavToAction.
     */
    public String getText() {
        if (isText()) {
            return message;
        } else if (isAttachment()) {
            return "";
        } else if (isCallToAction()) {
            Announcement action = getAction();
            if (action instanceof NavToAction) {
                return ((NavToAction)action).getText();
            }
        }
        return "";
    }

    public String getProfileId() {
        return profileId;
    }

    /**
     * A null or empty result from CommonUtils.formatRelativeTime becomes "", so callers need no
     * null check.
     */
    public String getFormattedDate(Context context, boolean forDisplay) {
        String formatted = CommonUtils.formatRelativeTime(context, (long) createdDateMillis,
                forDisplay);
        if (TextUtils.isEmpty(formatted)) {
            return "";
        }
        return formatted;
    }

    public String getUserType() {
        return userType;
    }

    public boolean isCallToAction() {
        return "call_to_action".equals(contentType);
    }

    public boolean isAttachment() {
        return "attachment".equals(contentType);
    }

    public boolean isPatient() {
        return "patient".equals(userType);
    }

    /**
     * Calls getAction, so it may parse the JSON and fill cachedAction as a side effect.
     */
    public boolean hasNavToAction() {
        return getAction() instanceof NavToAction;
    }

    public boolean isText() {
        return "text".equals(contentType);
    }

    public boolean isUnknown() {
        return "unknown".equals(contentType);
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setBackupText(String backupText) {
        this.backupText = backupText;
    }

    public void setBackupUrl(String backupUrl) {
        this.backupUrl = backupUrl;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setCreatedDateMillis(long createdDateMillis) {
        this.createdDateMillis = createdDateMillis;
    }

    public void setInboxUserId(String inboxUserId) {
        this.inboxUserId = inboxUserId;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
